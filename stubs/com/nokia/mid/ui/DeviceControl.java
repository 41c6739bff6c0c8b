// Stand-in for the Nokia vendor API com.nokia.mid.ui.DeviceControl (a device's lights): it writes
// each change to standard output as "backlight N".
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int light, int level) {
        System.out.println("backlight " + level);
    }
}
