/*
 * Receives each BLE device found by a scan, with its RSSI and raw scan record.
 */
package com.solmetor.ble;

import android.bluetooth.BluetoothDevice;

public interface OnBLEScanDevice
{
  void onBLEDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord);
}
