/*
 * Adds scan start, scan stop with one of the two result codes, and crash reports to the per-device
 * callback.
 */
package com.solmetor.ble;

public interface OnBLEScanListener extends OnBLEScanDevice
{
  int SCAN_RESULT_FAILED = 0;
  int SCAN_RESULT_SUCCESS = 1;

  void onStartBLEScanning();

  void onStopBLEScanning(int result);

  void onBluetoothCrash(String message);
}
