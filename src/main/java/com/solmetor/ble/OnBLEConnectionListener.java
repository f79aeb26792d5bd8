/*
 * Callbacks for a BLE link connecting or disconnecting and for its service UUIDs.
 */
package com.solmetor.ble;

import java.util.List;
import java.util.UUID;

public interface OnBLEConnectionListener
{
  void onBLEConnect();

  void onBLEDisconnect();

  void onBLEDeviceServices(List<UUID> uuidList);
}
