// Starts the program as a user runs it: the stand-ins of stubs/ (map service, GPS receiver,
// device folder) and MicroEmulator's window with the MIDlet. The test harness uses setUp alone.
package standin;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class Launcher {

    /** The device folder, relative to the root of MicroEmulator's file: connections. */
    public static final String FOLDER = "c/inbox";

    /**
     * Starts the stand-ins and sets the properties that the MIDlet and MicroEmulator read (a
     * device property already set is kept). Returns MicroEmulator's arguments for the MIDlet.
     */
    public static List<String> setUp(String jad) throws Exception {
        int port = MapServer.start();
        // The map service's own host names reach the stand-in through the HTTP proxy setting.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // and through the HTTPS proxy setting, where the stand-in's certificate is the one trusted
        File keys = new File(Files.createTempDirectory("mapservice").toFile(), "keys.p12");
        keys.deleteOnExit();
        keys.getParentFile().deleteOnExit();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(MapServer.startTls(keys, "standin")));
        System.setProperty("javax.net.ssl.trustStore", keys.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        setDefault("com.siemens.mp.systemfolder.inbox", FOLDER);
        folder().mkdirs();
        // sets the device properties of Bluetooth, the serial port and the location API
        GpsDevice.start();
        List<String> args = new ArrayList<String>();
        args.add("--impl");
        args.add("org.microemu.cldc.file.FileSystem");
        args.add("--appclassloader");
        args.add("system");
        args.add("de.zentevia.locviewer.midlet.LocViewer");
        args.add("--propertiesjad");
        args.add(jad);
        return args;
    }

    /** The device folder on this machine. */
    public static File folder() {
        return new File(System.getProperty("user.home") + "/.microemulator/filesystem", FOLDER);
    }

    private static void setDefault(String name, String value) {
        if (System.getProperty(name) == null) {
            System.setProperty(name, value);
        }
    }

    public static void main(String[] args) throws Exception {
        List<String> emulatorArgs = setUp(args.length > 0 ? args[0] : "target/LocViewer.jad");
        org.microemu.app.Main.main(emulatorArgs.toArray(new String[0]));
    }
}
