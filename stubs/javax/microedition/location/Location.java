// Stand-in for JSR-179 (Location API) javax.microedition.location.Location: only getExtraInfo, which
// the MIDlet calls with "application/X-jsr179-location-nmea". Providers hand out subclasses.
package javax.microedition.location;

public class Location {

    protected Location() {
    }

    /** The extra information of that MIME type, or null when the provider has none. */
    public String getExtraInfo(String mimetype) {
        return null;
    }
}
