/*
 * Full-screen map view that shows a map image for a center and scale from the map store, with
 * route waypoints, the GPS position and a course arrow drawn over it. keyPressed hands key codes
 * to a worker thread (run, handleKey), which pans and zooms. As location listener, notifyUpdate
 * follows the GPS position while gpsTracking is on. drawLock guards the view state that paint,
 * handleKey, notifyUpdate, loadMap, showMap and setRoute share. Back stops the worker, stores the
 * center in the options and closes the open route.
 */
package unnamed;

import de.zentevia.locviewer.midlet.LocViewer;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

public final class MapCanvas extends Canvas implements Runnable, CommandListener, LocationListener, WaypointAcceptor
{
	// half angle of the arrow head of the direction indicator
	private static final double arrowAngle = Math.toRadians(20.0);
	
	private LocViewer app;
	private Displayable previousScreen;
	
	private Command infoOnCommand;
	private Command infoOffCommand;
	private Command gpsOnCommand;
	private Command gpsOffCommand;
	private Command coordinatesCommand;
	private Command waypointsCommand;
	private Command saveCommand;
	private Command sendCommand;
	
	/**
	 * Only the latest key code is kept: a key pressed while another is being handled replaces
	 * lastKey, and 0 means no key is waiting. keyWorker is the thread that handles them; Back ends
	 * it and showNotify starts a new one.
	 */
	private Object keyLock = new Object();
	private int lastKey;
	private Thread keyWorker;
	
	private boolean showLabels = true;
	public boolean gpsTracking = true;
	
	/**
	 * Guards viewBounds, mapImage, the margins, center, scale and route, which are written by the
	 * key worker, location updates and showMap and read by paint.
	 */
	private Object drawLock = new Object();
	/**
	 * Longitude is X and latitude is Y, taken from the latest map response; it stays null until a
	 * map arrives, and handleKey ignores keys while it is null.
	 */
	private Envelope viewBounds;
	private Image mapImage;
	/**
	 * Each margin is 5% of the view's width or height and is recomputed with every new map.
	 */
	private double marginX;
	private double marginY;
	
	private double centerLat;
	private double centerLon;
	private double scale = 100D;
	
	public RouteStore route;
	
