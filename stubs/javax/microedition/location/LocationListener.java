// Stand-in for JSR-179 (Location API) javax.microedition.location.LocationListener: the callbacks a
// LocationProvider makes.
package javax.microedition.location;

public interface LocationListener {

    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
