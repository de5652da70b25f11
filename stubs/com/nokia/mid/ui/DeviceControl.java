/*
 * Stand-in for Nokia's com.nokia.mid.ui.DeviceControl, which no registry serves.
 * The emulator has no backlight and no vibra motor: both calls do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
  public static void setLights(int light, int level)
  {
  }

  public static void startVibra(int frequency, long duration)
  {
  }
}