	public MapCanvas(LocViewer app)
	{
		this.app = app;
		// The screen shown when the canvas was built; Back returns to it.
		previousScreen = Display.getDisplay(app).getCurrent();
		setFullScreenMode(true);
		try
		{
			createCommands();
			// The map store is given the canvas size before the first map request.
			app.getMapStore().setViewSize(getWidth(), getHeight());
			synchronized (drawLock)
			{
				// Scale and center are restored from the same option slots that zooming and Back
				// write. If anything throws, the stack trace is printed and the defaults stay.
				scale = app.getOptions().readDouble(14, false);
				centerLat = app.getOptions().readDouble(16, false);
				centerLon = app.getOptions().readDouble(17, false);
				loadMap();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void createCommands() throws Exception
	{
		(keyWorker = new Thread(this)).start();
		setCommandListener(app);
		addCommand(new Command(Messages.get("LABEL_BACK"), Command.BACK, 1));
		infoOnCommand = new Command(Messages.get("LABEL_INFO_ON"), Command.SCREEN, 2);
		infoOffCommand = new Command(Messages.get("LABEL_INFO_OFF"), Command.SCREEN, 2);
		gpsOnCommand = new Command(Messages.get("LABEL_GPS_ON"), Command.SCREEN, 3);
		gpsOffCommand = new Command(Messages.get("LABEL_GPS_OFF"), Command.SCREEN, 3);
		coordinatesCommand = new Command(Messages.get("LABEL_COORDINATE_SYSTEM"), Command.SCREEN, 4);
		// Labels and GPS start on, so the "off" variants are added. The coordinates command is
		// removed whenever info or GPS is turned off and added again when either is turned on.
		addCommand(infoOffCommand);
		addCommand(gpsOffCommand);
		addCommand(coordinatesCommand);
		waypointsCommand = new Command(Messages.get("LABEL_WAYPOINTS"), Command.SCREEN, 5);
		addCommand(waypointsCommand);
		saveCommand = new Command(Messages.get("LABEL_SAVE"), Command.SCREEN, 6);
		addCommand(saveCommand);
		sendCommand = new Command(Messages.get("LABEL_SEND"), Command.SCREEN, 7);
		addCommand(sendCommand);
	}

	public final void commandAction(Command cmd, Displayable disp)
	{
		if (cmd.getCommandType() == Command.BACK)
		{
			// Clearing keyWorker and notifying wakes the worker, which then sees it is no longer
			// keyWorker and returns.
			synchronized (keyLock)
			{
				keyWorker = null;
				keyLock.notify();
			}
			app.setLocationListener(null);
			// The center is written back so the next canvas built from the options opens at the
			// same place.
			app.getOptions().writeDouble(16, centerLat);
			app.getOptions().writeDouble(17, centerLon);
			if (route != null)
			{
				try
				{
					route.close();
				}
				catch (RecordStoreException e)
				{
					e.printStackTrace();
				}
				route = null;
			}
			Display.getDisplay(app).setCurrent(previousScreen);
		}
		else if (cmd == infoOnCommand)
		{
			removeCommand(infoOnCommand);
			showLabels = true;
			addCommand(infoOffCommand);
			addCommand(coordinatesCommand);
			repaint();
		}
		else if (cmd == infoOffCommand)
		{
			removeCommand(infoOffCommand);
			removeCommand(coordinatesCommand);
			showLabels = false;
			addCommand(infoOnCommand);
			repaint();
		}
		else if (cmd == gpsOnCommand)
		{
			removeCommand(gpsOnCommand);
			app.setLocationListener(this);
			gpsTracking = true;
			addCommand(gpsOffCommand);
			addCommand(coordinatesCommand);
			repaint();
		}
		else if (cmd == gpsOffCommand)
		{
			removeCommand(gpsOffCommand);
			removeCommand(coordinatesCommand);
			app.setLocationListener(null);
			gpsTracking = false;
			addCommand(gpsOnCommand);
			repaint();
		}
		else if (cmd == coordinatesCommand)
		{
			Display.getDisplay(app).setCurrent(new CoordinateSystemScreen(app));
		}
		else if (cmd == waypointsCommand)
		{
			Display.getDisplay(app).setCurrent(new RouteListScreen(app));
		}
		else if (cmd == saveCommand)
		{
			if (route != null)
			{
				Display.getDisplay(app).setCurrent(new WaypointSaveForm(app, route));
			}
			else
			{
				app.showError(Messages.get("TEXT_NO_ROUTE_OPEN"));
			}
		}
		else if (cmd == sendCommand)
		{
			Display.getDisplay(app).setCurrent(new SendScreen(app));
		}
	}
	
	/**
	 * Runs on the UI thread and only stores the code, so it returns at once. A key arriving before
	 * the worker has taken the previous one overwrites it.
	 */
	public final void keyPressed(int keyCode)
	{
		synchronized (keyLock)
		{
			lastKey = keyCode;
			keyLock.notify();
		}
	}
	
	/**
	 * Restarts the key worker after Back has ended it and the canvas is shown again.
	 */
	protected final void showNotify()
	{
		synchronized (keyLock)
		{
			if (keyWorker == null)
			{
				(keyWorker = new Thread(this)).start();
			}
		}
	}
	
	/**
	 * Key worker, until it is no longer keyWorker. A key is taken from lastKey under keyLock and
	 * handled outside it, so keyPressed never waits.
	 */
	public final void run()
	{
		while (true)
		{
			int key;
			synchronized (keyLock)
			{
				// The worker waits until a key is stored or it has been replaced or stopped.
				// Interrupts only lead to another check of these conditions.
				while (lastKey == 0 && keyWorker == Thread.currentThread())
				{
					try
					{
						keyLock.wait();
					}
					catch (InterruptedException iex)
					{
						// ignore
					}
				}
				if (keyWorker != Thread.currentThread())
				{
					return;
				}
				key = lastKey;
				// lastKey is reset so the same press is handled only once.
				lastKey = 0;
			}
			handleKey(key);
		}
	}
	
	private void handleKey(int keyCode)
	{
		synchronized (drawLock)
		{
			if (viewBounds != null)
			{
				boolean changeView = false;
				// getGameAction returns 0 for keys without a game action, and then the raw code is
				// used. This lets the KEY_STAR and KEY_NUM0 cases match.
				int gameAction = getGameAction(keyCode);
				if (gameAction == 0)
				{
					gameAction = keyCode;
				}
				switch (gameAction)
				{
				case UP:
					// Each pan moves one view height or width minus a margin, so neighbouring
					// views overlap by 5%. Example: a view 0.02 high has a margin of 0.001 and
					// shifts by 0.019.
					centerLat += viewBounds.maxY - viewBounds.minY - marginY;
					changeView = true;
					break;
				case LEFT:
					centerLon -= viewBounds.maxX - viewBounds.minX - marginX;
					changeView = true;
					break;
				case RIGHT:
					centerLon += viewBounds.maxX - viewBounds.minX - marginX;
					changeView = true;
					break;
				case DOWN:
					centerLat -= viewBounds.maxY - viewBounds.minY - marginY;
					changeView = true;
					break;
				case FIRE:
					// FIRE halves the scale and KEY_NUM0 doubles it. While tracking, viewBounds is
					// cleared so notifyUpdate reloads around the GPS position. If that position
					// isn't valid, viewBounds stays null and keys are ignored until a map arrives.
					// Without tracking, the map reloads around the current center.
					scale /= 2D;
					app.getOptions().writeDouble(14, scale);
					if (gpsTracking)
					{
						viewBounds = null;
						notifyUpdate();
					}
					else
					{
						changeView = true;
					}
					break;
				case GAME_A:
					centerLat += viewBounds.maxY - viewBounds.minY - marginY;
					centerLon -= viewBounds.maxX - viewBounds.minX - marginX;
					changeView = true;
					break;
				case GAME_B:
					centerLat += viewBounds.maxY - viewBounds.minY - marginY;
					centerLon += viewBounds.maxX - viewBounds.minX - marginX;
					changeView = true;
					break;
				case GAME_C:
					centerLat -= viewBounds.maxY - viewBounds.minY - marginY;
					centerLon -= viewBounds.maxX - viewBounds.minX - marginX;
					changeView = true;
					break;
				case GAME_D:
					centerLat -= viewBounds.maxY - viewBounds.minY - marginY;
					centerLon += viewBounds.maxX - viewBounds.minX - marginX;
					changeView = true;
					break;
				case KEY_STAR:
					// With coordinate system 1, the latitude format cycles through 1 to 4 and is
					// saved to the options.
					if (app.getFormat().system == 1)
					{
						int mode = app.getFormat().latFormat + 1;
						if (mode > 4)
						{
							mode = 1;
						}
						app.getFormat().latFormat = mode;
						app.getOptions().writeInt(21, mode);
					}
					break;
				case KEY_NUM0:
					scale *= 2D;
					app.getOptions().writeDouble(14, scale);
					if (gpsTracking)
					{
						viewBounds = null;
						notifyUpdate();
					}
					else
					{
						changeView = true;
					}
					break;
				default:
					break;
				}
				if (changeView)
				{
					// A manual pan turns tracking off so the next GPS update doesn't pull the view
					// back.
					if (gpsTracking)
					{
						removeCommand(gpsOffCommand);
						app.setLocationListener(null);
						addCommand(gpsOnCommand);
						gpsTracking = false;
					}
					loadMap();
					repaint();
				}
			}
		}
	}
	
	public final void paint(Graphics g)
	{
		synchronized (drawLock)
		{
			// Without a map image the canvas is filled white and no waypoints or position are
			// drawn.
			if (mapImage != null)
			{
				g.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			g.setFont(f);
			NmeaReader gps = app.getGPSReceiver();
			String lat = gps.latitude;
			String lon = gps.longitude;
			if (showLabels && gpsTracking)
			{
				int x = 0;
				int y = 0;
				int right = getWidth() - 1;
				// formatPosition fills up to six label strings, drawn two per row down the left
				// and right edges; the sixth may be null and is then skipped.
				String[] p = app.getFormat().formatPosition(new String[6]);
				TextPainter.drawBoxedString(g, 0xFFFFFF, 0x000000, p[0], x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
				TextPainter.drawBoxedString(g, 0xFFFFFF, 0x000000, p[1], right, y + 1, Graphics.TOP | Graphics.RIGHT);
				y += f.getHeight();
				TextPainter.drawBoxedString(g, 0xFFFFFF, 0x000000, p[2], x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
				TextPainter.drawBoxedString(g, 0xFFFFFF, 0x000000, p[3], right, y + 1, Graphics.TOP | Graphics.RIGHT);
				y += f.getHeight();
				TextPainter.drawBoxedString(g, 0xFFFFFF, 0x000000, p[4], x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
				if (p[5] != null)
				{
					TextPainter.drawBoxedString(g, 0xFFFFFF, 0x000000, p[5], right, y + 1, Graphics.TOP | Graphics.RIGHT);
				}
			}
			if (mapImage != null && viewBounds != null)
			{
				// draw waypoints
				if (route != null)
				{
					Enumeration e = route.records.elements();
					while (e.hasMoreElements())
					{
						Waypoint record = (Waypoint) e.nextElement();
						// Coordinates map linearly into the view, with Y flipped because latitude
						// grows upward. Example: minX 10, maxX 11, width 240 and lon 10.5 give x =
						// 120.
						int x1 = (int) ((record.lon - viewBounds.minX) * getWidth() / (viewBounds.maxX - viewBounds.minX));
						int y1 = (int) ((viewBounds.maxY - record.lat) * getHeight() / (viewBounds.maxY - viewBounds.minY));
						g.setColor(0xFF00FF);
						g.fillArc(x1 - 2, y1 - 2, 4, 4, 0, 360);
						g.setColor(0x000000);
						g.drawArc(x1 - 2, y1 - 2, 4, 4, 0, 360);
						if (showLabels)
						{
							g.drawString(record.name, x1, y1, Graphics.BOTTOM | Graphics.HCENTER);
						}
					}
				}
				
				// draw position and direction
				int color = 0x0000FF;
				// Blue when no data is received, red when receiving without a fix, green with a
				// fix.
				if (!gps.receiving)
				{
					color = 0x0000FF;
				}
				else if (!gps.hasFix())
				{
					color = 0xFF0000;
				}
				else
				{
					color = 0x00FF00;
				}
				g.setColor(color);
				if (gpsTracking && CoordParser.isValidNumber(lat) && CoordParser.isValidNumber(lon))
				{
					double lat2 = CoordParser.parseDms(lat);
					double lon2 = CoordParser.parseDms(lon);
					int cx = (int) ((lon2 - viewBounds.minX) * getWidth() / (viewBounds.maxX - viewBounds.minX));
					int cy = (int) ((viewBounds.maxY - lat2) * getHeight() / (viewBounds.maxY - viewBounds.minY));
					// The position is drawn as a cross of doubled lines with a small gap at its
					// center.
					g.drawLine(cx - 5, cy - 1, cx - 1, cy - 1);
					g.drawLine(cx + 1, cy - 1, cx + 5, cy - 1);
					g.drawLine(cx - 5, cy + 1, cx - 1, cy + 1);
					g.drawLine(cx + 1, cy + 1, cx + 5, cy + 1);
					g.drawLine(cx - 1, cy - 5, cx - 1, cy - 1);
					g.drawLine(cx - 1, cy + 1, cx - 1, cy + 5);
					g.drawLine(cx + 1, cy - 5, cx + 1, cy - 1);
					g.drawLine(cx + 1, cy + 1, cx + 1, cy + 5);
					
					String vec = gps.course;
					String vel = gps.speed;
					if (CoordParser.isValidNumber(vec) && CoordParser.isValidNumber(vel))
					{
						double angle = 0;
						// Course is read as the number before the degree sign and speed as the
						// number before the first space. If either mark is missing, the value
						// stays 0.
						int i = vec.indexOf('\u00B0');
						if (i != -1)
						{
							angle = Math.toRadians(Double.parseDouble(vec.substring(0, i)));
						}
						double speed = 0;
						i = vel.indexOf(' ');
						if (i != -1)
						{
							speed = Double.parseDouble(vel.substring(0, i));
						}
						// The arrow is 15 px long plus a speed term shrinking with scale. Example:
						// speed 10 at scale 100 gives 15 + 250/100 = 17.5 px.
						double r = 15D + speed * 25D / scale;
						// The angle is clockwise from north, so x adds sin. y subtracts cos
						// because screen y grows downward.
						int tipX = cx + CoordParser.round(r * Math.sin(angle));
						int tipY = cy - CoordParser.round(r * Math.cos(angle));
						g.drawLine(cx, cy, tipX, tipY);
						// The head's base corners sit 10 px back from the tip at plus and minus 20
						// degrees around the course.
						int baseX1 = tipX - CoordParser.round(10 * Math.sin(angle - arrowAngle));
						int baseY1 = tipY + CoordParser.round(10 * Math.cos(angle - arrowAngle));
						int baseX2 = tipX - CoordParser.round(10 * Math.sin(angle + arrowAngle));
						int baseY2 = tipY + CoordParser.round(10 * Math.cos(angle + arrowAngle));
						g.fillTriangle(baseX1, baseY1, tipX, tipY, baseX2, baseY2);
					}
				}
			}
		}
	}

	/**
	 * The center follows the GPS position. The map is only reloaded when there is no view yet or
	 * the position is within one margin of an edge; otherwise it is just repainted.
	 */
	public final void notifyUpdate()
	{
		NmeaReader gps = app.getGPSReceiver();
		String lat = gps.latitude;
		String lon = gps.longitude;
		if (CoordParser.isValidNumber(lat) && CoordParser.isValidNumber(lon))
		{
			synchronized (drawLock)
			{
				centerLat = CoordParser.parseDms(lat);
				centerLon = CoordParser.parseDms(lon);
				if (viewBounds == null
				|| centerLon < viewBounds.minX + marginX
				|| centerLon > viewBounds.maxX - marginX
				|| centerLat < viewBounds.minY + marginY
				|| centerLat > viewBounds.maxY - marginY)
				{
					if (viewBounds != null)
					{
						if (centerLon < viewBounds.minX + marginX)
						{
							// The new center is shifted ahead by half a view minus a margin, so
							// the position lands one margin inside the opposite edge. Example:
							// west edge reached, new east edge = pos - halfW + margin + halfW =
							// pos + margin.
							centerLon -= (viewBounds.maxX - viewBounds.minX) / 2.0 - marginX;
						}
						else if (centerLon > viewBounds.maxX - marginX)
						{
							centerLon += (viewBounds.maxX - viewBounds.minX) / 2.0 - marginX;
						}
						
						if (centerLat < viewBounds.minY + marginY)
						{
							centerLat -= (viewBounds.maxY - viewBounds.minY) / 2.0 - marginY;
						}
						else if (centerLat > viewBounds.maxY - marginY)
						{
							centerLat += (viewBounds.maxY - viewBounds.minY) / 2.0 - marginY;
						}
					}
					loadMap();
				}
				repaint();
			}
		}
	}
	
	/**
	 * Callers hold drawLock. A null response leaves the current view and image as they are. Errors
	 * are printed and shown to the user.
	 */
	private void loadMap()
	{
		try
		{
			MapResponse resp = app.getMapStore().requestMap(this, centerLat, centerLon, scale);
			if (resp != null)
			{
				viewBounds = resp.bounds;
				byte[] mapData = resp.imageData;
				mapImage = Image.createImage(mapData, 0, mapData.length);
				marginX = (viewBounds.maxX - viewBounds.minX) * 0.05;
				marginY = (viewBounds.maxY - viewBounds.minY) * 0.05;
				if (route != null)
				{
					// Waypoints are reloaded for the new bounds so paint draws those of the
					// visible area.
					route.load(viewBounds);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			app.showError(ex.toString());
		}
	}
	
	/**
	 * Applies a map response handed in from outside in the same way loadMap does, then repaints
	 * after releasing the lock.
	 */
	public final void showMap(MapResponse resp) throws IOException, RecordStoreException
	{
		synchronized (drawLock)
		{
			viewBounds = resp.bounds;
			byte[] mapData = resp.imageData;
			mapImage = Image.createImage(mapData, 0, mapData.length);
			marginX = (viewBounds.maxX - viewBounds.minX) * 0.05;
			marginY = (viewBounds.maxY - viewBounds.minY) * 0.05;
			if (route != null)
			{
				route.load(viewBounds);
			}
		}
		repaint();
	}
	
	public final void setRoute(RouteStore route) throws IOException, RecordStoreException
	{
		synchronized (drawLock)
		{
			// Any previous route is closed first; close errors are only printed.
			if (this.route != null)
			{
				try
				{
					this.route.close();
				}
				catch (RecordStoreException e)
				{
					e.printStackTrace();
				}
			}
			this.route = route;
			if (route != null)
			{
				if (gpsTracking)
				{
					route.load(viewBounds);
				}
				else
				{
					// Without tracking, the view is centered on the route's bounding box. The
					// scale is the larger of its width and its height (stretched by the canvas
					// aspect ratio) divided by 4, plus 10%. Example: 2000 m wide and 1000 m tall
					// gives 550.
					RouteRecord meta = route.info;
					centerLat = (meta.minLatitude + meta.maxLatitude) / 2D;
					centerLon = (meta.minLongitude + meta.maxLongitude) / 2D;
					double w = GeoMath.distanceMeters(meta.minLatitude, meta.minLatitude, meta.minLongitude, meta.maxLongitude);
					double h = GeoMath.distanceMeters(meta.minLatitude, meta.maxLatitude, meta.minLongitude, meta.minLongitude) * getWidth() / getHeight();
					scale = Math.max(w, h) / 4D * 1.1;
					loadMap();
				}
			}
		}
		repaint();
	}

}
