/*
 * Supplies one shared platform helper. When Bluetooth is reported as supported, it loads the
 * subclass by name through reflection; otherwise, or if loading fails, it uses this base class.
 */
package unnamed;

public class PlatformHelper {

    private static PlatformHelper instance;

    public static PlatformHelper getInstance() {

        if (instance == null) {
            if (PlatformUtil.isBluetoothSupported()) {
                try {
                    Class clazz = Class.forName(
                            "unnamed.BluetoothAddress"); //$NON-NLS-1$
                    instance = (PlatformHelper) clazz.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                    instance = new PlatformHelper();
                }
            }else {
                instance = new PlatformHelper();
            }
        }
        return instance;
    }

    /**
     * The base helper has no storage root and returns null.
     */
    public String getStorageRoot() {
        return null;
    }
}
