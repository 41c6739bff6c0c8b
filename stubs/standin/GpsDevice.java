// Stand-in for a Bluetooth GPS receiver and the phone's Bluetooth radio (JSR-82), on BlueCove's
// in-process emulator (bluecove-emu): the phone gets emulated device 0 (its address is the device id
// LicenseChecker reads), the GPS device 1, named "GPS", discoverable (GIAC) and offering the serial
// port profile (UUID 0x1101, service name "GPS") that replays the NMEA track to each client.
// start() also sets the device properties the MIDlet reads, where they are not set already:
// bluetooth.api.version, microedition.commports (serial port stand-in org.microemu.cldc.comm) and
// microedition.location.version (JSR-179 stand-in in javax.microedition.location).
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

public final class GpsDevice {

    /** Emulated device numbers: the address is the emulator's first address plus the number. */
    static final String PHONE_DEVICE = "0";
    static final String GPS_DEVICE = "1";
    static final String GPS_ADDRESS = "0B1000000001";
    static final String SERVICE_URL = "btspp://localhost:" + new UUID(0x1101).toString()
            + ";name=GPS;authenticate=false;encrypt=false";

    private static boolean started;

    private GpsDevice() {
    }

    /**
     * Brings up the GPS stand-ins; call once, before the MIDlet starts (later calls do nothing).
     * Set system properties before: standin.nmea (track file), and any of the defaults below to
     * change them.
     */
    public static synchronized void start() throws IOException {
        if (started) {
            return;
        }
        started = true;
        defaultProperty("bluetooth.api.version", "1.1");
        defaultProperty("microedition.commports", "COM1");
        defaultProperty("microedition.location.version", "1.0");
        defaultProperty("bluecove.stack", "emulator");
        // port 0: the emulator's device manager runs in this JVM, no RMI registry
        defaultProperty("bluecove.emu.rmiRegistryPort", "0");
        if (System.getProperty("bluecove.emulator.properties") == null) {
            System.setProperty("bluecove.emulator.properties", writeEmulatorConfig().getPath());
        }
        NmeaReplay.fixes();
        startPhoneStack();
        startGpsStack();
        System.out.println("GPS stand-in: track " + NmeaReplay.describe() + ", " + NmeaReplay.fixes().size()
                + " fixes; Bluetooth GPS " + GPS_ADDRESS + "; serial ports "
                + System.getProperty("microedition.commports") + "; location API "
                + System.getProperty("microedition.location.version"));
    }

    private static void defaultProperty(String name, String value) {
        if (System.getProperty(name) == null) {
            System.setProperty(name, value);
        }
    }

    /** Inquiry of 2 s without random delays; the GPS device's friendly name. */
    private static File writeEmulatorConfig() throws IOException {
        Properties config = new Properties();
        config.setProperty("deviceInquiryDuration", "2");
        config.setProperty("deviceInquiryRandomDelay", "false");
        config.setProperty(GPS_ADDRESS + ".deviceName", "GPS");
        File file = File.createTempFile("bluecove-emu", ".properties");
        file.deleteOnExit();
        OutputStream out = new FileOutputStream(file);
        try {
            config.store(out, "BlueCove emulator set up by standin.GpsDevice");
        } finally {
            out.close();
        }
        return file;
    }

    /**
     * BlueCove keeps one stack per thread once a second emulated device exists; the phone's stack is
     * made the default of every thread that has none (the MIDlet's threads).
     */
    private static void startPhoneStack() throws IOException {
        final Object[] result = new Object[1];
        Thread thread = new Thread("phone-bluetooth") {
            public void run() {
                try {
                    EmulatorTestsHelper.useThreadLocalEmulator(PHONE_DEVICE, null);
                    LocalDevice.getLocalDevice();
                    result[0] = BlueCoveImpl.getThreadBluetoothStackID();
                } catch (Throwable e) {
                    result[0] = e;
                }
            }
        };
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (result[0] instanceof Throwable) {
            throw new IOException("phone Bluetooth stack", (Throwable) result[0]);
        }
        BlueCoveImpl.setDefaultThreadBluetoothStackID(result[0]);
    }

    /** The GPS device's own stack: discoverable, the serial port service, one replay per client. */
    private static void startGpsStack() throws IOException {
        final Object[] ready = new Object[1];
        Thread server = new Thread("gps-bluetooth") {
            public void run() {
                StreamConnectionNotifier notifier;
                final Object stackId;
                try {
                    EmulatorTestsHelper.useThreadLocalEmulator(GPS_DEVICE, null);
                    LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
                    stackId = BlueCoveImpl.getThreadBluetoothStackID();
                    notifier = (StreamConnectionNotifier) MicroeditionConnector.open(SERVICE_URL);
                    signal(ready, Boolean.TRUE);
                } catch (Throwable e) {
                    signal(ready, e);
                    return;
                }
                while (true) {
                    try {
                        final StreamConnection client = notifier.acceptAndOpen();
                        Thread replay = new Thread("gps-bluetooth-client") {
                            public void run() {
                                BlueCoveImpl.setThreadBluetoothStackID(stackId);
                                try {
                                    NmeaReplay.replay(client.openOutputStream());
                                } catch (IOException e) {
                                    // client gone before its stream was opened
                                } finally {
                                    try {
                                        client.close();
                                    } catch (IOException ignore) {
                                    }
                                }
                            }
                        };
                        replay.setDaemon(true);
                        replay.start();
                    } catch (IOException e) {
                        // the stack shuts down with the JVM
                        return;
                    }
                }
            }
        };
        server.setDaemon(true);
        server.start();
        synchronized (ready) {
            while (ready[0] == null) {
                try {
                    ready.wait();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
        if (ready[0] instanceof Throwable) {
            throw new IOException("Bluetooth GPS device", (Throwable) ready[0]);
        }
    }

    private static void signal(Object[] slot, Object value) {
        synchronized (slot) {
            slot[0] = value;
            slot.notifyAll();
        }
    }
}
