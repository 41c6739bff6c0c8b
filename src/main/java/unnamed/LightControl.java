/*
 * Sets light 0 through Nokia's DeviceControl to the given level.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

public final class LightControl extends DeviceFeature 
{

    public final void setLights(int level) throws IllegalArgumentException
    {
        DeviceControl.setLights(0, level);
    }
}
