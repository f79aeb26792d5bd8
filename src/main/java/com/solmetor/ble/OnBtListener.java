package com.solmetor.ble;

/**
 * Notified when the adapter reaches STATE_ON or STATE_OFF.
 */
public interface OnBtListener
{
  /**
   * Callback interface used to notify the activity (or service) that Bluetooth has been enabled
   */
  void onBtEnabled();

  /**
   * Callback interface used to notify the activity (or service) that Bluetooth has been disabled
   */
  void onBtDisabled();
}
