package unnamed;

/**
 * Base of the adapters to optional device APIs, loaded by name only where the API is present.
 */
public class DeviceFeature {

    public void setLights(int level) {
    }
}
