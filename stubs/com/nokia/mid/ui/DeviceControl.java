// Stand-in for the Nokia UI API's DeviceControl: the phone's back light, which an emulator has not.
package com.nokia.mid.ui;

public class DeviceControl {
   public static void setLights(int num, int level) {
   }
}
