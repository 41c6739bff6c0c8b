package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationProvider;

/**
 * Location API (JSR-179) source. Each connection attempt registers a listener on the default
 * provider; the NMEA sentences each location update carries as extra information are appended to
 * the attempt's inputStream, which NmeaReader.run consumes as from any other source. The listener
 * is removed when the attempt ends.
 */
public final class LocationReader extends NmeaReader implements
        javax.microedition.location.LocationListener {

    private static final String NMEA_MIME_TYPE = "application/X-jsr179-location-nmea";

    private LocationProvider provider;
    private NmeaInput input;

    public final void startWatchdog() throws IOException {
        try {
            provider = LocationProvider.getInstance(null);
            if (provider == null) {
                throw new LocationException(Messages.get("TEXT_NO_LOCATION_PROVIDER"));
            }
            input = new NmeaInput();
            inputStream = input;
            // -1: the provider's default interval, timeout and maximum age
            provider.setLocationListener(this, -1, -1, -1);
            receiving = true;
        } catch (LocationException e) {
            callback.showError(e.getMessage());
        }
        super.startWatchdog();
    }

    public final void closeStreams() {
        if (provider != null) {
            provider.setLocationListener(null, -1, -1, -1);
            provider = null;
        }
        input = null;
        super.closeStreams();
    }

    /**
     * Updates without NMEA data carry nothing this reader uses. The last sentence gets a line end
     * if the provider leaves it off, so that run sees it complete.
     */
    public final void locationUpdated(LocationProvider locationProvider, Location location) {
        NmeaInput target = input;
        String nmea = location.getExtraInfo(NMEA_MIME_TYPE);
        if (target == null || nmea == null || nmea.length() == 0) {
            return;
        }
        if (nmea.charAt(nmea.length() - 1) != '\n') {
            nmea += "\n";
        }
        target.append(nmea.getBytes());
    }

    public final void providerStateChanged(LocationProvider locationProvider, int newState) {
    }

    /**
     * Bytes handed over by the listener until run reads them. A full buffer drops the update, as a
     * serial line drops what the reader does not take in time.
     */
    private static final class NmeaInput extends InputStream {
        private final byte[] buffer = new byte[4096];
        private int count;
        private boolean closed;

        final synchronized void append(byte[] data) {
            if (closed || count + data.length > buffer.length) {
                return;
            }
            System.arraycopy(data, 0, buffer, count, data.length);
            count += data.length;
            notify();
        }

        public final synchronized int available() {
            return count;
        }

        public final int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) == 1 ? b[0] & 0xFF : -1;
        }

        public final synchronized int read(byte[] b, int off, int len) throws IOException {
            while (count == 0 && !closed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new IOException(e.toString());
                }
            }
            if (count == 0) {
                return -1;
            }
            int n = len < count ? len : count;
            System.arraycopy(buffer, 0, b, off, n);
            System.arraycopy(buffer, n, buffer, 0, count - n);
            count -= n;
            return n;
        }

        public final synchronized void close() {
            closed = true;
            notify();
        }
    }
}
