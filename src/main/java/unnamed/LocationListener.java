package unnamed;

/**
 * A screen that follows the GPS values.
 */
public interface LocationListener {

    public void notifyUpdate();
}
