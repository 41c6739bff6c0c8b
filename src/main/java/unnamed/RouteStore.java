/*
 * Loads the waypoints of one route's record store into records, keeping only those inside the
 * bounds given to load. The class is its own RecordFilter, so enumerateRecords calls matches for
 * each record. After close, store and records are null and no other method may be used.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RouteStore implements RecordFilter 
{

    public int routeId;
    public RouteRecord info;
    private RecordStore store;
    private Envelope bounds;
    public Vector records;

    public RouteStore(int routeId, RouteRecord info) throws RecordStoreException 
    {
        this.routeId = routeId;
        this.info = info;
        // Passing false means the store must already exist, or opening throws.
        this.store = RecordStore.openRecordStore(info.name, false);
        this.records = new Vector();
    }

    public final void close() throws RecordStoreException 
    {
        store.closeRecordStore();
        store = null;
        bounds = null;
        records = null;
    }

    public final void load(Envelope bounds) throws IOException, RecordStoreException 
    {
        this.bounds = bounds;
        records.removeAllElements();
        // No comparator is given, so records come in whatever order RMS returns.
        RecordEnumeration it = store.enumerateRecords(this, null, false);

        try 
        {
            while (it.hasNextElement()) 
            {
                records.addElement(new Waypoint(it.nextRecord()));
            }
        } 
        finally 
        {
            // Runs even when decoding a Waypoint throws, and records then keeps the entries read
            // so far.
            it.destroy();
        }
    }

    public final boolean matches(byte[] record) 
    {
        boolean matches;
        // Bounds are inclusive on all four sides. With no bounds every record matches, and a
        // record that fails to decode never matches.
        if (bounds != null) 
        {
            try 
            {
                Waypoint wp;
                matches = ((wp = new Waypoint(record)).lon >= bounds.minX && wp.lon <= bounds.maxX && wp.lat >= bounds.minY && wp.lat <= bounds.maxY);
            } 
            catch (IOException x) 
            {
                matches = false;
            }
        } else {
            matches = true;
        }

        return matches;
    }

    public final void add(Waypoint waypoint) throws IOException, RecordStoreException 
    {
        byte[] data = waypoint.toBytes();
        store.addRecord(data, 0, data.length);
        // The record is always stored, and listed in memory when it lies in the loaded bounds (all
        // records when load had none).
        if (matches(data)) {
            records.addElement(waypoint);
        }

    }
}
