package unnamed;

/**
 * What a GPS reader reports to the application.
 */
public interface AppListener {

    public void notifyUpdate();

    public void showError(String message);

    public void setConnectionURL(String connectionURL);
}
