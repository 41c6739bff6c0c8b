package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

/**
 * A screen that takes a route to save waypoints into.
 */
public interface RouteAcceptor {

    public void setRoute(RouteStore route) throws IOException, RecordStoreException;
}
