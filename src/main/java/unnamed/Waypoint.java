/*
 * Point with latitude, longitude, elevation, time, name and description, plus a fixed binary
 * encoding. toBytes writes the three doubles, the time in milliseconds and the two strings in
 * modified UTF-8. The byte-array constructor reads them back in the same order, so the two must
 * change together. A null name, desc or time makes toBytes throw NullPointerException.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public final class Waypoint {
    public double lat, lon, ele;
    /**
     * These defaults let a Waypoint built with no arguments encode without error.
     */
    public String name = "";
    public String desc = "";
    public Date time = new Date();

    public Waypoint(double lat, double lon, double ele, Date time, String name, String desc) {
        this.lat = lat;
        this.lon = lon;
        this.ele = ele;
        this.time = time;
        this.name = name;
        this.desc = desc;
    }

    public Waypoint() {
    }

    /**
     * Input shorter than the encoding throws EOFException, and trailing extra bytes are ignored.
     */
    public Waypoint(byte[] bytes) throws IOException {
        ByteArrayInputStream bas = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(bas);
        try {
            lat = dis.readDouble();
            lon = dis.readDouble();
            ele = dis.readDouble();
            time = new Date(dis.readLong());
            name = dis.readUTF();
            desc = dis.readUTF();
        } finally {
            dis.close();
            bas.close();
        }
    }

    public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeDouble(lat);
            dos.writeDouble(lon);
            dos.writeDouble(ele);
            dos.writeLong(time.getTime());
            dos.writeUTF(name);
            dos.writeUTF(desc);
            // The size is 32 bytes, plus a 2-byte length prefix and the UTF bytes for each string.
            // Name "A" with an empty desc gives 37 bytes.
            return bos.toByteArray();
        } finally {
            dos.close();
            bos.close();
        }
    }

    public final String toString() {
        StringBuffer str = new StringBuffer();
        str.append("lat: ").append(lat);
        str.append(", lon: ").append(lon);
        str.append(", ele: ").append(ele);
        str.append(", time: ").append(time);
        str.append(", name: ").append(name);
        str.append(", desc: ").append(desc);
        return str.toString();
    }
}
