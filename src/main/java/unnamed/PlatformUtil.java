package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The device's platform. The base class offers no file access; MidpFileAccess takes its place
 * where the vendor file API is present.
 */
public class PlatformUtil {

    private static PlatformUtil instance;

    public static PlatformUtil getInstance() {
        if (instance == null) {
            instance = new PlatformUtil();
            if (instance.hasClass("com.siemens.mp.io.File")) {
                try {
                    instance = (PlatformUtil) Class.forName("unnamed.MidpFileAccess").newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return instance;
    }

    /**
     * The device folder for imports, exports and the log; null without file access.
     */
    public String getFolderPath() {
        return null;
    }

    /**
     * Makes an empty file at the path, replacing one that exists.
     */
    public void prepareFile(String path) throws IOException {
    }

    public boolean fileExists(String path) {
        return false;
    }

    public void deleteFile(String path) throws IOException {
    }

    public String[] listFiles(String path) throws IOException {
        return new String[0];
    }

    public final boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Sets the backlight in percent where the device offers light control, else does nothing.
     */
    public final void setBacklight(int level) {
        if (hasClass("com.nokia.mid.ui.DeviceControl")) {
            try {
                ((DeviceFeature) Class.forName("unnamed.LightControl").newInstance()).setLights(level);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isBluetoothSupported() {
        return System.getProperty("bluetooth.api.version") != null;
    }

    /**
     * The ports of the comma separated list in microedition.commports.
     */
    public static Enumeration getSerialPorts() {
        Vector ports = new Vector();
        String list = System.getProperty("microedition.commports");
        if (list != null) {
            int start = 0;
            while (start <= list.length()) {
                int end = list.indexOf(',', start);
                if (end == -1) {
                    end = list.length();
                }
                String port = list.substring(start, end).trim();
                if (port.length() > 0) {
                    ports.addElement(port);
                }
                start = end + 1;
            }
        }
        return ports.elements();
    }

    public static boolean hasProperty(String name, String value) {
        return value.equals(System.getProperty(name));
    }
}
