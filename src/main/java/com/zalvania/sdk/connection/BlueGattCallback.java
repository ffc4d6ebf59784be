package com.zalvania.sdk.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.utils.L;

final class BlueGattCallback
  extends BluetoothGattCallback
{
  final BRTBlueGattConnection connection;

  BlueGattCallback(BRTBlueGattConnection paramBRTBlueGattConnection)
  {
    this.connection = paramBRTBlueGattConnection;
  }

  public final void onCharacteristicChanged(BluetoothGatt paramBluetoothGatt, BluetoothGattCharacteristic paramBluetoothGattCharacteristic)
  {
    L.i("onCharacteristicChanged:" + paramBluetoothGattCharacteristic.getUuid());
  }

  public final void onCharacteristicRead(BluetoothGatt paramBluetoothGatt, BluetoothGattCharacteristic paramBluetoothGattCharacteristic, int paramInt)
  {
    L.i("onConnectionStateChange:" + paramInt + paramBluetoothGattCharacteristic.getUuid());
  }

  public final void onCharacteristicWrite(BluetoothGatt paramBluetoothGatt, BluetoothGattCharacteristic paramBluetoothGattCharacteristic, int paramInt)
  {
    L.i("onConnectionStateChange:" + paramInt + paramBluetoothGattCharacteristic.getUuid());
  }

  public final void onConnectionStateChange(BluetoothGatt paramBluetoothGatt, int paramInt1, int paramInt2)
  {
    L.i("onConnectionStateChange:" + paramInt1);
    if (2 == paramInt2)
    {
      this.connection.mIsConnected = true;
      this.connection.gattConnectionCallback.onConnected();
      paramBluetoothGatt.discoverServices();
      return;
    }
    this.connection.gattConnectionCallback.onDisConnected(paramInt1);
    this.connection.mIsConnected = false;
  }

  public final void onServicesDiscovered(BluetoothGatt paramBluetoothGatt, int paramInt)
  {
    L.i("onConnectionStateChange:" + paramInt);
    if (paramInt == 0)
    {
      L.i("Services discovered");
      this.connection.gattConnectionCallback.onServicesDiscovered(true, paramInt);
      return;
    }
    L.w("Could not discover services, status: " + paramInt);
    this.connection.gattConnectionCallback.onServicesDiscovered(false, paramInt);
  }
}
