/*
 * Turns Android GATT events for a beacon into the setup steps of the shared ZalvaNiaConnection.
 * The steps run in order: connect, discover services, write the authentication key, then read
 * characteristics one after another. The flags didServicesDiscovered and didReadCharacteristics,
 * set here or by the connection, tell a disconnect or a write outcome which setup stage it
 * interrupted. Each read result goes into the connection's characteristic cache before the next
 * read starts, so reads never overlap.
 */
package com.zalvania.sdk.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import com.zalvania.sdk.BRTThrowable;
import com.zalvania.sdk.utils.L;

final class BeaconGattCallback
  extends BluetoothGattCallback
{
  final ZalvaNiaConnection connection;

  BeaconGattCallback(ZalvaNiaConnection connection)
  {
    this.connection = connection;
  }

  public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
  {
    L.i("onCharacteristicChanged:" + characteristic.getUuid());
  }

  /**
   * Each finished read is cached and then triggers the next one, so the chain advances only when
   * the stack reports back. The read status is logged but not checked, so a failed read is cached
   * the same way as a good one.
   */
  public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
  {
    L.i("read charcteristic" + characteristic.getUuid() + ",status:" + status);
    this.connection.characteristicCache.cacheCharacteristic(characteristic);
    this.connection.readNextCharacteristic(gatt);
  }

  /**
   * Every write outcome first goes to the cache so that a registered write callback fires. The
   * later checks act only during setup, before didReadCharacteristics is set, and only for the
   * authentication key write. Success there starts the read chain, and any other status fails the
   * connection; both cases log the time since connect.
   */
  public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
  {
    this.connection.characteristicCache.onWriteComplete(characteristic, status);
    if (this.connection.didReadCharacteristics)
      return;
    if (!characteristic.getUuid().equals(GattUuids.authKeyChar))
      return;
    if (status == BluetoothGatt.GATT_SUCCESS)
    {
      long elapsed = System.currentTimeMillis() - this.connection.connectTime;
      L.i("AuthenticationKey success " + elapsed);
      this.connection.readNextCharacteristic(gatt);
      return;
    }
    long elapsed = System.currentTimeMillis() - this.connection.connectTime;
    L.i("AuthenticationKey failed " + elapsed);
    this.connection.notifyConnectionError(new BRTThrowable("AppKey AuthenticationError,status:" + status, status));
  }

  /**
   * Any state other than connected is handled as a disconnect, and the error reported depends on
   * how far setup got.
   */
  public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
  {
    L.i("onConnectionStateChange:" + newState);
    if (newState == BluetoothProfile.STATE_CONNECTED)
    {
      // connectTime is the base for the elapsed times logged after the authentication write.
      this.connection.connectTime = System.currentTimeMillis();
      this.connection.connected = true;
      L.i("Connected to GATT server, discovering services: " + gatt.discoverServices());
      return;
    }
    this.connection.connected = false;
    if (!this.connection.didServicesDiscovered)
    {
      L.w("Disconnected from GATT server and didServicesDiscovered is false,status:" + status);
      this.connection.notifyConnectionError(new BRTThrowable("discoverServices Error,status:" + status, status));
      return;
    }
    // A drop after discovery but before the reads finish is reported as an authentication error,
    // and the error carries code 19 whichever status arrived.
    if (!this.connection.didReadCharacteristics)
    {
      L.w("Disconnected from GATT server and didReadCharacteristics is false,status:" + status);
      if (19 == status)
      {
        this.connection.notifyConnectionError(new BRTThrowable("AppKey AuthenticationError,status:" + status, status));
        return;
      }
      this.connection.notifyConnectionError(new BRTThrowable("AppKey AuthenticationError,status:19", 19));
      return;
    }
    L.w("Disconnected from GATT server");
    this.connection.handleDisconnected();
  }

  public final void onServicesDiscovered(BluetoothGatt gatt, int status)
  {
    L.i("onServicesDiscovered:" + status);
    // didServicesDiscovered is set before handleServicesDiscovered runs, so a disconnect during
    // the next steps is no longer reported as a discovery error.
    if (status == BluetoothGatt.GATT_SUCCESS)
    {
      L.i("Services discovered");
      this.connection.didServicesDiscovered = true;
      this.connection.handleServicesDiscovered();
      return;
    }
    L.w("Could not discover services, status: " + status);
    this.connection.didServicesDiscovered = false;
    this.connection.notifyConnectionError(new BRTThrowable("discoverServices Error,status:" + status, status));
  }
}
