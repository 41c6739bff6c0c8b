// Stand-in for JSR-179 (Location API) javax.microedition.location.LocationProvider, which
// MicroEmulator does not serve: only the members the MIDlet calls. getInstance hands out the
// replaying provider of standin.ReplayLocationProvider while microedition.location.version is set.
package javax.microedition.location;

public abstract class LocationProvider {

    protected LocationProvider() {
    }

    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        if (System.getProperty("microedition.location.version") == null) {
            throw new LocationException("no location provider on this device");
        }
        return new standin.ReplayLocationProvider();
    }

    /**
     * Registers the listener (null removes it); interval in seconds, -1 the provider's default. The
     * timeout and maxAge arguments are accepted as the API has them.
     */
    public abstract void setLocationListener(LocationListener listener, int interval, int timeout,
            int maxAge);
}
