package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * Bluetooth GPS source. A bare "btspp" source is resolved before each connection attempt: an
 * inquiry (GIAC) lists the devices in range, and a service search for the serial port profile
 * (UUID 0x1101) on each gives the first service's URL. That URL becomes the source, so
 * UrlStreamLoader stores it through setConnectionURL and reads it; a stored btspp:// URL is opened
 * at once. With nothing found the error is shown, and NmeaReader.run tries again after 5 s.
 */
public final class BluetoothReader extends UrlStreamLoader implements DiscoveryListener {

    /**
     * Serial port profile.
     */
    private static final UUID SERIAL_PORT = new UUID(0x1101);

    private final Object lock = new Object();
    private boolean searching;
    private Vector devices;
    private String foundURL;

    public final void startWatchdog() throws IOException {
        // "btspp" alone names no device; "btspp://address:channel;..." does.
        if (sourceName.indexOf("://") == -1) {
            String url;
            try {
                url = findSerialPort();
            } catch (BluetoothStateException e) {
                callback.showError(e.toString());
                return;
            }
            if (url == null) {
                callback.showError(Messages.get("TEXT_NO_GPS_FOUND"));
                return;
            }
            sourceName = url;
        }
        super.startWatchdog();
    }

    /**
     * Returns the URL of the first serial port service found, or null. Each step waits for its
     * completion callback.
     */
    private String findSerialPort() throws BluetoothStateException {
        DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
        devices = new Vector();
        foundURL = null;

        synchronized (lock) {
            searching = agent.startInquiry(DiscoveryAgent.GIAC, this);
            waitForSearch();
        }

        for (int i = 0; i < devices.size() && foundURL == null && !stopped; i++) {
            synchronized (lock) {
                searching = true;
                agent.searchServices(null, new UUID[]{SERIAL_PORT},
                        (RemoteDevice) devices.elementAt(i), this);
                waitForSearch();
            }
        }
        return foundURL;
    }

    private void waitForSearch() {
        while (searching) {
            try {
                lock.wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void searchDone() {
        synchronized (lock) {
            searching = false;
            lock.notify();
        }
    }

    public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
        if (!devices.contains(btDevice)) {
            devices.addElement(btDevice);
        }
    }

    public final void inquiryCompleted(int discType) {
        searchDone();
    }

    public final void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
        if (foundURL == null && servRecord.length > 0) {
            foundURL = servRecord[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        }
    }

    public final void serviceSearchCompleted(int transID, int respCode) {
        searchDone();
    }
}
