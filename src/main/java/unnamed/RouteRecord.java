/*
 * Holds a route's header (name, description, time and latitude/longitude bounding box) and
 * converts it to and from a record-store byte array. The byte constructor and serialize use the
 * same field order, so changing one requires changing the other. As a RecordComparator, it orders
 * serialized headers by name.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.microedition.rms.RecordComparator;

public final class RouteRecord implements RecordComparator {
    // serialized

    public String name;
    public String description;
    public Date time;
    /**
     * Bounds start at 0.0 in a new record, and WaypointSaveForm treats 0.0 as an unset bound.
     */
    public double minLatitude;
    public double minLongitude;
    public double maxLatitude;
    public double maxLongitude;

    public RouteRecord() {
        this.name = ""; //$NON-NLS-1$
        this.description = ""; //$NON-NLS-1$
        this.time = new Date();
    }

    public RouteRecord(byte data[]) throws IOException {

        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        try {
            name = dis.readUTF();
            description = dis.readUTF();
            // Time is stored as milliseconds since the epoch.
            time = new Date(dis.readLong());
            minLatitude = dis.readDouble();
            minLongitude = dis.readDouble();
            maxLatitude = dis.readDouble();
            maxLongitude = dis.readDouble();
        } finally {
            dis.close();
            bis.close();
        }
    }

    public final byte[] serialize() throws IOException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // writeUTF writes a two-byte length before each text, which readUTF uses to split the
            // fields apart again.
            dos.writeUTF(name);
            dos.writeUTF(description);
            dos.writeLong(time.getTime());
            dos.writeDouble(minLatitude);
            dos.writeDouble(minLongitude);
            dos.writeDouble(maxLatitude);
            dos.writeDouble(maxLongitude);
            return bos.toByteArray();
        } finally {
            dos.close();
            bos.close();
        }
    }

    public final void setName(String name) {
        // Names longer than 32 characters are cut to their first 32; a null name throws.
        if (name.length() > 32) {
            this.name = name.substring(0, 32);
        } else {
            this.name = name;
        }
    }

    public final int compare(byte[] rec1, byte[] rec2) {
        int result = 0;

        try {
            // Both byte arrays are fully parsed just to read their names.
            RouteRecord route1 = new RouteRecord(rec1);
            RouteRecord route2 = new RouteRecord(rec2);
            // String.compareTo can return any negative or positive size; it is mapped to PRECEDES
            // or FOLLOWS, and equal names stay 0, which is EQUIVALENT. E.g. "Alps" against
            // "Berlin" gives PRECEDES.
            result = route1.name.compareTo(route2.name);
            if (result < 0) {
                result = PRECEDES;
            } else if (result > 0) {
                result = FOLLOWS;
            }
        } catch (IOException e) {
            // A record that cannot be parsed makes the pair compare as equivalent.
            e.printStackTrace();
        }

        return result;
    }

    public final String toString() {
        return "name: " + name //$NON-NLS-1$
                + ", desc: " + description //$NON-NLS-1$
                + ", time: " + time //$NON-NLS-1$
                + ", minlat: " + minLatitude //$NON-NLS-1$
                + ", minlon: " + minLongitude //$NON-NLS-1$
                + ", maxlat: " + maxLatitude //$NON-NLS-1$
                + ", maxlon: " + maxLongitude; //$NON-NLS-1$
    }
}
