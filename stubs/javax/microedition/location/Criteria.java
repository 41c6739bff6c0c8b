// Stand-in for JSR-179 (Location API) javax.microedition.location.Criteria: the MIDlet passes null
// (no requirements) to LocationProvider.getInstance; the type is all that is needed.
package javax.microedition.location;

public class Criteria {

    public Criteria() {
    }
}
