package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

/**
 * A screen that takes a route and draws or fills its waypoints.
 */
public interface WaypointAcceptor {

    public void setRoute(RouteStore route) throws IOException, RecordStoreException;
}
