// Stand-in for the GPS receiver itself: the NMEA 0183 stream a GPS sends, replayed from a track
// file. The file is the one named by the system property standin.nmea (a file path), or the bundled
// track (resource /standin/track.nmea, or stubs/standin/track.nmea below the working folder).
// The sentences are grouped into fixes (a new fix starts when a sentence carries another UTC time
// than the fix before); the device clock moves on one fix a second and loops over the track, so
// every source (Bluetooth, serial port, location API) sends the same fix at the same moment.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class NmeaReplay {

    public static final String PROPERTY = "standin.nmea";
    static final long FIX_INTERVAL_MS = 1000;

    private static List<String[]> fixes;
    private static long startTime;

    private NmeaReplay() {
    }

    /** Loads the track once; an unreadable or empty track is an error at start. */
    static synchronized List<String[]> fixes() throws IOException {
        if (fixes == null) {
            fixes = parse(open());
            if (fixes.isEmpty()) {
                throw new IOException("no NMEA sentences in " + describe());
            }
            startTime = System.currentTimeMillis();
        }
        return fixes;
    }

    static String describe() {
        String name = System.getProperty(PROPERTY);
        return name != null ? name : "the bundled track";
    }

    private static InputStream open() throws IOException {
        String name = System.getProperty(PROPERTY);
        if (name != null && name.length() > 0) {
            File file = new File(name);
            if (file.isFile()) {
                return new FileInputStream(file);
            }
            InputStream in = NmeaReplay.class.getResourceAsStream(name);
            if (in == null) {
                throw new IOException("NMEA track not found: " + name);
            }
            return in;
        }
        InputStream in = NmeaReplay.class.getResourceAsStream("/standin/track.nmea");
        if (in != null) {
            return in;
        }
        File file = new File("stubs/standin/track.nmea");
        if (!file.isFile()) {
            throw new IOException("bundled NMEA track not found; set -D" + PROPERTY + "=FILE");
        }
        return new FileInputStream(file);
    }

    private static List<String[]> parse(InputStream in) throws IOException {
        List<String[]> result = new ArrayList<String[]>();
        List<String> current = new ArrayList<String>();
        String currentTime = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.startsWith("$")) {
                    continue;
                }
                String time = timeOf(line);
                if (time != null && currentTime != null && !time.equals(currentTime) && !current.isEmpty()) {
                    result.add(current.toArray(new String[0]));
                    current.clear();
                }
                if (time != null) {
                    currentTime = time;
                }
                current.add(line);
            }
        } finally {
            reader.close();
        }
        if (!current.isEmpty()) {
            result.add(current.toArray(new String[0]));
        }
        return result;
    }

    /** The UTC time field of the sentence types that carry one in field 1, else null. */
    private static String timeOf(String sentence) {
        if (sentence.length() < 7) {
            return null;
        }
        String id = sentence.substring(3, 6);
        if (!id.equals("GGA") && !id.equals("RMC") && !id.equals("ZDA")) {
            return null;
        }
        String[] fields = sentence.split(",", -1);
        return fields.length > 1 && fields[1].length() > 0 ? fields[1] : null;
    }

    /** Index of the fix the device clock stands at. */
    public static long currentIndex() throws IOException {
        fixes();
        return (System.currentTimeMillis() - startTime) / FIX_INTERVAL_MS;
    }

    /** The sentences of the fix with that running index, each ending with CR LF. */
    public static String[] sentences(long index) throws IOException {
        List<String[]> all = fixes();
        String[] fix = all.get((int) (index % all.size()));
        String[] lines = new String[fix.length];
        for (int i = 0; i < fix.length; i++) {
            lines[i] = fix[i] + "\r\n";
        }
        return lines;
    }

    /** Sleeps until the device clock reaches the fix after the given index; returns its index. */
    public static long awaitNext(long index) throws IOException, InterruptedException {
        long next = index + 1;
        fixes();
        long due = startTime + next * FIX_INTERVAL_MS;
        long wait = due - System.currentTimeMillis();
        if (wait > 0) {
            Thread.sleep(wait);
        }
        return Math.max(next, currentIndex());
    }

    /**
     * Writes the fixes as the device clock reaches them, sentence by sentence, until writing fails
     * (the other side closed) or the thread is interrupted.
     */
    public static void replay(OutputStream out) {
        try {
            long index = currentIndex();
            while (!Thread.currentThread().isInterrupted()) {
                for (String sentence : sentences(index)) {
                    out.write(sentence.getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                index = awaitNext(index);
            }
        } catch (IOException e) {
            // the connection was closed: this client's replay ends
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            try {
                out.close();
            } catch (IOException ignore) {
            }
        }
    }
}
