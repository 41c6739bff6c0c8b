// Stand-in for a phone's JSR-179 location provider backed by its GPS: every fix of the NMEA replay
// (standin.NmeaReplay, one a second) is one location update whose extra information
// "application/X-jsr179-location-nmea" carries that fix's sentences, each ending with CR LF.
package standin;

import java.io.IOException;

import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

public final class ReplayLocationProvider extends LocationProvider {

    public static final String NMEA_MIME_TYPE = "application/X-jsr179-location-nmea";

    private Thread updates;

    public synchronized void setLocationListener(final LocationListener listener, int interval, int timeout,
            int maxAge) {
        if (updates != null) {
            updates.interrupt();
            updates = null;
        }
        if (listener == null) {
            return;
        }
        // Unlike JSR-179, where an interval of 0 asks for no location updates and -1 for the
        // provider's default, any interval below 1 here gives an update on every replayed fix;
        // timeout and maxAge are ignored.
        final int step = interval > 0 ? interval : 1;
        updates = new Thread("gps-location-api") {
            public void run() {
                try {
                    long index = NmeaReplay.currentIndex();
                    while (!isInterrupted()) {
                        StringBuilder nmea = new StringBuilder();
                        for (String sentence : NmeaReplay.sentences(index)) {
                            nmea.append(sentence);
                        }
                        listener.locationUpdated(ReplayLocationProvider.this, new NmeaLocation(nmea.toString()));
                        for (int i = 0; i < step; i++) {
                            index = NmeaReplay.awaitNext(index);
                        }
                    }
                } catch (InterruptedException e) {
                    // listener removed
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        updates.setDaemon(true);
        updates.start();
    }

    static final class NmeaLocation extends Location {
        private final String nmea;

        NmeaLocation(String nmea) {
            this.nmea = nmea;
        }

        public String getExtraInfo(String mimetype) {
            return NMEA_MIME_TYPE.equals(mimetype) ? nmea : null;
        }
    }
}
