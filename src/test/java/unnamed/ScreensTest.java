/*
 * Drives the emulated MIDlet through its screens with the Emulator helpers, checking screen
 * contents, saved options, record stores and standard output. The tests run in name order and
 * share state: the route "Walk" made in d_ is used by e_, f_ and g_, and g_ deletes it. fix()
 * swaps the app's receiver for an idle NmeaReader that holds a fixed position, so every later
 * screen shows known values. count() looks at a route's waypoints by opening the record store
 * named after the route.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import de.zentevia.locviewer.midlet.LocViewer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** GPS data, coordinate system, SMS, routes and waypoints from the main menu; live GPS first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {

    /**
     * Degree-minute notation as the WGS screen shows it; 48°7.0405' is 48 + 7.0405/60 ≈ 48.11734
     * degrees.
     */
    static final String LAT = "48\u00b07.0405' N", LON = "11\u00b031.0032' E";

    @Test
    public void a_gpsDataScreenShowsLiveValues() throws Exception {
        menu();
        select(1);
        GpsDataScreen screen = (GpsDataScreen) waitFor(GpsDataScreen.class);
        // "Time: " has 6 characters, so a longer line means the live receiver has delivered a
        // time.
        GpxTest.until("GPS values", () -> screen.getLines()[5].length() > 6);
        String time = screen.getLines()[5];
        assertTrue(time, time.matches("Time: \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(screen.getLines()[1], screen.getLines()[1].length() > 0);
        // A changed time proves that a later fix arrived, not just the first one.
        GpxTest.until("next fix", () -> !screen.getLines()[5].equals(time));
        assertTrue(screen.getLines()[9], screen.getLines()[9].startsWith("Fix: 1"));
    }

    @Test
    public void b_coordinateSystemChangesNotation() throws Exception {
        LocViewer app = fix(LAT, LON, "1");
        // Index 1 gives the WGS lines; linesIn(0) runs last so the option is left at 0 for later
        // tests.
        String[] wgs = linesIn(1);
        assertEquals(LAT, wgs[1]);
        assertEquals(LON, wgs[2]);
        String[] utm = linesIn(0);
        assertEquals(0, app.getOptions().readInt(15, false));
        // UTM zone for 11.5°E: floor((11.5 + 180) / 6) + 1 = 32.
        assertTrue(utm[1], utm[1].startsWith("32"));
        // A seven-digit northing in metres beginning 53, as at about 48°N.
        assertTrue(utm[2], utm[2].matches("53\\d{5}.*"));
    }

    @Test
    public void c_sendFillsPatternAndSends() throws Exception {
        LocViewer app = fix(LAT, LON, "1");
        map();
        command("Send");
        Form form = (Form) waitFor(SendScreen.class);
        // A fresh 6-slot array is filled from the fixed position; its first two entries should be
        // the prefilled message text.
        String[] p = app.getFormat().formatPosition(new String[6]);
        assertEquals(p[0] + " " + p[1], ((TextField) form.get(1)).getString());
        ((TextField) form.get(0)).setString("0170123456");
        command("Send");
        // The SMS stub prints each sent message in this form, so the output shows what was sent.
        GpxTest.until("SMS", () -> stdout().contains("SMS to 0170123456: " + p[0] + " " + p[1] + "\n"));
        // Option 19 keeps the last number used.
        assertEquals("0170123456", app.getOptions().readString(19, false));
    }

    @Test
    public void d_newRouteTakesWaypointsFromGpsScreenAndMap() throws Exception {
        LocViewer app = fix(LAT, LON, "1");
        menu();
        select(1);
        GpsDataScreen gps = (GpsDataScreen) waitFor(GpsDataScreen.class);
        command("Waypoints");
        waitFor(RouteListScreen.class);
        command("New");
        ((TextField) ((Form) waitFor(RouteNameForm.class)).get(0)).setString("Walk");
        command("OK");
        waitFor(GpsDataScreen.class);
        assertEquals("Route: Walk", gps.getLines()[0]);
        saveWaypoint("P1");
        // A second fix replaces the receiver while the GPS screen stays current, so P2 gets the
        // new position.
        fix("48\u00b08.5' N", "11\u00b030' E", "1");
        saveWaypoint("P2");
        // Latitudes 48.1173 (P1) and 48.1417 (P2), longitudes 11.5 (P2) and 11.5167 (P1).
        GpxTest.bounds(app, "Walk", 48 + 7.0405 / 60, 11.5, 48 + 8.5 / 60, 11 + 31.0032 / 60);

        map();
        command("Waypoints");
        List list = (List) waitFor(RouteListScreen.class);
        select(GpxTest.indexOf(list, "Walk"));
        Form summary = (Form) waitFor(RouteSummaryForm.class);
        // 48 + 8.5/60 = 48.141666…, P2's latitude in decimal degrees.
        assertTrue(((StringItem) summary.get(5)).getText().startsWith("48.14166"));
        command("OK");
        MapCanvas canvas = (MapCanvas) waitFor(MapCanvas.class);
        assertEquals("Walk", canvas.route.info.name);
        saveWaypoint("M1");
        // Leaving for the main menu first, because count() is meant for routes that no screen
        // holds.
        menu();
        // P1, P2 and M1.
        assertEquals(3, count("Walk"));
    }

    @Test
    public void e_waypointRefusedWithoutRouteOrFix() throws Exception {
        // Quality "0" means no fix, although a position is set.
        fix(LAT, LON, "0");
        menu();
        select(1);
        waitFor(GpsDataScreen.class);
        command("Save");
        // The first Save is refused because no route is open yet.
        assertEquals("No route is open.", ((Alert) waitFor(Alert.class)).getString());
        waitFor(GpsDataScreen.class);
        command("Waypoints");
        List list = (List) waitFor(RouteListScreen.class);
        select(GpxTest.indexOf(list, "Walk"));
        waitFor(RouteSummaryForm.class);
        command("OK");
        assertEquals("Walk", ((GpsDataScreen) waitFor(GpsDataScreen.class)).route.info.name);
        command("Save");
        waitFor(WaypointSaveForm.class);
        command("OK");
        // The route is now open, so the second refusal comes only from the missing fix; count
        // stays 3.
        assertEquals("No valid position: the GPS has no fix.", ((Alert) waitFor(Alert.class)).getString());
        menu();
        assertEquals(3, count("Walk"));
    }

    @Test
    public void f_routeNameRequiredAndNotUsedBefore() throws Exception {
        LocViewer app = menu();
        // Index 2 of the main menu opens the route list.
        select(2);
        waitFor(RouteListScreen.class);
        int routes = app.getRouteStore().getNumRecords();
        command("New");
        waitFor(RouteNameForm.class);
        // An empty name is refused first, then a name already in use; neither adds a route record.
        command("OK");
        assertEquals("A name is required.", ((Alert) waitFor(Alert.class)).getString());
        Form form = (Form) waitFor(RouteNameForm.class);
        ((TextField) form.get(0)).setString("Walk");
        command("OK");
        assertEquals("The route Walk already exists.", ((Alert) waitFor(Alert.class)).getString());
        assertEquals(routes, app.getRouteStore().getNumRecords());
        assertEquals(3, count("Walk"));
    }

    @Test
    public void g_deleteRouteThenDeleteAll() throws Exception {
        LocViewer app = menu();
        select(2);
        List list = (List) waitFor(RouteListScreen.class);
        command("New");
        ((TextField) ((Form) waitFor(RouteNameForm.class)).get(0)).setString("Other");
        command("OK");
        waitFor(RouteListScreen.class);
        list.setSelectedIndex(GpxTest.indexOf(list, "Walk"), true);
        command("Delete");
        waitFor(ConfirmScreen.class);
        // "No" must leave the route and its 3 waypoints in place.
        command("No");
        waitFor(RouteListScreen.class);
        assertEquals(3, count("Walk"));
        command("Delete");
        waitFor(ConfirmScreen.class);
        command("Yes");
        waitFor(RouteListScreen.class);
        assertEquals(-1, GpxTest.indexOf(list, "Walk"));
        assertNull(route(app, "Walk"));
        // Deleting also removes the route's waypoint store, so count gives -1.
        assertEquals(-1, count("Walk"));
        command("Delete all");
        waitFor(ConfirmScreen.class);
        command("Yes");
        waitFor(RouteListScreen.class);
        assertEquals(0, list.size());
        assertEquals(0, app.getRouteStore().getNumRecords());
        // "Delete all" clears the list, the route store and each route's waypoint store.
        assertEquals(-1, count("Other"));
    }

    private static String[] linesIn(int system) throws Exception {
        map();
        command("Coordinates");
        waitFor(CoordinateSystemScreen.class);
        // Picking a system returns to the map; the GPS data screen is then opened to read the
        // lines.
        select(system);
        waitFor(MapCanvas.class);
        menu();
        select(1);
        return ((GpsDataScreen) waitFor(GpsDataScreen.class)).getLines();
    }

    private static void saveWaypoint(String name) throws Exception {
        // The screen is remembered so that, after OK, the test waits for the same screen class
        // again, whether that is the GPS screen or the map.
        Object screen = current();
        command("Save");
        ((TextField) ((Form) waitFor(WaypointSaveForm.class)).get(0)).setString(name);
        command("OK");
        waitFor(screen.getClass());
    }

    /** An idle receiver with this position in place of the running one. */
    private static LocViewer fix(String lat, String lon, String quality) throws Exception {
        LocViewer app = start();
        // Stopped first so the live replay no longer feeds the app.
        app.stopGPSReceiver();
        NmeaReader gps = new NmeaReader();
        gps.configure(app, "none", true, 0, "0");
        // Set by hand so the reader looks like it is receiving, without any input behind it.
        gps.receiving = true;
        gps.latitude = lat;
        gps.longitude = lon;
        gps.fixQuality = quality;
        gps.altitude = "520.5 m";
        gps.time = "10:15:30";
        app.gpsReceiver = gps;
        // The format object keeps its own receiver reference, and formatPosition reads through it,
        // so it must point at the new reader too.
        app.getFormat().gpsReceiver = gps;
        return app;
    }

    private static void map() throws Exception {
        LocViewer app = menu();
        app.getOptions().writeString(8, "anna");
        app.getOptions().writeString(9, "secret");
        app.getMapStore().refresh(); // as OK in Options does
        select(0);
        waitFor(MapCanvas.class);
        Thread.sleep(300); // an error of the map service would show now
        // Still on the map after the pause, so no error screen has replaced it.
        waitFor(MapCanvas.class);
    }

    static LocViewer menu() throws Exception {
        LocViewer app = start();
        // 20 s deadline for getting back to the main menu.
        long end = System.currentTimeMillis() + 20000;
        while (!(current() instanceof MainMenu) && System.currentTimeMillis() < end) {
            // Alerts and the splash screen are waited out rather than sent "Back"; any other
            // screen is left with "Back".
            if (current() instanceof Alert || current() instanceof SplashCanvas) {
                Thread.sleep(100);
            } else {
                command("Back");
            }
        }
        waitFor(MainMenu.class);
        return app;
    }

    static RouteRecord route(LocViewer app, String name) throws Exception {
        RecordEnumeration records = app.getRouteStore().enumerateRecords(new RecordNameFilter(name), null, false);
        // First record whose name matches, or null when none does.
        return records.hasNextElement() ? new RouteRecord(records.nextRecord()) : null;
    }

    /** Waypoints of a route no screen holds; -1: no store. */
    static int count(String name) throws Exception {
        try {
            // false: a missing store is not created but raises RecordStoreNotFoundException, which
            // gives -1.
            RecordStore store = RecordStore.openRecordStore(name, false);
            int n = store.getNumRecords();
            store.closeRecordStore();
            return n;
        } catch (RecordStoreNotFoundException e) {
            return -1;
        }
    }
}
