/*
 * Exercises the NMEA reader in two ways. Through the running MIDlet, a test writes the GPS source
 * into options 2 and 3, starts the receiver from the main menu and polls the reader's public
 * string fields until a full, then a changed, set of values appears. Directly, Feed wires a bare
 * reader to a pipe, acts as its listener and writes single sentences, counting update
 * notifications to tell whether a sentence produced an update. Methods run in name order, and the
 * MIDlet tests share the emulator state they leave. The one test that changes the static UTC
 * offset sets it back from currentUtcOffset.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.zentevia.locviewer.midlet.LocViewer;

import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The GPS receiver read from each source of Options, as the main menu starts it, against the
 * replaying stand-ins; then the reader's rules, fed sentence by sentence.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GpsTest {

    /**
     * GGA body without "$" and checksum, which Feed.send adds. It carries altitude 545.4 m, geoid
     * height 46.9 m, 8 satellites and HDOP 0.9, which the checksum and altitude tests expect back.
     */
    static final String GGA = "GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,";
    /**
     * RMC speed is 010.0 knots and course 084.4; in km/h mode the expected text is 10.0 × 1.852 =
     * 18.52, shown as "18.5 km/h".
     */
    static final String RMC = "GPRMC,123520,A,4807.040,N,01131.002,E,010.0,084.4,230394,003.1,W";
    /**
     * VTG carries the speed both as 005.5 knots and as 010.2 km/h, so the expected text is the
     * field of the chosen unit, taken unchanged.
     */
    static final String VTG = "GPVTG,054.7,T,034.4,M,005.5,N,010.2,K";

    /**
     * Starting from "btspp" with no stored URL must find the device, store its URL in option 3 and
     * use that URL as sourceName.
     */
    @Test
    public void a_bluetoothFindsTheGpsKeepsItsUrlAndReads() throws Exception {
        LocViewer app = Emulator.start();
        NmeaReader gps = startFrom(app, "btspp");
        assertTrue(gps instanceof BluetoothReader);
        assertReceives(gps);
        // Read after assertReceives, when the search has already written the found URL.
        String url = app.getOptions().readString(3, false);
        assertTrue(url, url.startsWith("btspp://0B1000000001:"));
        assertEquals(url, gps.sourceName);
        // next start: the stored URL is opened without a search
        app.stopGPSReceiver();
        Emulator.command("Back");
        // Main menu item 1 starts the receiver again, now from the URL kept in option 3.
        Emulator.select(1);
        assertEquals(url, app.getGPSReceiver().sourceName);
        assertReceives(app.getGPSReceiver());
        // Options offers the three sources and shows the URL found
        Emulator.command("Back");
        Emulator.command("Options");
        Form form = (Form) Emulator.waitFor(OptionsScreen.class);
        // Choice strings and the URL field's text are joined with "|", so one assertEquals checks
        // both their order and their content.
        String items = "";
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof ChoiceGroup && "GPS source".equals(item.getLabel())) {
                for (int j = 0; j < ((ChoiceGroup) item).size(); j++) {
                    items += ((ChoiceGroup) item).getString(j) + "|";
                }
            } else if (item instanceof TextField && "URL".equals(item.getLabel())) {
                items += ((TextField) item).getString() + "|";
            }
        }
        assertEquals("Bluetooth|Serial port COM1|Location API|" + url + "|", items);
        Emulator.command("Back");
    }

    /**
     * A "comm:" string is opened by the plain stream loader class itself, and option 3 keeps the
     * string unchanged.
     */
    @Test
    public void b_serialPortReads() throws Exception {
        LocViewer app = Emulator.start();
        NmeaReader gps = startFrom(app, "comm:COM1;baudrate=4800");
        assertEquals(UrlStreamLoader.class, gps.getClass());
        assertReceives(gps);
        assertEquals("comm:COM1;baudrate=4800", app.getOptions().readString(3, false));
    }

    /**
     * The Location API source has its own reader type, which must fill the same fields in the same
     * formats.
     */
    @Test
    public void c_locationApiReads() throws Exception {
        LocViewer app = Emulator.start();
        NmeaReader gps = startFrom(app, "loc");
        assertTrue(gps instanceof LocationReader);
        assertReceives(gps);
    }

    /** Option 2 names the source, option 3 (the kept URL) is empty; GPS data from the menu. */
    private static NmeaReader startFrom(LocViewer app, String source) throws Exception {
        // Stopping first gives each test a fresh receiver; Back is only needed when an earlier
        // test left the data screen open.
        app.stopGPSReceiver();
        if (Emulator.current() instanceof GpsDataScreen) {
            Emulator.command("Back");
        }
        Emulator.waitFor(MainMenu.class);
        app.getOptions().writeString(2, source);
        // Clearing option 3 makes the source in option 2 be resolved anew, which for Bluetooth
        // means a search.
        app.getOptions().writeString(3, "");
        Emulator.select(1);
        Emulator.waitFor(GpsDataScreen.class);
        return app.getGPSReceiver();
    }

    /** Every value arrives in its format, and the replayed track moves each of them on. */
    private static void assertReceives(NmeaReader gps) throws Exception {
        // The first await only needs every field non-empty. The regex then fixes the formats:
        // hh:mm:ss, degrees and minutes with four decimals near 48°7' N 11°31' E, altitude 5xx.x
        // m, speed in km/h, course in degrees, satellite count.
        String[] first = await(gps, null);
        assertTrue(String.join(" ", first), String.join(" ", first).matches("\\d\\d:\\d\\d:\\d\\d 48°7\\.\\d{4}' N"
                + " 11°31\\.\\d{4}' E 5\\d\\d\\.\\d m \\d+\\.\\d km/h \\d+\\.\\d° \\d+"));
        // The second await needs each of the seven values to differ from the first set, so the
        // replayed data must keep moving.
        await(gps, first);
        assertTrue(gps.receiving);
        assertTrue(gps.hasFix());
    }

    /** Waits until all values are there and, with others given, each differs from those. */
    private static String[] await(NmeaReader gps, String[] others) throws InterruptedException {
        // Polls every 50 ms for up to 15 s. A value counts only if it is non-empty and, when
        // others is given, unequal to the value at the same index. On timeout, the last values
        // seen go into the failure message.
        long end = System.currentTimeMillis() + 15000;
        String[] values;
        do {
            Thread.sleep(50);
            values = new String[]{gps.time, gps.latitude, gps.longitude, gps.altitude, gps.speed, gps.course,
                gps.satelliteCount};
            boolean done = true;
            for (int i = 0; i < values.length; i++) {
                done &= values[i].length() > 0 && (others == null || !values[i].equals(others[i]));
            }
            if (done) {
                return values;
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("values not all new from " + gps.sourceName + ": " + String.join(" ", values));
    }

    @Test
    public void d_checksumRefused() throws Exception {
        // Km/h speed, altitude mode 0, correction 0. The first sentence carries the checksum of
        // the unaltered body but a changed altitude, so it must be refused and altitude must stay
        // empty.
        Feed feed = new Feed(true, 0, "0");
        assertFalse(feed.send("$" + GGA.replace("545.4", "545.5") + "*" + checksum(GGA)));
        assertEquals("", feed.gps.altitude);
        assertTrue(feed.send(GGA));
        assertEquals("545.4 m", feed.gps.altitude);
        assertEquals("8", feed.gps.satelliteCount);
        assertEquals("0.9", feed.gps.hdop);
        feed.gps.shutdown();
    }

    @Test
    public void e_speedInKmhAndKnots() throws Exception {
        // The same RMC and VTG go to a km/h reader and to a knots reader.
        Feed kmh = new Feed(true, 0, "0");
        kmh.send(RMC);
        assertEquals("18.5 km/h", kmh.gps.speed);
        assertEquals("084.4°", kmh.gps.course);
        kmh.send(VTG);
        assertEquals("010.2 km/h", kmh.gps.speed);
        kmh.gps.shutdown();
        Feed knots = new Feed(false, 0, "0");
        knots.send(RMC);
        assertEquals("010.0 kn", knots.gps.speed);
        knots.send(VTG);
        assertEquals("005.5 kn", knots.gps.speed);
        knots.gps.shutdown();
    }

    @Test
    public void f_altitudeCorrectionModes() throws Exception {
        // Each row holds altitude mode, correction text and the altitude expected from GGA's
        // 545.4. Mode 0 ignores the correction. Mode 1 adds the sentence's geoid height, 545.4 +
        // 46.9 = 592.3, and ignores "7". Mode 2 adds the given value: 545.4 − 10.55 = 534.85.
        String[][] cases = {{"0", "7", "545.4 m"}, {"1", "7", "592.3 m"}, {"2", "-10.55", "534.85 m"}};
        for (int i = 0; i < cases.length; i++) {
            Feed feed = new Feed(true, Integer.parseInt(cases[i][0]), cases[i][1]);
            feed.send(GGA);
            assertEquals(cases[i][2], feed.gps.altitude);
            feed.gps.shutdown();
        }
    }

    @Test
    public void g_sentenceMixDetection() throws Exception {
        // all three seen: GGA + VTG, so a GGA waits for its VTG and both give one update
        Feed ggaVtg = new Feed(true, 0, "0");
        ggaVtg.send(GGA);
        ggaVtg.send(RMC);
        ggaVtg.send(VTG);
        // The new GGA holds back its update until the next VTG, so altitude still reads 545.4
        // until then.
        assertFalse(ggaVtg.send(GGA.replace("545.4", "600.0")));
        assertEquals("545.4 m", ggaVtg.gps.altitude);
        assertTrue(ggaVtg.send(VTG));
        assertEquals("600.0 m", ggaVtg.gps.altitude);
        ggaVtg.gps.shutdown();
        // eleven RMC: a GGA alone is parsed without an update
        Feed rmc = new Feed(true, 0, "0");
        // After eleven RMC sentences, a GGA fills altitude but sends no notification; the next RMC
        // does send one.
        for (int i = 0; i < 11; i++) {
            assertTrue(rmc.send(RMC));
        }
        assertFalse(rmc.send(GGA));
        assertEquals("545.4 m", rmc.gps.altitude);
        assertTrue(rmc.send(RMC));
        rmc.gps.shutdown();
        // eleven GGA: every GGA updates; eleven VTG alone: the receiver is refused
        Feed gga = new Feed(true, 0, "0");
        // After twelve GGA sentences, each of which updates, a VTG neither updates nor sets the
        // speed.
        for (int i = 0; i < 12; i++) {
            assertTrue(gga.send(GGA));
        }
        assertFalse(gga.send(VTG));
        assertEquals("", gga.gps.speed);
        gga.gps.shutdown();
        // When only VTG arrives, the reader reports TEXT_CONFIGURE_AND_RESTART through showError
        // and its thread ends; join waits up to 7 s for that.
        Feed vtg = new Feed(true, 0, "0");
        for (int i = 0; i < 11; i++) {
            vtg.send(VTG);
        }
        vtg.gps.join(7000);
        assertEquals(Messages.get("TEXT_CONFIGURE_AND_RESTART"), vtg.error);
        assertFalse(vtg.gps.isAlive());
    }

    @Test
    public void h_watchdogAfterSilence() throws Exception {
        Feed feed = new Feed(true, 0, "0");
        feed.send(GGA);
        assertTrue(feed.gps.receiving);
        // The loop waits up to 25 s for receiving to drop; the watchdog must also have notified
        // the listener, which the rise in updates shows.
        int updates = feed.updates;
        long end = System.currentTimeMillis() + 25000;
        while (feed.gps.receiving && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertFalse(feed.gps.receiving);
        assertTrue(feed.updates > updates);
        // data again: receiving again
        assertTrue(feed.send(GGA));
        assertTrue(feed.gps.receiving);
        feed.gps.shutdown();
    }

    @Test
    public void i_logWrittenSentenceBySentence() throws Exception {
        LocViewer app = Emulator.start();
        // Option 18 holds the log path; only its last segment is used to find the file in the
        // emulator's folder.
        String path = app.getOptions().readString(18, false);
        File log = new File(Emulator.folder(), path.substring(path.lastIndexOf('/') + 1));
        Feed feed = new Feed(true, 0, "0");
        feed.gps.openLog(path);
        assertEquals(null, feed.error);
        // A GGA, a GSV and an RMC with a wrong checksum "*00". Each must be logged as sent, the
        // bare bodies with "$", checksum and CRLF added. The file is compared after every
        // sentence, so logging must happen per sentence.
        String[] lines = {GGA, "GPGSV,1,1,01,07,79,048,42", "$" + RMC + "*00"};
        String expected = "";
        for (int i = 0; i < lines.length; i++) {
            feed.send(lines[i]);
            expected += (lines[i].startsWith("$") ? lines[i] : "$" + lines[i] + "*" + checksum(lines[i])) + "\r\n";
            assertEquals(expected, new String(Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1));
        }
        feed.gps.shutdown();
        // Shutdown leaves logStream null.
        assertEquals(null, feed.gps.logStream);
    }

    @Test
    public void j_localTimeWestOfUtcWrapsToTheDayBefore() throws Exception {
        Feed feed = new Feed(true, 0, "0");
        feed.send(GGA);
        // Set after a first GGA at the default offset. 02:35:19 UTC at −5 gives −2:35:19, which
        // wraps to 21:35:19 of the previous day; RMC's 00:35:20 gives 19:35:20.
        NmeaReader.utcOffsetHours = -5;
        feed.send(GGA.replace("123519", "023519"));
        assertEquals("21:35:19", feed.gps.time);
        feed.send(RMC.replace("123520", "003520"));
        assertEquals("19:35:20", feed.gps.time);
        feed.gps.shutdown();
        NmeaReader.utcOffsetHours = NmeaReader.currentUtcOffset();
    }

    @Test
    public void k_badInputIsDroppedAndReadingGoesOn() throws Exception {
        Feed feed = new Feed(true, 0, "0");
        // a sentence without a checksum is refused, the connection stays
        assertFalse(feed.send("$" + GGA));
        assertTrue(feed.send(GGA));
        // a checksum-valid sentence whose time does not parse is dropped
        assertFalse(feed.send(GGA.replace("123519", "12")));
        assertTrue(feed.send(GGA.replace("545.4", "550.0")));
        assertEquals("550.0 m", feed.gps.altitude);
        // a full buffer of noise without a line feed is dropped
        byte[] noise = new byte[700];
        java.util.Arrays.fill(noise, (byte) 'x');
        feed.out.write(noise);
        feed.send(GGA);
        assertTrue(feed.send(GGA.replace("545.4", "560.0")));
        assertEquals("560.0 m", feed.gps.altitude);
        // None of these inputs may reach showError.
        assertEquals(null, feed.error);
        feed.gps.shutdown();
    }

    /**
     * NMEA checksum: the XOR of every character of the body, as two upper-case hex digits. OR-ing
     * in 0x100 keeps a leading zero, for example "AB": 0x41 ^ 0x42 = 0x03, then 0x103 gives "103",
     * then "03".
     */
    static String checksum(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        return Integer.toHexString(0x100 | sum).substring(1).toUpperCase();
    }

    /** A plain reader on a pipe, the test as its listener. */
    static final class Feed implements AppListener {
        /**
         * Started in the constructor; each test ends its thread with shutdown.
         */
        final NmeaReader gps = new NmeaReader();
        /**
         * Connected to a 4096-byte PipedInputStream that becomes the reader's input, so writes
         * block once the reader falls that far behind.
         */
        final PipedOutputStream out = new PipedOutputStream();
        /**
         * Count of notifyUpdate calls, raised and read under this object's monitor.
         */
        int updates;
        /**
         * Last message given to showError; null while there has been none.
         */
        String error;

        Feed(boolean kmh, int mode, String correction) throws Exception {
            gps.configure(this, "test", kmh, mode, correction);
            // inputStream is set between configure and start, so the reader's thread reads from
            // the pipe.
            gps.inputStream = new PipedInputStream(out, 4096);
            gps.start();
        }

        /** Sends one sentence (checksum added unless given); true when it gave an update. */
        synchronized boolean send(String sentence) throws Exception {
            // Writes one CRLF-terminated line, then waits on this monitor for up to 600 ms for
            // notifyUpdate to raise updates. A sentence that gives no update therefore costs the
            // full 600 ms, and false means no notification came in that time.
            int before = updates;
            out.write(((sentence.startsWith("$") ? sentence : "$" + sentence + "*" + checksum(sentence))
                    + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            long end = System.currentTimeMillis() + 600;
            while (updates == before && System.currentTimeMillis() < end) {
                wait(50);
            }
            // After an update, 20 ms more pass before send returns.
            Thread.sleep(updates == before ? 0 : 20);
            return updates > before;
        }

        /**
         * Runs on the reader's thread; notifyAll wakes a send blocked in wait(50).
         */
        public synchronized void notifyUpdate() {
            updates++;
            notifyAll();
        }

        public void showError(String message) {
            error = message;
        }

        /**
         * Reports of a connection URL are ignored here.
         */
        public void setConnectionURL(String connectionURL) {
        }
    }
}
