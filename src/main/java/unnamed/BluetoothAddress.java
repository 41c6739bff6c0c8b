/*
 * Returns the local Bluetooth address through LocalDevice, or null after printing the stack trace
 * on any exception.
 */
package unnamed;

import javax.bluetooth.LocalDevice;

public final class BluetoothAddress extends PlatformHelper {
    public final String getStorageRoot() {
        try {
            return LocalDevice.getLocalDevice().getBluetoothAddress();
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
