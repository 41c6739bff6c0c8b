/*
 * Drives the MIDlet in the emulator as a user would: each test reaches the main menu, acts on
 * screens through commands, keys and list choices, then checks the text shown and the values the
 * options store holds by index. Every test shares one running MIDlet and its stores, so state
 * carries over: the user "anna" and correction "-10.5" saved in c are still expected in d. The g
 * and h tests call SettingsStore and the coordinate formatter directly, without screens. The
 * private helpers at the end find form items by label, choose popup entries and restart through
 * the splash to read the trial alert.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.zentevia.locviewer.midlet.LocViewer;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.Launcher;

/**
 * Start, main menu, About, Options, backlight and Exit, as a user meets them, then the trial and
 * settings rules they rest on. Methods run in name order: the trial ends
 * next to last, exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CoreTest {

    /**
     * Milliseconds in a day, 24 × 3600 × 1000 = 86 400 000, used to set trial ends relative to the
     * clock.
     */
    private static final long DAY = 24L * 3600L * 1000L;

    @Test
    public void a_startShowsSplashThenTrialAlertThenMenu() throws Exception {
        // Emulator.start launches the MIDlet only once per JVM and returns the same instance
        // later, so only this test sees the first start and its trial alert.
        LocViewer app = Emulator.start();
        Emulator.waitFor(SplashCanvas.class);
        Emulator.command("Start");
        Alert alert = (Alert) Emulator.waitFor(Alert.class);
        assertEquals("Trial version: 2 days remaining.", alert.getString());
        Emulator.waitFor(MainMenu.class);
        assertFalse(app.isExpired());
        // the trial end is written once, at the first start
        long end = app.getOptions().readLong(5, false);
        // The stored end must lie more than two and at most three days after now; with that, the
        // alert above reports 2 whole days.
        assertTrue(end > System.currentTimeMillis() + 2 * DAY && end <= System.currentTimeMillis() + 3 * DAY);
        // A separately built DataSources reads the same end at index 5, so the value was written
        // to the store and not only held by the MIDlet.
        assertEquals(end, new DataSources().readLong(5, false));
        // a splash image that cannot be read leaves the image out, and Start still leads on
        Display.getDisplay(app).setCurrent(new SplashCanvas(app, null, Emulator.current(), new Timer(),
                "/res/images/none.png", "intro"));
        SplashCanvas splash = (SplashCanvas) Emulator.waitFor(SplashCanvas.class);
        // Painting into an off-screen image of the canvas size runs the paint path without the
        // image; any exception there fails the test.
        splash.paint(Image.createImage(splash.getWidth(), splash.getHeight()).getGraphics());
        Emulator.command("Start");
        Emulator.waitFor(MainMenu.class);
    }

    @Test
    public void b_aboutShowsVersionAndDeviceId() throws Exception {
        toMenu();
        // Opens About from the host Menu list with the Select soft key, while c opens Options with
        // the centre key.
        Emulator.menu("About", false);
        String text = ((Alert) Emulator.waitFor(Alert.class)).getString();
        assertTrue(text, text.startsWith("LocViewer 1.0.0"));
        assertTrue(text, text.endsWith(LicenseChecker.getInfo()));
        // The device info ending the About text must be something other than a single dash.
        assertFalse("-".equals(LicenseChecker.getInfo()));
        Emulator.dismiss();
    }

    @Test
    public void c_optionsShowChangeSaveAndDefault() throws Exception {
        LocViewer app = toMenu();
        Emulator.menu("Options", true);
        Form form = (Form) Emulator.waitFor(OptionsScreen.class);
        field(form, "User").setString("anna");
        field(form, "Password").setString("secret");
        ChoiceGroup unit = (ChoiceGroup) item(form, "Speed unit");
        // The second speed unit is the one saved as "kn" at index 11.
        unit.setSelectedIndex(1, true);
        // popups chosen in their lists: the baud rate and the correction value follow
        choose(form, "GPS source", "Serial port COM1");
        choose(form, "Baud rate", "9600");
        choose(form, "Altitude correction", "Manual");
        field(form, "Correction value").setString("-10.5");
        // OK saves every field and returns to the menu; indexes 8, 9, 11, 2 and 13 then hold user,
        // password, unit, source and correction.
        Emulator.command("OK");
        Emulator.waitFor(MainMenu.class);
        assertEquals("anna", app.getOptions().readString(8, false));
        assertEquals("secret", app.getOptions().readString(9, false));
        assertEquals("kn", app.getOptions().readString(11, false));
        // Source and baud rate are saved together as one connection string.
        assertEquals("comm:COM1;baudrate=9600", app.getOptions().readString(2, false));
        assertEquals("-10.5", app.getOptions().readString(13, false));

        Emulator.command("Options");
        form = (Form) Emulator.waitFor(OptionsScreen.class);
        assertEquals("anna", field(form, "User").getString());
        // on a phone with a serial port alone the default source is that port: its baud rate stays
        String location = System.clearProperty("microedition.location.version");
        String bluetooth = System.clearProperty("bluetooth.api.version");
        // Built while both properties are cleared, so the defaults that Default applies come from
        // a device with neither API; the finally block rebuilds them for the normal device.
        new DataSources();
        try {
            Emulator.command("Default");
        } finally {
            System.setProperty("microedition.location.version", location);
            System.setProperty("bluetooth.api.version", bluetooth);
            new DataSources();
        }
        ChoiceGroup baud = (ChoiceGroup) item(form, "Baud rate");
        assertEquals("4800", baud.getString(baud.getSelectedIndex()));
        // Default only refills the form; Back below leaves without saving, so index 8 still holds
        // "anna".
        assertEquals("", field(form, "User").getString());
        assertEquals(0, ((ChoiceGroup) item(form, "Speed unit")).getSelectedIndex());
        Emulator.command("Back");
        Emulator.waitFor(MainMenu.class);
        assertEquals("anna", app.getOptions().readString(8, false));
    }

    @Test
    public void d_wrongLicenceKeyIsRefusedAndNothingSaved() throws Exception {
        LocViewer app = toMenu();
        Emulator.command("Options");
        Form form = (Form) Emulator.waitFor(OptionsScreen.class);
        // OK with a refused key stores none of the fields, so index 7 stays null and "bert" is not
        // written.
        field(form, "Licence key").setString("12345678");
        field(form, "User").setString("bert");
        Emulator.command("OK");
        assertEquals("The licence key is not valid.", ((Alert) Emulator.waitFor(Alert.class)).getString());
        assertNull(app.getOptions().readString(7, false));
        assertFalse("bert".equals(app.getOptions().readString(8, false)));
        // Empty and null keys are refused by verify itself.
        assertFalse(LicenseChecker.verify(LocViewer.LICENSE_VERSION, ""));
        assertFalse(LicenseChecker.verify(LocViewer.LICENSE_VERSION, null));
        Emulator.dismiss();
        Emulator.waitFor(OptionsScreen.class);
        // so is a manual altitude correction without a number
        field(form, "Licence key").setString("");
        field(form, "Correction value").setString("");
        Emulator.command("OK");
        assertEquals("A number is required.", ((Alert) Emulator.waitFor(Alert.class)).getString());
        // The refused save keeps c's correction value.
        assertEquals("-10.5", app.getOptions().readString(13, false));
        assertFalse("bert".equals(app.getOptions().readString(8, false)));
        Emulator.dismiss();
        Emulator.waitFor(OptionsScreen.class);
        Emulator.command("Back");
    }

    @Test
    public void e_backlightFollowsGaugeAndBackRestoresIt() throws Exception {
        toMenu();
        Emulator.command("Options");
        Form form = (Form) Emulator.waitFor(OptionsScreen.class);
        Gauge gauge = null;
        // Keeps the last Gauge in the form; the backlight gauge is expected to be the only one.
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof Gauge) {
                gauge = (Gauge) form.get(i);
            }
        }
        assertEquals(50, gauge.getValue());
        Emulator.focus(form, gauge);
        // One LEFT press lowers the level by one, 50 to 49, and the label and printed line follow
        // at once.
        Emulator.gameKey(Canvas.LEFT);
        assertEquals("Backlight 49 %", gauge.getLabel());
        // stdout holds everything printed since start, so endsWith checks only the latest
        // backlight line.
        assertTrue(Emulator.stdout().endsWith("backlight 49\n"));
        // Back restores the level the form opened with and prints it again.
        Emulator.command("Back");
        assertTrue(Emulator.stdout().endsWith("backlight 50\n"));
    }

    @Test
    public void x_trialRulesEndingExpired() throws Exception {
        LocViewer app = toMenu();
        long now = System.currentTimeMillis();
        // An end one day and one hour ahead is reported as 1 whole day remaining.
        app.getOptions().writeLong(5, now + DAY + 3600000L);
        // Calling startApp again on the running MIDlet repeats the start check, splash included.
        app.startApp();
        assertEquals("Trial version: 1 day remaining.", trialAlert());
        // Each start stamps index 6 with its time, at least the now read above.
        assertTrue(app.getOptions().readLong(6, false) >= now);

        // a clock set back before the last start ends the trial
        app.getOptions().writeLong(6, now + DAY);
        app.startApp();
        assertEquals("The trial period has expired.", trialAlert());
        assertTrue(app.isExpired());
        // Once expired, choosing the first menu entry shows the expired alert instead.
        Emulator.select(0);
        assertEquals("The trial period has expired.", ((Alert) Emulator.waitFor(Alert.class)).getString());
        Emulator.dismiss();
        Emulator.waitFor(MainMenu.class);

        app.getOptions().writeLong(6, now);
        // The last start is back in the past, but the end passed a second ago, so the trial stays
        // expired.
        app.getOptions().writeLong(5, now - 1000L);
        app.startApp();
        assertEquals("The trial period has expired.", trialAlert());

        // a trial end more than three days ahead is refused too
        app.getOptions().writeLong(5, now + 4 * DAY);
        app.startApp();
        assertEquals("The trial period has expired.", trialAlert());
    }

    @Test
    public void g_settingsVersionChangeResetsStore() throws Exception {
        // The record stores need the running emulator.
        Emulator.start();
        String[] defaults = new String[]{"", "1", "a"};
        SettingsStore store = new SettingsStore("Test", "1", defaults);
        store.writeString(2, "b");
        store.close();
        // Reopening with the same version "1" keeps the "b" written before.
        store = new SettingsStore("Test", "1", defaults);
        assertEquals("b", store.readString(2, false));
        store.close();
        // A different version discards the stored values, so index 2 reads its default "a" again.
        store = new SettingsStore("Test", "2", new String[]{"", "2", "a"});
        assertEquals("a", store.readString(2, false));
        store.close();
        // the defaults are shared by every store: the application's come back
        new DataSources();
    }

    @Test
    public void h_coordinateSystemsAndNotations() {
        // Fields are set by hand, so no receiver is needed.
        NmeaReader gps = new NmeaReader();
        gps.latitude = "48°7.038' N";
        gps.longitude = "11°31.000' W";
        gps.course = "";
        CoordinateFormat format = new CoordinateFormat();
        format.gpsReceiver = gps;
        // Modes 1 to 4 give degrees-minutes, decimal degrees, degrees-minutes-seconds and signed
        // decimal; e.g. 7.038' / 60 = 0.1173°, 31' / 60 = 0.516666… shown cut to 0.51666, 0.038' ×
        // 60 = 2.28" shown as 2.3", west made negative.
        format.system = 1;
        String[] p = new String[6];
        String[][] expected = {
            {"48°7.038' N", "11°31.000' W"},
            {"48.1173° N", "11.51666° W"},
            {"48°7'2.3\" N", "11°31'0.0\" W"},
            {"48.1173", "-11.51666"}};
        for (int mode = 1; mode <= 4; mode++) {
            format.latFormat = mode;
            format.formatPosition(p);
            assertEquals(expected[mode - 1][0], p[0]);
            assertEquals(expected[mode - 1][1], p[1]);
        }
        assertNull(p[5]);
        gps.longitude = "11°31.000' E";
        // System 0 writes zone and band with the easting padded to seven digits, 687300 as
        // 0687300, and the northing apart.
        format.system = 0;
        format.formatPosition(p);
        assertEquals("32U 0687300", p[0]);
        assertEquals("5332401", p[1]);
        // System 2 adds a two-letter square and keeps five digits of each: 687300 gives 87300,
        // 5332401 gives 32401.
        format.system = 2;
        format.formatPosition(p);
        assertEquals("32U PU 87300", p[0]);
        assertEquals("32401", p[1]);
        // the band's last degree, a zone of one digit, a value in exponent notation
        gps.latitude = "71°30.000' N";
        format.formatPosition(p);
        assertTrue(p[0], p[0].startsWith("32W "));
        gps.latitude = "48°7.038' N";
        gps.longitude = "170°0.000' W";
        format.formatPosition(p);
        // 170° W falls in zone 2, (−170 + 180) / 6 = 1.67 rounded up, shown as "02".
        assertTrue(p[0], p[0].startsWith("02U "));
        gps.longitude = "0°0.0074' E";
        format.system = 1;
        format.latFormat = 2;
        format.formatPosition(p);
        // 0.0074' / 60 = 0.0001233…°, which must come out as a plain decimal cut to 0.00012.
        assertEquals("0.00012° E", p[1]);
        gps.latitude = "";
        format.formatPosition(p);
        // An empty latitude gives empty text.
        assertEquals("", p[0]);
    }

    @Test
    public void f_nmeaLogOnOffAndOverwriteAfterYes() throws Exception {
        LocViewer app = toMenu();
        java.io.File log = new java.io.File(Emulator.folder(), "nmea.txt");
        // The log path defaults to nmea.txt in the device folder.
        assertEquals(Launcher.FOLDER + "/nmea.txt", app.getOptions().readString(18, false));
        MainMenu menu = (MainMenu) Emulator.current();
        // Entry 3 toggles logging; its label then offers the opposite action.
        Emulator.select(3);
        assertEquals("NMEA log off", menu.getString(3));
        // Leaves time for received sentences to reach the file before logging stops.
        Thread.sleep(2500);
        Emulator.select(3);
        assertEquals("NMEA log on", menu.getString(3));
        String logged = new String(java.nio.file.Files.readAllBytes(log.toPath()), "ISO-8859-1");
        // The log holds raw sentences starting with "$GP", each line ending in CR LF.
        assertTrue(logged, logged.startsWith("$GP") && logged.endsWith("\r\n"));

        // With a log file present, turning logging on asks first; No leaves logging off and the
        // file unchanged.
        Emulator.select(3);
        Emulator.waitFor(ConfirmScreen.class);
        Emulator.command("No");
        Emulator.waitFor(MainMenu.class);
        assertEquals("NMEA log on", menu.getString(3));
        assertEquals(logged.length(), log.length());
        Emulator.select(3);
        Emulator.waitFor(ConfirmScreen.class);
        Emulator.command("Yes");
        Emulator.waitFor(MainMenu.class);
        assertEquals("NMEA log off", menu.getString(3));
        // Yes restarts the file, so it is shorter than the earlier log when checked.
        assertTrue(log.length() < logged.length());
        // Turns logging off again.
        Emulator.select(3);
    }

    @Test
    public void z_exitClosesStores() throws Exception {
        LocViewer app = toMenu();
        Emulator.command("Exit");
        // Exit closes the stores, and both getters return null afterwards.
        assertNull(app.getRouteStore());
        assertNull(app.getOptions());
    }

    private static String trialAlert() throws Exception {
        Emulator.waitFor(SplashCanvas.class);
        Emulator.command("Start");
        Alert alert = (Alert) Emulator.waitFor(Alert.class);
        // An alert with a FOREVER timeout waits for Done, so it is dismissed here; a timed alert
        // passes to the menu by itself.
        if (alert.getTimeout() == Alert.FOREVER) {
            Emulator.dismiss();
        }
        Emulator.waitFor(MainMenu.class);
        return alert.getString();
    }

    private static LocViewer toMenu() throws Exception {
        LocViewer app = Emulator.start();
        Emulator.waitFor(MainMenu.class);
        return app;
    }

    private static Item item(Form form, String label) {
        // Returns the first item with this label, and fails the test when none matches.
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                return form.get(i);
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** Opens the popup group's list with the centre key and chooses the entry there. */
    private static void choose(Form form, String label, String entry) throws Exception {
        Emulator.focus(form, item(form, label));
        Emulator.gameKey(Canvas.FIRE);
        List list = (List) Emulator.waitFor(List.class);
        // Each entry with the wanted text is chosen; labels in these lists are distinct, so that
        // is one choice.
        for (int i = 0; i < list.size(); i++) {
            if (entry.equals(list.getString(i))) {
                Emulator.select(i);
            }
        }
        // Choosing in the list returns to the options form, which must show again before the next
        // step.
        Emulator.waitFor(OptionsScreen.class);
    }

    private static TextField field(Form form, String label) {
        return (TextField) item(form, label);
    }
}
