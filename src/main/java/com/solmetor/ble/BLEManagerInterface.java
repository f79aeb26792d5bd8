package com.solmetor.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.UUID;

/**
 * The low-level BLE operations, one implementation per API level (BLEManagerV18). BLEManager
 * drives the reader through it.
 */
public interface BLEManagerInterface
{
  void connect(BluetoothDevice device);

  void disconnect();

  boolean isConnected();

  boolean isEnabled();

  /**
   * BLEManager.getBattery passes null for device and takes the value from onCharacteristicRead.
   */
  void readData(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID);

  void restartBluetooth();

  void startScan();

  void stopScan();

  boolean supportsBLE(Context context);

  /**
   * Unlike writeData, this takes no per-call listener for the result.
   */
  void writeDataNoResponse(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, byte[] data);

  void writeData(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, byte[] data, OnBLEDataListener listener);
}
