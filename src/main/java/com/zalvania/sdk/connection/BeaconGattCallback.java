package com.zalvania.sdk.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.BRTThrowable;
import com.zalvania.sdk.utils.L;

final class BeaconGattCallback
  extends BluetoothGattCallback
{
  final ZalvaNiaConnection connection;

  BeaconGattCallback(ZalvaNiaConnection paramZalvaNiaConnection)
  {
    this.connection = paramZalvaNiaConnection;
  }

  public final void onCharacteristicChanged(BluetoothGatt paramBluetoothGatt, BluetoothGattCharacteristic paramBluetoothGattCharacteristic)
  {
    L.i("onCharacteristicChanged:" + paramBluetoothGattCharacteristic.getUuid());
  }

  public final void onCharacteristicRead(BluetoothGatt paramBluetoothGatt, BluetoothGattCharacteristic paramBluetoothGattCharacteristic, int paramInt)
  {
    L.i("read charcteristic" + paramBluetoothGattCharacteristic.getUuid() + ",status:" + paramInt);
    this.connection.characteristicCache.cacheCharacteristic(paramBluetoothGattCharacteristic);
    this.connection.readNextCharacteristic(paramBluetoothGatt);
  }

  public final void onCharacteristicWrite(BluetoothGatt paramBluetoothGatt, BluetoothGattCharacteristic paramBluetoothGattCharacteristic, int paramInt)
  {
    this.connection.characteristicCache.onWriteComplete(paramBluetoothGattCharacteristic, paramInt);
    if (this.connection.didReadCharacteristics)
      return;
    if (!paramBluetoothGattCharacteristic.getUuid().equals(GattUuids.authKeyChar))
      return;
    if (paramInt == 0)
    {
      long l = System.currentTimeMillis() - this.connection.connectTime;
      L.i("AuthenticationKey success " + l);
      this.connection.readNextCharacteristic(paramBluetoothGatt);
      return;
    }
    long l = System.currentTimeMillis() - this.connection.connectTime;
    L.i("AuthenticationKey failed " + l);
    this.connection.notifyConnectionError(new BRTThrowable("AppKey AuthenticationError,status:" + paramInt, paramInt));
  }

  public final void onConnectionStateChange(BluetoothGatt paramBluetoothGatt, int paramInt1, int paramInt2)
  {
    L.i("onConnectionStateChange:" + paramInt2);
    if (paramInt2 == 2)
    {
      this.connection.connectTime = System.currentTimeMillis();
      this.connection.connected = true;
      L.i("Connected to GATT server, discovering services: " + paramBluetoothGatt.discoverServices());
      return;
    }
    this.connection.connected = false;
    if (!this.connection.didServicesDiscovered)
    {
      L.w("Disconnected from GATT server and didServicesDiscovered is false,status:" + paramInt1);
      this.connection.notifyConnectionError(new BRTThrowable("discoverServices Error,status:" + paramInt1, paramInt1));
      return;
    }
    if (!this.connection.didReadCharacteristics)
    {
      L.w("Disconnected from GATT server and didReadCharacteristics is false,status:" + paramInt1);
      if (19 == paramInt1)
      {
        this.connection.notifyConnectionError(new BRTThrowable("AppKey AuthenticationError,status:" + paramInt1, paramInt1));
        return;
      }
      this.connection.notifyConnectionError(new BRTThrowable("AppKey AuthenticationError,status:19", 19));
      return;
    }
    L.w("Disconnected from GATT server");
    this.connection.handleDisconnected();
  }

  public final void onServicesDiscovered(BluetoothGatt paramBluetoothGatt, int paramInt)
  {
    L.i("onServicesDiscovered:" + paramInt);
    if (paramInt == 0)
    {
      L.i("Services discovered");
      this.connection.didServicesDiscovered = true;
      this.connection.handleServicesDiscovered();
      return;
    }
    L.w("Could not discover services, status: " + paramInt);
    this.connection.didServicesDiscovered = false;
    this.connection.notifyConnectionError(new BRTThrowable("discoverServices Error,status:" + paramInt, paramInt));
  }
}
