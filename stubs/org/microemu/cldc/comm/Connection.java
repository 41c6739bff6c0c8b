// Stand-in for the phone's serial port connector comm: (MIDP 2.0 CommConnection) with a GPS receiver
// on the port: "comm:COM1;baudrate=4800" opens a port named in the system property
// microedition.commports; its input is the NMEA replay of standin.NmeaReplay (one fix a second),
// its output goes nowhere. MicroEmulator looks up org.microemu.cldc.<scheme>.Connection.
package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.microedition.io.CommConnection;
import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, CommConnection {

    private String port;
    private int baudRate = 9600;
    private PipedInputStream input;
    private Thread replay;
    private boolean closed;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        // comm:<port>[;option=value]*
        String[] parts = name.substring(name.indexOf(':') + 1).split(";");
        String ports = System.getProperty("microedition.commports", "");
        boolean known = false;
        for (String p : ports.split(",")) {
            known |= p.trim().length() > 0 && p.trim().equals(parts[0]);
        }
        if (!known) {
            throw new ConnectionNotFoundException("no serial port " + parts[0]);
        }
        Connection connection = new Connection();
        connection.port = parts[0];
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].startsWith("baudrate=")) {
                try {
                    connection.baudRate = Integer.parseInt(parts[i].substring("baudrate=".length()));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("bad baud rate in " + name);
                }
            }
        }
        return connection;
    }

    public synchronized InputStream openInputStream() throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (input != null) {
            throw new IOException("input stream already open");
        }
        input = new PipedInputStream(4096);
        final PipedOutputStream out = new PipedOutputStream(input);
        replay = new Thread("gps-serial-" + port) {
            public void run() {
                standin.NmeaReplay.replay(out);
            }
        };
        replay.setDaemon(true);
        replay.start();
        return input;
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        return new OutputStream() {
            public void write(int b) {
            }
        };
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public int getBaudRate() {
        return baudRate;
    }

    /**
     * The rate is stored and returned but has no effect on the replay, which keeps its own pace,
     * whereas on a real serial port the rate sets how fast bytes travel.
     */
    public int setBaudRate(int baudrate) {
        int old = baudRate;
        baudRate = baudrate;
        return old;
    }

    public synchronized void close() throws IOException {
        closed = true;
        if (replay != null) {
            replay.interrupt();
        }
    }
}
