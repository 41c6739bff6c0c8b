/*
 * Runs the map canvas and the maps list against the map service, whose calls are counted through
 * MapServer.count and logged to stdout, then calls the service classes directly. Each key press is
 * followed by settle, which waits until no key thread is working and no download runs, so counts
 * are read afterwards. Methods run in name order and share the MIDlet, the credentials entered in
 * a, the stored maps and the service counters. Each test's expected counts therefore build on
 * those before it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.zentevia.locviewer.midlet.LocViewer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.MapServer;

/**
 * The map and the maps list against the map service stand-in, then the rules
 * behind them. Methods run in name order and share the MIDlet and its stored maps.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

    /**
     * The stored centre the map opens on, around which the first map is requested.
     */
    private static final double LAT = 48.137, LON = 11.575;

    @Test
    public void a_mapIsDownloadedShownStoredAndFollowsPanAndZoom() throws Exception {
        LocViewer app = Emulator.start();
        Emulator.waitFor(MainMenu.class);
        // a GPS source that sends nothing keeps the map on the stored centre
        app.getOptions().writeString(3, "none");
        Emulator.command("Options");
        Form options = (Form) Emulator.waitFor(OptionsScreen.class);
        field(options, "User", "anna");
        field(options, "Password", "secret");
        Emulator.command("OK");
        Emulator.waitFor(MainMenu.class);

        Emulator.select(0);
        MapCanvas canvas = (MapCanvas) Emulator.waitFor(MapCanvas.class);
        settle();
        // The first view costs one token, one getMaps and one image.
        assertEquals(1, MapServer.count("getToken"));
        assertTrue(Emulator.stdout().contains("MapServer getToken: user=anna over TLS"));
        assertEquals(1, MapServer.count("getMaps"));
        assertEquals(1, MapServer.count("image"));
        // the stored map is the view around the centre: 4 x scale metres wide
        MapResponse map = app.getMapStore().requestMap(canvas, LAT, LON, 100);
        assertNotNull(map);
        assertEquals(LON, (map.bounds.minX + map.bounds.maxX) / 2, 1e-9);
        assertEquals(LAT, (map.bounds.minY + map.bounds.maxY) / 2, 1e-9);
        assertEquals(GeoMath.metersToDegreesLon(LAT, 400), map.bounds.maxX - map.bounds.minX, 2e-5);
        Image image = Image.createImage(map.imageData, 0, map.imageData.length);
        assertEquals(canvas.getWidth(), image.getWidth());
        // the image was drawn (grid labels, corners) for exactly the extent that came back
        assertTrue(Emulator.stdout(), Emulator.stdout().contains("MapServer image: source=" + DataSources.SOURCE_NAMES[6]
                + " size=" + canvas.getWidth() + "x" + canvas.getHeight() + " extent=" + map.bounds.minX + ","
                + map.bounds.minY + " .. " + map.bounds.maxX + "," + map.bounds.maxY));
        // the canvas shows it
        Image shown = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(shown.getGraphics());
        int[] pixel = new int[1];
        // A pixel near the bottom centre of the painted canvas must not be white.
        shown.getRGB(pixel, 0, 1, canvas.getWidth() / 2 + 7, canvas.getHeight() - 25, 1, 1);
        assertTrue(Integer.toHexString(pixel[0]), (pixel[0] & 0xFFFFFF) != 0xFFFFFF);

        // Panning right needs a new map but reuses the token.
        key(canvas.getKeyCode(Canvas.RIGHT));
        assertEquals(2, MapServer.count("getMaps"));
        assertEquals(1, MapServer.count("getToken"));
        // FIRE requests a new map and leaves scale 50 in option 14; three maps are then stored.
        key(canvas.getKeyCode(Canvas.FIRE));
        assertEquals(3, MapServer.count("getMaps"));
        assertEquals(50.0, app.getOptions().readDouble(14, false), 0);
        assertEquals(3, app.getMapStore().listMaps().size());
    }

    @Test
    public void b_storedMapIsReusedWithoutRequest() throws Exception {
        MapCanvas canvas = (MapCanvas) Emulator.waitFor(MapCanvas.class);
        // NUM0 then LEFT reach a stored view, so neither getMaps nor image rises; a second LEFT
        // reaches an area not yet fetched.
        key(Canvas.KEY_NUM0);
        key(canvas.getKeyCode(Canvas.LEFT));
        assertEquals(3, MapServer.count("getMaps"));
        assertEquals(3, MapServer.count("image"));
        key(canvas.getKeyCode(Canvas.LEFT));
        assertEquals(4, MapServer.count("getMaps"));
    }

    @Test
    public void c_emptyPasswordShowsTheServiceFaultOnce() throws Exception {
        LocViewer app = Emulator.start();
        MapCanvas canvas = (MapCanvas) Emulator.waitFor(MapCanvas.class);
        // Option 9 is the password. After refresh, UP requests a second token and getMaps, and the
        // service's fault text is shown.
        app.getOptions().writeString(9, "");
        app.getMapStore().refresh();
        key(canvas.getKeyCode(Canvas.UP));
        assertEquals(2, MapServer.count("getToken"));
        assertEquals(4, MapServer.count("getMaps"));
        assertEquals("Username and/or password not set", ((Alert) Emulator.waitFor(Alert.class)).getString());
        // fixes off the map ask the service for no new token until the password changes
        NmeaReader gps = app.getGPSReceiver();
        // Latitudes 41°, 42° and 43° lie far off the stored maps; the token count must stay at 2
        // for all three fixes.
        gps.longitude = "11°31.000' E";
        for (int i = 1; i <= 3; i++) {
            gps.latitude = "4" + i + "°7.038' N";
            canvas.notifyUpdate();
            settle();
        }
        assertEquals(2, MapServer.count("getToken"));
        Emulator.waitFor(MapCanvas.class);
        app.getOptions().writeString(9, "secret");
        app.getMapStore().refresh();
        Emulator.waitFor(MapCanvas.class);
    }

    @Test
    public void d_mapsListDeletesMapsOfSourceAndXBound() throws Exception {
        Emulator.command("Back");
        Emulator.waitFor(MainMenu.class);
        Emulator.command("Maps");
        MapListScreen list = (MapListScreen) Emulator.waitFor(MapListScreen.class);
        // The four maps stored by tests a to c.
        assertEquals(4, list.size());
        assertTrue(lines(list), lines(list).contains("|" + DataSources.SOURCE_NAMES[6] + " 11.575, 48.137|"));
        Emulator.command("Delete");
        Form form = (Form) Emulator.waitFor(DeleteMapsForm.class);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(7, true);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        ((TextField) form.get(2)).setString("11.578");
        Emulator.command("OK");
        Emulator.waitFor(MapListScreen.class);
        // the two maps right of the start remain deleted; the start and the one left of it stay
        assertEquals(2, list.size());
        assertTrue(lines(list), lines(list).contains(" 11.575, ") && lines(list).contains(" 11.569"));
    }

    @Test
    public void e_deleteFilterOperators() throws Exception {
        MapListScreen list = (MapListScreen) Emulator.waitFor(MapListScreen.class);
        // With source 0 and no bounds, both remaining maps match. The other two calls set
        // longitude 11.572 and latitude 48.0 with different operator codes, and the second keeps
        // only the start map.
        list.setFilter(DataSources.SOURCE_NAMES[0], 0, null, 0, null);
        assertEquals(2, list.size());
        list.setFilter(null, 2, new Double(11.572), 1, new Double(48.0));
        assertEquals(2, list.size());
        list.setFilter(null, 1, new Double(11.572), 2, new Double(48.0));
        assertEquals(1, list.size());
        assertTrue(lines(list), lines(list).contains(" 11.575, "));
    }

    @Test
    public void f_backEndsTheKeyWorkerAndTheMapPansWhenOpenedAgain() throws Exception {
        LocViewer app = Emulator.start();
        Emulator.command("Back");
        Emulator.waitFor(MainMenu.class);
        // the map was left by Back before the maps list
        assertEquals(0, keyWorkers());
        // Option 17 keeps the map's centre longitude; after RIGHT and Back it must have grown.
        double lon = app.getOptions().readDouble(17, false);
        Emulator.select(0);
        MapCanvas canvas = (MapCanvas) Emulator.waitFor(MapCanvas.class);
        key(canvas.getKeyCode(Canvas.RIGHT));
        Emulator.command("Back");
        assertTrue(app.getOptions().readDouble(17, false) > lon);
        assertEquals(0, keyWorkers());
    }

    @Test
    public void g_getMapsAnswersEachAreaWithItsOwnMap() throws Exception {
        Emulator.start();
        // Two areas 0.01° square, one degree apart in longitude; each returned map must be centred
        // on its own area, at LON + i + 0.005.
        MapAreaMarshaller[] areas = new MapAreaMarshaller[2];
        for (int i = 0; i < areas.length; i++) {
            areas[i] = new MapAreaMarshaller();
            areas[i].extent = new Envelope();
            areas[i].extent.minX = LON + i;
            areas[i].extent.maxX = LON + i + 0.01;
            areas[i].extent.minY = LAT;
            areas[i].extent.maxY = LAT + 0.01;
        }
        MapImageOptions options = new MapImageOptions();
        options.dataSource = DataSources.SOURCE_NAMES[0];
        options.mapImageSize = new MapImageSize();
        options.mapImageSize.width = 100;
        options.mapImageSize.height = 100;
        MapImageInfo[] maps = new MapImageService().getMaps(areas, new MapImageOptions[] {options},
                new AuthClient().getToken("anna", "secret"));
        assertEquals(2, maps.length);
        for (int i = 0; i < maps.length; i++) {
            assertEquals(LON + i + 0.005, (maps[i].mapArea.extent.minX + maps[i].mapArea.extent.maxX) / 2, 1e-9);
        }
        // the codec of the scale bar finds its class too
        new ScaleBarDescSerializer().register(new SoapSerializer());
    }

    /** The map's key threads still running, once a Back has had time to end them. */
    private static int keyWorkers() throws InterruptedException {
        // Counts frames of MapCanvas.run across all live threads, after 500 ms for Back to take
        // effect.
        Thread.sleep(500);
        int workers = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (int i = 0; i < stack.length; i++) {
                workers += (stack[i].getClassName() + "." + stack[i].getMethodName()).equals("unnamed.MapCanvas.run") ? 1 : 0;
            }
        }
        return workers;
    }

    private static String lines(MapListScreen list) {
        // A "|" around every entry lets contains match whole list lines.
        StringBuffer text = new StringBuffer("|");
        for (int i = 0; i < list.size(); i++) {
            text.append(list.getString(i)).append('|');
        }
        return text.toString();
    }

    private static void field(Form form, String label, String text) {
        // Sets every TextField whose label matches, not only the first.
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                ((TextField) form.get(i)).setString(text);
            }
        }
    }

    /** Presses a key on the map and waits until it and any download it started are done. */
    private static void key(int keyCode) throws Exception {
        Emulator.key(keyCode);
        settle();
    }

    private static void settle() throws InterruptedException {
        // Sleeps at least once, then every 150 ms while busy, giving up after 10 s.
        long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(150);
        } while (busy() && System.currentTimeMillis() < end);
    }

    /** True while the map's key thread works or a map download runs. */
    private static boolean busy() {
        // A MapCanvas.run thread that is WAITING inside a wait method is idle and does not count;
        // any thread in MapStore.run does.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            StackTraceElement[] stack = thread.getStackTrace();
            for (int i = 0; i < stack.length; i++) {
                String name = stack[i].getClassName() + "." + stack[i].getMethodName();
                if (name.equals("unnamed.MapStore.run")
                        || name.equals("unnamed.MapCanvas.run") && !(thread.getState() == Thread.State.WAITING
                        && stack[0].getMethodName().startsWith("wait"))) {
                    return true;
                }
            }
        }
        return false;
    }
}
