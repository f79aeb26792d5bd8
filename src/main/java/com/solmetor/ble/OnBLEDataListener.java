/*
 * Callbacks reporting notification enabling, characteristic writes and reads by UUID, and a
 * missing service or characteristic.
 */
package com.solmetor.ble;

import android.bluetooth.BluetoothGatt;

import java.util.UUID;

public interface OnBLEDataListener
{
  void onEnableNotification(BluetoothGatt gatt, int status);

  void onCharacteristicWritten(UUID characteristicUuid, int status);

  void onCharacteristicRead(UUID characteristicUuid, byte[] data);

  void onServiceNotFound(UUID serviceUuid);

  void onCharacteristicNotFound(UUID serviceUuid, UUID characteristicUuid);
}
