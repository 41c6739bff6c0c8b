// Stand-in for JSR-179 (Location API) javax.microedition.location.LocationException: thrown by
// LocationProvider.getInstance when no provider can serve.
package javax.microedition.location;

public class LocationException extends Exception {

    public LocationException(String message) {
        super(message);
    }
}
