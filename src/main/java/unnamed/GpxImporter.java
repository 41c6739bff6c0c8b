/*
 * Imports a GPX file from the platform folder into record stores. execute opens the file over a
 * file connection, reads it with a kXML pull parser and passes each top-level element to a parse
 * method. These methods share currentRoute, pointStore and routeKeys. Each point is written as a
 * record to pointStore, which is opened lazily under the current route's name. saveCurrentRoute
 * closes that store, appends the route header to the shared store and starts a fresh route. On
 * cancel or on an exception, every store and header created so far is deleted, and the callback is
 * told the outcome.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class GpxImporter extends CancelableTask {

	private RecordStore store;

	private RecordStore pointStore;

	private String routeName;

	private RouteRecord currentRoute;

	/**
	 * Maps each saved header's record id (an Integer) to the name of its point store, so that a
	 * cancelled or failed import can remove both.
	 */
	private Hashtable routeKeys = new Hashtable();

	public GpxImporter(RecordStore store) {
		this.store = store;
	}

	public final int getResult() {
		// ImportForm compares this with Gauge.INDEFINITE, which is -1 in MIDP, and so builds a
		// gauge with no maximum.
		return -1;
	}

	public final void execute(String fileName) throws Exception {
		Connection connection = null;
		InputStream stream = null;
		try {
			connection = (StreamConnection) Connector.open("file:///" + PlatformUtil.getInstance().getFolderPath() + "/" + fileName, Connector.READ);
			stream = ((InputConnection) connection).openInputStream();

			final int index = fileName.lastIndexOf('.');
			// The route name is the file name without its last extension: "trip.gpx" gives "trip",
			// and "a.b.gpx" gives "a.b".
			routeName = index != -1 ? fileName.substring(0, index) : fileName;
			currentRoute = new RouteRecord();
			currentRoute.setName(routeName);

			XmlPullParser parser = new KXmlParser();
			parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);
			parser.setInput(stream, null);
			parser.require(XmlPullParser.START_DOCUMENT, null, null);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "gpx");
			System.out.println("namespace=" + parser.getNamespace());
			// Runs once per top-level child of gpx. It stops at gpx's end tag, or between elements
			// once cancelled is set.
			while (!cancelled && parser.nextTag() == XmlPullParser.START_TAG) {
				parser.require(XmlPullParser.START_TAG, null, null);
				String name = parser.getName();
				System.out.println("name=" + name);
				if (name.equals("metadata")) {
					parseMetadata(parser);
				}
				else if (name.equals("wpt")) {
					// Waypoints outside any rte or trk go into a store under the current route
					// name, opened at the first such waypoint.
					if (pointStore == null) {
						pointStore = createRouteStore(currentRoute.name);
					}
					parseWaypoint(parser);
				}
				else if (name.equals("rte")) {
					// Saving first turns any loose waypoints read so far into a route of their own
					// before the rte begins.
					saveCurrentRoute();
					parseRoute(parser);
				}
				else if (name.equals("trk")) {
					saveCurrentRoute();
					parseTrack(parser);
				}
				else if (name.equals("extensions")) {
					parseExtensions(parser);
				}
				// A cancelled child can stop in the middle of its element, so its end tag is
				// checked only when parsing ran through.
				if (!cancelled) {
					parser.require(XmlPullParser.END_TAG, null, name);
				}
			}
			if (cancelled) {
				deleteAllStores();
			}
			else {
				parser.require(XmlPullParser.END_TAG, null, "gpx");
				parser.next();
				parser.require(XmlPullParser.END_DOCUMENT, null, null);
				saveCurrentRoute();
				// The last route is saved first. Clearing routeKeys then commits the import,
				// because a later deleteAllStores no longer finds these routes to remove.
				routeKeys.clear();
			}
			if (callback != null) {
				callback.finished(cancelled, null);
			}
		}
		catch (Exception e) {
			// Undoes the partial import, reports it to the listener as aborted with its cause, and
			// rethrows so the caller sees the failure too.
			deleteAllStores();
			if (callback != null) {
				callback.finished(true, e);
			}
			throw e;
		}
		finally {
			if (stream != null) {
				stream.close();
			}
			if (connection != null) {
				connection.close();
			}
		}
	}

	private void parseMetadata(XmlPullParser parser) throws IOException, XmlPullParserException {
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			if (name.equals("name")) {
				// The metadata name is read and dropped, so the route keeps the name taken from
				// the file.
				parser.nextText();
			}
			else if (name.equals("desc")) {
				currentRoute.description = parser.nextText();
			}
			else if (name.equals("time")) {
				currentRoute.time = IsoDate.parse(parser.nextText(), 3);
			}
			else if (name.equals("bounds")) {
				for (int index = 0; index < parser.getAttributeCount(); index++) {
					String attrName = parser.getAttributeName(index);
					String attrValue = parser.getAttributeValue(index);
					// Every attribute is parsed as a double, so any non-numeric attribute on
					// bounds fails the whole import with NumberFormatException.
					double coord = Double.parseDouble(attrValue);
					if (attrName.equals("minlat")) {
						currentRoute.minLatitude = coord;
					}
					else if (attrName.equals("minlon")) {
						currentRoute.minLongitude = coord;
					}
					else if (attrName.equals("maxlat")) {
						currentRoute.maxLatitude = coord;
					}
					else if (attrName.equals("maxlon")) {
						currentRoute.maxLongitude = coord;
					}
				}
				// bounds is expected to be empty: nextTag moves onto its end tag for the require
				// check below.
				parser.nextTag();
			}
			else {
				skipElement(parser);
			}
			parser.require(XmlPullParser.END_TAG, null, name);
		}
		System.out.println(currentRoute);
	}

	private void parseWaypoint(XmlPullParser parser) throws IOException, XmlPullParserException, RecordStoreException {
		Waypoint waypoint = new Waypoint();
		// Points without a time element of their own keep the metadata time.
		waypoint.time = currentRoute.time;

		for (int index = 0; index < parser.getAttributeCount(); index++) {
			String attrName = parser.getAttributeName(index);
			String attrValue = parser.getAttributeValue(index);
			double coord = Double.parseDouble(attrValue);
			if (attrName.equals("lat")) {
				waypoint.lat = coord;
				// Each point widens the route's bounding box. A bound still at 0 counts as unset
				// and takes the first coordinate.
				if (coord < currentRoute.minLatitude || currentRoute.minLatitude == 0) {
					currentRoute.minLatitude = coord;
				}
				if (coord > currentRoute.maxLatitude || currentRoute.maxLatitude == 0) {
					currentRoute.maxLatitude = coord;
				}
			}
			else if (attrName.equals("lon")) {
				waypoint.lon = coord;
				if (coord < currentRoute.minLongitude || currentRoute.minLongitude == 0) {
					currentRoute.minLongitude = coord;
				}
				if (coord > currentRoute.maxLongitude || currentRoute.maxLongitude == 0) {
					currentRoute.maxLongitude = coord;
				}
			}
		}

		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			if (name.equals("ele")) {
				waypoint.ele = Double.parseDouble(parser.nextText());
			}
			else if (name.equals("time")) {
				waypoint.time = IsoDate.parse(parser.nextText(), 3);
			}
			else if (name.equals("name")) {
				waypoint.name = parser.nextText();
			}
			else if (name.equals("desc")) {
				waypoint.desc = parser.nextText();
			}
			else {
				skipElement(parser);
			}
			parser.require(XmlPullParser.END_TAG, null, name);
		}
		System.out.println(waypoint);
		// The point is written only while a store is open; every caller opens one first. The
		// listener is notified for each point.
		if (pointStore != null) {
			byte[] data = waypoint.toBytes();
			pointStore.addRecord(data, 0, data.length);
		}
		if (callback != null) {
			callback.increment();
		}
	}

	private void parseRoute(XmlPullParser parser) throws IOException, XmlPullParserException, RecordStoreException {
		while (!cancelled && parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			if (name.equals("name")) {
				// A named rte combines the file name with its own name: file "trip" and rte name
				// "Hike" give "trip Hike".
				currentRoute.setName(routeName + " " + parser.nextText());
			}
			else if (name.equals("desc")) {
				currentRoute.description = parser.nextText();
			}
			else if (name.equals("rtept")) {
				System.out.println(currentRoute);
				if (pointStore == null) {
					pointStore = createRouteStore(currentRoute.name);
				}
				parseWaypoint(parser);
			}
			else {
				skipElement(parser);
			}
			parser.require(XmlPullParser.END_TAG, null, name);
		}
		// Each rte is saved as its own route as soon as its end tag is reached.
		saveCurrentRoute();
	}

	private void parseTrack(XmlPullParser parser) throws IOException, XmlPullParserException, RecordStoreException {
		while (!cancelled && parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			if (name.equals("name")) {
				currentRoute.setName(routeName + " " + parser.nextText());
			}
			else if (name.equals("desc")) {
				currentRoute.description = parser.nextText();
			}
			else if (name.equals("trkseg")) {
				System.out.println(currentRoute);
				if (pointStore == null) {
					pointStore = createRouteStore(currentRoute.name);
				}
				parseTrackSegment(parser);
			}
			else {
				skipElement(parser);
			}
			if (!cancelled) {
				parser.require(XmlPullParser.END_TAG, null, name);
			}
		}
	}

	private void parseTrackSegment(XmlPullParser parser) throws IOException, XmlPullParserException, RecordStoreException {
		while (!cancelled && parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			if (name.equals("trkpt")) {
				parseWaypoint(parser);
			}
			else {
				skipElement(parser);
			}
			parser.require(XmlPullParser.END_TAG, null, name);
		}
	}

	private void parseExtensions(XmlPullParser parser) throws IOException, XmlPullParserException {
		skipElement(parser);
	}

	private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		final String name = parser.getName();
		// Reads up to the end tag with the same name and leaves the parser there, as the callers'
		// require checks expect.
		while (parser.next() != XmlPullParser.END_TAG || !parser.getName().equals(name)) {
			;
		}
	}

	/**
	 * Throws with a localized message if a store with that name already exists, so an existing
	 * route is not added to. Otherwise the store is created.
	 */
	public static RecordStore createRouteStore(String storeName) throws RecordStoreException {
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, false);
			store.closeRecordStore();
			throw new RecordStoreException(Messages.format("TEXT_ROUTE_ALREADY_EXISTS", new Object[] { storeName }));
		}
		catch (RecordStoreNotFoundException e) {
			return RecordStore.openRecordStore(storeName, true);
		}
	}

	private void saveCurrentRoute() throws IOException, RecordStoreException {
		// Does nothing when cancelled, or when no point has opened a store, so a route without
		// points is not saved.
		if (!cancelled && pointStore != null) {
			pointStore.closeRecordStore();
			pointStore = null;
			byte[] routeData = currentRoute.serialize();
			int key = store.addRecord(routeData, 0, routeData.length);
			routeKeys.put(new Integer(key), currentRoute.name);
			// The next rte or trk starts with its own header, so its bounds hold only its points.
			// Without a name of its own it is numbered, as the file's name is taken.
			RouteRecord next = new RouteRecord();
			// Numbers follow the count of saved routes: after the first route of "trip" is saved,
			// the next one is named "trip 2".
			next.setName(routeName + " " + (routeKeys.size() + 1));
			next.time = currentRoute.time;
			currentRoute = next;
		}
	}

	private void deleteAllStores() throws RecordStoreException {
		if (pointStore != null) {
			pointStore.closeRecordStore();
			pointStore = null;
			RecordStore.deleteRecordStore(currentRoute.name);
		}
		for (Enumeration e = routeKeys.elements(); e.hasMoreElements();) {
			String storeName = (String) e.nextElement();
			// Each saved route loses its point store here, and its header record in the loop
			// below.
			RecordStore.deleteRecordStore(storeName);
		}
		for (Enumeration e = routeKeys.keys(); e.hasMoreElements();) {
			int key = ((Integer) e.nextElement()).intValue();
			store.deleteRecord(key);
		}
		routeKeys.clear();
	}

}
