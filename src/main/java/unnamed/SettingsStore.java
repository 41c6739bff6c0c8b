/*
 * Keeps application settings as strings in a record store, one record per setting id, with
 * defaults supplied by the caller. The constructor checks record 1 against the expected version,
 * wipes the store on a mismatch, and appends defaults for any ids not yet stored. Typed read and
 * write methods convert through strings, and reads can fall back to the defaults array.
 * getConnectionType separately picks a way to reach a position source from the platform's
 * capabilities.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SettingsStore {

    public static final String BAUD_RATES[] = new String[]{
        "300", //$NON-NLS-1$
        "1200", //$NON-NLS-1$
        "2400", //$NON-NLS-1$
        "4800", //$NON-NLS-1$
        "9600", //$NON-NLS-1$
        "19200", //$NON-NLS-1$
        "38400", //$NON-NLS-1$
        "57600", //$NON-NLS-1$
        "115200" //$NON-NLS-1$
    };
    /**
     * Static, so every instance shares the defaults of the most recently constructed one.
     */
    private static String DEFAULT_VALUES[];
    private RecordStore store;

    public SettingsStore(String recordStoreName, String version, String defaultValues[]) {
        DEFAULT_VALUES = defaultValues;

        try {
            try {
                store = RecordStore.openRecordStore(recordStoreName, false);
                // Record 1 holds the version string; if that record is missing, the default at
                // index 1 is compared instead.
                String storedVersion = readString(1, false);
                if (!version.equals(storedVersion)) {
                    // A record store must be closed before it can be deleted, and null marks it
                    // for re-creation below.
                    store.closeRecordStore();
                    store = null;
                    RecordStore.deleteRecordStore(recordStoreName);
                }
            } catch (RecordStoreNotFoundException ignore) {
                // ok
            }

            if (store == null) {
                store = RecordStore.openRecordStore(recordStoreName, true);
            }

            // Add the default values of records that do not exist yet
            int numRecords = store.getNumRecords();
            // Record ids start at 1, so index i of the defaults becomes record i and index 0 is
            // never stored. E.g. 5 defaults and 2 existing records add indexes 3 and 4; a fresh
            // store adds 1 through 4.
            for (int i = numRecords + 1; i < defaultValues.length; i++) {
                byte data[] = defaultValues[i].getBytes();
                store.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public final void close() {
        try {
            store.closeRecordStore();
            store = null;
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public final double readDouble(int id, boolean fromDefault) {

        String valueStr = readString(id, fromDefault);
        double value;
        // These three strings are what String.valueOf produces for NaN and the infinities, so
        // writeDouble's output reads back unchanged.
        if (valueStr.equals("NaN")) { //$NON-NLS-1$
            value = Double.NaN;
        } else if (valueStr.equals("Infinity")) { //$NON-NLS-1$
            value = Double.POSITIVE_INFINITY;
        } else if (valueStr.equals("-Infinity")) { //$NON-NLS-1$
            value = Double.NEGATIVE_INFINITY;
        } else {
            // Any other text that is not a number throws NumberFormatException.
            value = Double.parseDouble(readString(id, fromDefault));
        }

        return value;
    }

    public final int readInt(int id, boolean fromDefault) {
        return Integer.parseInt(readString(id, fromDefault));
    }

    public final long readLong(int id, boolean fromDefault) {
        return Long.parseLong(readString(id, fromDefault));
    }

    public final String readString(int id, boolean fromDefault) {

        String value = DEFAULT_VALUES[id];
        if (!fromDefault) {
            try {
                byte data[] = store.getRecord(id);
                // A stored empty record comes back as null, while a missing record id keeps the
                // default.
                value = data != null ? new String(data) : null;
            } catch (InvalidRecordIDException ignore) {
            } catch (RecordStoreException e) {
                // Other store errors are printed, and the default is returned.
                e.printStackTrace();
            }
        }

        return value;
    }

    public final void writeDouble(int id, double value) {
        writeString(id, String.valueOf(value));
    }

    public final void writeInt(int id, int value) {
        writeString(id, String.valueOf(value));
    }

    public final void writeLong(int id, long value) {
        writeString(id, String.valueOf(value));
    }

    public final void writeString(int id, String value) {

        try {
            // Bytes use the platform default encoding, matching the String constructor in
            // readString.
            byte data[] = value.getBytes();
            // setRecord only replaces an existing record, so the id must already have been
            // created, as the constructor does for the defaults.
            store.setRecord(id, data, 0, data.length);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public static String getConnectionType() {

        String connectionType;

        // Prefers the location API when its version property reports 1.0 and a vendor-specific
        // property is absent. Otherwise it uses Bluetooth serial, then "comm:" followed by the
        // first serial port's name, and finally "none".
        if (PlatformUtil.hasProperty(
                "microedition.location.version", "1.0") //$NON-NLS-1$ //$NON-NLS-2$
                && System.getProperty("com.siemens.mp.mcc") == null) { //$NON-NLS-1$
            connectionType = "loc"; //$NON-NLS-1$
        } else if (PlatformUtil.isBluetoothSupported()) {
            connectionType = "btspp"; //$NON-NLS-1$
        } else {
            Enumeration portEnum = PlatformUtil.getSerialPorts();
            if (portEnum.hasMoreElements()) {
                connectionType = "comm:" + (String) portEnum.nextElement(); //$NON-NLS-1$
            } else {
                connectionType = "none"; //$NON-NLS-1$
            }
        }

        return connectionType;
    }
}
