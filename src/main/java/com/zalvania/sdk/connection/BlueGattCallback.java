/*
 * Forwards GATT connection events for a BRTBlueGattConnection to its gattConnectionCallback and
 * keeps mIsConnected in step. Characteristic events are only logged. After a connection, service
 * discovery starts at once, and its outcome is passed on as a success flag plus the raw status.
 */
package com.zalvania.sdk.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import com.zalvania.sdk.utils.L;

final class BlueGattCallback
  extends BluetoothGattCallback
{
  final BRTBlueGattConnection connection;

  BlueGattCallback(BRTBlueGattConnection connection)
  {
    this.connection = connection;
  }

  public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
  {
    L.i("onCharacteristicChanged:" + characteristic.getUuid());
  }

  public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
  {
    L.i("onConnectionStateChange:" + status + characteristic.getUuid());
  }

  public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
  {
    L.i("onConnectionStateChange:" + status + characteristic.getUuid());
  }

  /**
   * Any state other than connected counts as a disconnect. On connect, the flag is set and the
   * listener told before discovery is requested. On disconnect, the listener is told before the
   * flag is cleared, so mIsConnected still reads true inside onDisConnected.
   */
  public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
  {
    L.i("onConnectionStateChange:" + status);
    if (newState == BluetoothProfile.STATE_CONNECTED)
    {
      this.connection.mIsConnected = true;
      this.connection.gattConnectionCallback.onConnected();
      gatt.discoverServices();
      return;
    }
    this.connection.gattConnectionCallback.onDisConnected(status);
    this.connection.mIsConnected = false;
  }

  public final void onServicesDiscovered(BluetoothGatt gatt, int status)
  {
    L.i("onConnectionStateChange:" + status);
    if (status == BluetoothGatt.GATT_SUCCESS)
    {
      L.i("Services discovered");
      this.connection.gattConnectionCallback.onServicesDiscovered(true, status);
      return;
    }
    L.w("Could not discover services, status: " + status);
    this.connection.gattConnectionCallback.onServicesDiscovered(false, status);
  }
}
