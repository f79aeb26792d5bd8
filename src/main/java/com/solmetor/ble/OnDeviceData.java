/*
 * Callbacks that deliver a tag value as text and a battery level as an int.
 */
package com.solmetor.ble;

public interface OnDeviceData
{
  void onTagValue(String tag);

  void onBatteryValue(int batteryLevel);
}
