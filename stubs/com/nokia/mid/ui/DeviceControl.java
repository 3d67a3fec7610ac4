/*
 * Stand-in for the phone's Nokia UI API class com.nokia.mid.ui.DeviceControl,
 * which no registry serves: prints the vibration the phone would make.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
        System.out.println("vibra " + duration + " ms at " + frequency + "%");
    }
}
