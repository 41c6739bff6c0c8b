/*
 * Drives the route list screens to import GPX files written into the emulator's folder and to
 * export routes back, then inspects the record stores directly. One file becomes several routes
 * named after it: its waypoints under the file name, and each rte or trk under the file name plus
 * the element's name, or a running number when unnamed. Each route has a record store of Waypoint
 * records named like the route, plus a RouteRecord with its bounds. Methods run in name order, and
 * b works on the routes that a imported.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static unnamed.Emulator.*;

import de.zentevia.locviewer.midlet.LocViewer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** GPX import and export through the route list, with files in the device folder. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GpxTest {

    /**
     * The metadata bounds are wider than the single wpt, so route "tour" must take them over. The
     * second rtept has a time with milliseconds.
     */
    static final String HEAD = "<?xml version='1.0' encoding='UTF-8'?>\n"
            + "<gpx version='1.1' creator='test' xmlns='http://www.topografix.com/GPX/1/1'>\n"
            + "<metadata><name>Tour</name><time>2026-05-01T08:00:00Z</time>"
            + "<bounds minlat='47.8' minlon='11.4' maxlat='48.3' maxlon='11.8'/></metadata>\n"
            + "<wpt lat='48.1' lon='11.5'><ele>520.5</ele><name>Start</name><desc>Car park</desc></wpt>\n"
            + "<rte><name>R</name><rtept lat='48.2' lon='11.6'><name>A</name></rtept>"
            + "<rtept lat='48.3' lon='11.45'><time>2026-05-01T09:30:00.250Z</time><name>B</name></rtept></rte>\n";
    /**
     * The track's bounds come from its two points: latitude 47.85..47.9, longitude 11.7..11.8.
     */
    static final String TRACK = "<trk><name>T</name><trkseg><trkpt lat='47.9' lon='11.7'/>"
            + "<trkpt lat='47.85' lon='11.8'><name>E</name></trkpt></trkseg></trk>\n</gpx>\n";

    @Test
    public void a_importWptRteTrkWithBoundsThenDeleteFile() throws Exception {
        LocViewer app = routes();
        File file = write("tour.gpx", HEAD + TRACK);
        importFile("tour.gpx");
        waitFor(ConfirmScreen.class);
        // Yes also deletes the imported file, as the next line checks.
        command("Yes");
        List list = (List) waitFor(RouteListScreen.class);
        assertFalse(file.exists());
        assertEquals("[tour, tour R, tour T]", Arrays.toString(new String[] { list.getString(0), list.getString(1), list.getString(2) }));
        bounds(app, "tour", 47.8, 11.4, 48.3, 11.8);
        // Route R's bounds come from its two rtepts: latitude 48.2..48.3, longitude 11.45..11.6.
        bounds(app, "tour R", 48.2, 11.45, 48.3, 11.6);
        bounds(app, "tour T", 47.85, 11.7, 47.9, 11.8);
        // A Waypoint's toString lists lat, lon, ele, time, name and desc in that order.
        assertEquals("[lat: 48.1, lon: 11.5, ele: 520.5, time: " + new java.util.Date(1777622400000L) + ", name: Start, desc: Car park]",
                Arrays.toString(points("tour")));
        assertTrue(points("tour R")[1].contains("time: " + new java.util.Date(1777627800250L) + ", name: B"));
        assertEquals(2, points("tour T").length);
    }

    @Test
    public void b_exportAsksBeforeOverwriteAndImportsBackTheSame() throws Exception {
        LocViewer app = routes();
        String[] before = points("tour R");
        // A file with the export's name already exists; the first export, answered No, must leave
        // it untouched.
        File file = write("tour R.gpx", "old");
        export("tour R");
        command("No");
        waitFor(RouteListScreen.class);
        assertEquals("old", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        export("tour R");
        // the export waits for the route store's record table (the host's): meanwhile its progress
        // form stays on screen
        Field records = app.getRouteStore().getClass().getDeclaredField("records");
        records.setAccessible(true);
        synchronized (records.get(app.getRouteStore())) {
            command("Yes");
            waitFor(ExportForm.class);
            Thread.sleep(300);
            assertTrue(String.valueOf(current()), current() instanceof ExportForm);
        }
        // The export counts as finished once the file ends with the closing gpx tag.
        until("export", () -> new String(Files.readAllBytes(file.toPath()), "UTF-8").endsWith("</gpx>"));
        waitFor(RouteListScreen.class);
        mark("tour R");
        command("Delete");
        waitFor(ConfirmScreen.class);
        command("Yes");
        waitFor(RouteListScreen.class);
        assertNull(ScreensTest.route(app, "tour R"));
        // Re-imports the exported file with No, which keeps the file; the recreated route must
        // have the same sorted points and the same bounds.
        importFile("tour R.gpx");
        waitFor(ConfirmScreen.class);
        command("No");
        waitFor(RouteListScreen.class);
        assertTrue(file.exists());
        assertEquals(Arrays.toString(before), Arrays.toString(points("tour R")));
        bounds(app, "tour R", 48.2, 11.45, 48.3, 11.6);
    }

    @Test
    public void c_brokenFileLeavesNoRouteBehind() throws Exception {
        LocViewer app = routes();
        int routes = app.getRouteStore().getNumRecords();
        // The last trkpt is never closed, so parsing fails after wpt and rte were read; no route
        // record or store from this file may remain.
        write("broken.gpx", HEAD + "<trk><name>T</name><trkseg><trkpt lat='1' lon='2'></trkseg></trk></gpx>");
        importFile("broken.gpx");
        Alert alert = (Alert) waitFor(Alert.class);
        // The alert text carries the parser exception's class name.
        assertTrue(alert.getString(), alert.getString().contains("XmlPullParserException"));
        assertEquals(routes, app.getRouteStore().getNumRecords());
        assertNoStores("broken");
        command("OK");
        waitFor(ImportScreen.class);
    }

    @Test
    public void d_stopDuringImportLeavesNoRouteBehind() throws Exception {
        LocViewer app = routes();
        int routes = app.getRouteStore().getNumRecords();
        File fifo = new File(folder(), "slow.gpx");
        // mkfifo makes a named pipe so the import can be held mid-file; where mkfifo fails or is
        // missing, assumeTrue skips the test.
        assumeTrue(new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() == 0);
        importFile("slow.gpx");
        waitFor(ImportForm.class);
        OutputStream out = new FileOutputStream(fifo); // the import reads what comes, then waits
        try {
            out.write((HEAD + "<trk><name>T</name><trkseg>").getBytes("UTF-8"));
            out.flush();
            // The "slow T" store exists once the trk has begun; by then "slow" and "slow R" are
            // saved, which gives two more route records.
            until("wpt and rte saved", () -> Arrays.asList(RecordStore.listRecordStores()).contains("slow T"));
            assertEquals(routes + 2, app.getRouteStore().getNumRecords());
            command("Stop");
            waitFor(ImportScreen.class);
            // The rest of the file is written after Stop and the pipe is closed, so the import's
            // blocked read can end; it must then remove all three routes and their stores.
            out.write(TRACK.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        until("routes removed", () -> app.getRouteStore().getNumRecords() == routes);
        Thread.sleep(200);
        assertNoStores("slow");
        assertTrue(current() instanceof ImportScreen);
    }

    @Test
    public void e_unnamedTracksGetNumberedRoutesOfTheirOwn() throws Exception {
        LocViewer app = routes();
        // No metadata and no names, so the waypoint route's bounds shrink to its single point and
        // the two tracks become "two 2" and "two 3".
        write("two.gpx", "<?xml version='1.0'?><gpx version='1.1' creator='test' xmlns='http://www.topografix.com/GPX/1/1'>"
                + "<wpt lat='48.1' lon='11.5'/>"
                + "<trk><trkseg><trkpt lat='47.9' lon='11.7'/><trkpt lat='47.8' lon='11.6'/></trkseg></trk>"
                + "<trk><trkseg><trkpt lat='46.9' lon='10.7'/><trkpt lat='46.8' lon='10.6'/></trkseg></trk></gpx>");
        importFile("two.gpx");
        waitFor(ConfirmScreen.class);
        command("Yes");
        waitFor(RouteListScreen.class);
        bounds(app, "two", 48.1, 11.5, 48.1, 11.5);
        bounds(app, "two 2", 47.8, 11.6, 47.9, 11.7);
        bounds(app, "two 3", 46.8, 10.6, 46.9, 10.7);
    }

    static void until(String what, Callable<Boolean> condition) throws Exception {
        // Calls the condition every 20 ms and fails with the message what after 500 false results,
        // about 10 s.
        for (int i = 0; !condition.call(); i++) {
            assertTrue(what, i < 500);
            Thread.sleep(20);
        }
    }

    private static void assertNoStores(String prefix) {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores returns null when no store exists; the loop then checks nothing.
        for (int i = 0; names != null && i < names.length; i++) {
            assertFalse(names[i], names[i].startsWith(prefix));
        }
    }

    static void bounds(LocViewer app, String name, double minLat, double minLon, double maxLat, double maxLon) throws Exception {
        RouteRecord route = ScreensTest.route(app, name);
        // The four bounds are joined as text on both sides, so a failure shows all four at once,
        // with the route name as message.
        assertEquals(name, "" + minLat + minLon + maxLat + maxLon, "" + route.minLatitude + route.minLongitude + route.maxLatitude + route.maxLongitude);
    }

    private static String[] points(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        // Every record of the route's store is read as a Waypoint; sorting makes the result
        // independent of enumeration order.
        String[] result = new String[store.getNumRecords()];
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        for (int i = 0; i < result.length; i++) {
            result[i] = new Waypoint(records.nextRecord()).toString();
        }
        store.closeRecordStore();
        Arrays.sort(result);
        return result;
    }

    private static File write(String name, String text) throws Exception {
        File file = new File(folder(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private static void export(String route) throws Exception {
        mark(route);
        command("Export");
        // Every export stops at a ConfirmScreen, which the caller answers.
        waitFor(ConfirmScreen.class);
    }

    private static void importFile(String name) throws Exception {
        command("Import");
        List files = (List) waitFor(ImportScreen.class);
        // indexOf gives −1 for a file not listed, and select then receives −1.
        select(indexOf(files, name));
    }

    private static void mark(String route) throws Exception {
        List list = (List) waitFor(RouteListScreen.class);
        // Export and Delete act on marked entries, so the route is marked, not only focused.
        list.setSelectedIndex(indexOf(list, route), true);
    }

    static int indexOf(List list, String entry) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                return i;
            }
        }
        return -1;
    }

    private static LocViewer routes() throws Exception {
        // ScreensTest.menu gives the MIDlet at its main menu; item 2 opens the route list.
        LocViewer app = ScreensTest.menu();
        select(2);
        waitFor(RouteListScreen.class);
        return app;
    }
}
