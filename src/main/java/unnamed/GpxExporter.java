/*
 * Writes one stored route as a GPX 1.1 file. exportTrack opens the output file, emits the gpx root
 * and a metadata block from the route's summary record, then one wpt element per record of a
 * second record store named after the route. writeWaypoint serializes a single point and reports
 * progress to the listener, while cancel only sets the flag that is later handed to
 * listener.finished. After a full write the listener gets finished(cancelled, null); on failure it
 * gets finished(true, e) and the exception is rethrown. The waypoint store, stream and connection
 * are closed in the finally block.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlSerializer;

public final class GpxExporter {
    
    /**
     * Set by cancel; exportTrack does not check it while writing and passes it to
     * listener.finished after a complete write.
     */
    public boolean cancelled;
    public ProgressListener listener;
    private RecordStore recordStore;
    
    /**
     * recordStore is searched for the route summary record that matches the export filename.
     */
    public GpxExporter(RecordStore recordStore) {
        this.recordStore = recordStore;
    }
    
    public final void exportTrack(String filename) throws Exception {
        StreamConnection con = null;
        OutputStream outputStream = null;
        RecordStore waypoints = null;
        
        try {
            // The same filename both names the .gpx file and selects the route record further
            // down.
            String fullFilename = PlatformUtil.getInstance().getFolderPath() + "/" + filename + ".gpx";
            PlatformUtil.getInstance().prepareFile(fullFilename);

            con = (StreamConnection) Connector.open("file:///" + fullFilename, 
                    Connector.WRITE);
            outputStream = con.openOutputStream();

            XmlSerializer serializer = new KXmlSerializer();
            serializer.setOutput(outputStream, "UTF-8");
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startDocument("UTF-8", null);

            serializer.setPrefix("", "http://www.topografix.com/GPX/1/1");
            serializer.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            serializer.startTag(null, "gpx");
            serializer.attribute(null, "version", "1.1");
            serializer.attribute(null, "creator", "LocViewerPro");
            serializer.attribute("http://www.w3.org/2001/XMLSchema-instance", 
                    "schemaLocation", 
                    "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd");

            // Only the first record the filter accepts is used; if none matches, nextRecord throws
            // and the export ends through the catch block.
            RecordEnumeration enumeration = 
                    recordStore.enumerateRecords(new RecordNameFilter(filename), 
                    null, false);
            RouteRecord route = new RouteRecord(enumeration.nextRecord());
            enumeration.destroy();
            
            serializer.startTag(null, "metadata");
            
            serializer.startTag(null, "name");
            serializer.text(route.name);
            serializer.endTag(null, "name");
            
            if (!"".equals(route.description)) {
                serializer.startTag(null, "desc");
                serializer.text(route.description);
                serializer.endTag(null, "desc");
            }
            serializer.startTag(null, "time");
            serializer.text(IsoDate.format(route.time, 3));
            serializer.endTag(null, "time");
            
            // The bounds come from the min and max fields stored in the route record, not from the
            // waypoints written below.
            serializer.startTag(null, "bounds");
            serializer.attribute(null, "minlat", String.valueOf(route.minLatitude));
            serializer.attribute(null, "minlon", String.valueOf(route.minLongitude));
            serializer.attribute(null, "maxlat", String.valueOf(route.maxLatitude));
            serializer.attribute(null, "maxlon", String.valueOf(route.maxLongitude));
            serializer.endTag(null, "bounds");
            
            serializer.endTag(null, "metadata");
            
            // false means a missing waypoint store makes openRecordStore throw instead of creating
            // an empty store.
            waypoints = RecordStore.openRecordStore(route.name, false);
            
            // Record IDs are read as 1 through getNumRecords(), so the store must hold IDs 1..n
            // with none deleted; getRecord throws for an absent ID.
            for (int i = 1; i <= waypoints.getNumRecords(); i++) {
                writeWaypoint(serializer, new Waypoint(waypoints.getRecord(i)));
            }
            
            serializer.endTag(null, "gpx");
            serializer.flush();
            // The store is closed here and the field nulled so the finally block does not close it
            // a second time.
            waypoints.closeRecordStore();
            waypoints = null;
            if (listener != null) listener.finished(cancelled, null);
        } catch (Exception e) {
            // A failure is reported to the listener as cancelled, together with its cause, before
            // being rethrown.
            if (listener != null) listener.finished(true, e);
            throw e;
        } finally {
            if (waypoints != null) waypoints.closeRecordStore();
            // The stream is closed before the connection that produced it.
            if (outputStream != null) outputStream.close();
            if (con != null) con.close();
        }
    }
    
    private void writeWaypoint(XmlSerializer serializer, Waypoint wpt) 
            throws IOException {
        serializer.startTag(null, "wpt");
        serializer.attribute(null, "lat", String.valueOf(wpt.lat));
        serializer.attribute(null, "lon", String.valueOf(wpt.lon));

        // An elevation of exactly 0.0 is treated as unknown and no ele element is written.
        if (wpt.ele != 0.0) {
            serializer.startTag(null, "ele");
            serializer.text(String.valueOf(wpt.ele));
            serializer.endTag(null, "ele");
        }
        
        serializer.startTag(null, "time");
        serializer.text(IsoDate.format(wpt.time, 3));
        serializer.endTag(null, "time");
        
        serializer.startTag(null, "name");
        serializer.text(wpt.name);
        serializer.endTag(null, "name");
        
        if (!"".equals(wpt.desc)) {
            serializer.startTag(null, "desc");
            serializer.text(wpt.desc);
            serializer.endTag(null, "desc");
        }

        serializer.endTag(null, "wpt");
        // One increment per written point, matching the number of records in the waypoint store.
        if (listener != null) listener.increment();
    }
    
    public final void cancel() {
        cancelled = true;
    }
}
