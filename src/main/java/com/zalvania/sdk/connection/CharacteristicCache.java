package com.zalvania.sdk.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.zalvania.sdk.BRTThrowable;
import com.zalvania.sdk.utils.L;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public final class CharacteristicCache
{
  private final HashMap<UUID, WriteCallback> writeCallbacks = new HashMap();
  private final HashMap<UUID, BluetoothGattCharacteristic> characteristics = new HashMap();

  public static int bytesToInt(byte[] paramArrayOfByte)
  {
    if ((paramArrayOfByte == null) || (paramArrayOfByte.length == 0))
      return 0;
    if (paramArrayOfByte.length == 1)
      return paramArrayOfByte[0] & 0xFF;
    if (paramArrayOfByte.length == 2)
      return (paramArrayOfByte[1] & 0xFF) + ((paramArrayOfByte[0] & 0xFF) << 8);
    if (paramArrayOfByte.length == 3)
      return (paramArrayOfByte[2] & 0xFF) + ((paramArrayOfByte[1] & 0xFF) << 8) + ((paramArrayOfByte[0] & 0xFF) << 16);
    return (paramArrayOfByte[3] & 0xFF) + ((paramArrayOfByte[2] & 0xFF) << 8) + ((paramArrayOfByte[1] & 0xFF) << 16) + ((paramArrayOfByte[0] & 0xFF) << 24);
  }

  public final void cacheCharacteristic(BluetoothGattCharacteristic paramBluetoothGattCharacteristic)
  {
    this.characteristics.put(paramBluetoothGattCharacteristic.getUuid(), paramBluetoothGattCharacteristic);
  }

  public final void cacheServices(BluetoothGatt paramBluetoothGatt)
  {
    BluetoothGattService localBluetoothGattService1 = paramBluetoothGatt.getService(GattUuids.beaconService);
    BluetoothGattService localBluetoothGattService2 = paramBluetoothGatt.getService(GattUuids.firmwareService);
    if (localBluetoothGattService1 != null)
    {
      this.characteristics.put(GattUuids.uuidChar, localBluetoothGattService1.getCharacteristic(GattUuids.uuidChar));
      this.characteristics.put(GattUuids.nameChar, localBluetoothGattService1.getCharacteristic(GattUuids.nameChar));
      this.characteristics.put(GattUuids.authKeyChar, localBluetoothGattService1.getCharacteristic(GattUuids.authKeyChar));
      this.characteristics.put(GattUuids.majorChar, localBluetoothGattService1.getCharacteristic(GattUuids.majorChar));
      this.characteristics.put(GattUuids.minorChar, localBluetoothGattService1.getCharacteristic(GattUuids.minorChar));
      this.characteristics.put(GattUuids.measuredPowerChar, localBluetoothGattService1.getCharacteristic(GattUuids.measuredPowerChar));
      this.characteristics.put(GattUuids.intervalChar, localBluetoothGattService1.getCharacteristic(GattUuids.intervalChar));
      this.characteristics.put(GattUuids.ledChar, localBluetoothGattService1.getCharacteristic(GattUuids.ledChar));
      this.characteristics.put(GattUuids.txChar, localBluetoothGattService1.getCharacteristic(GattUuids.txChar));
      this.characteristics.put(GattUuids.patternChar, localBluetoothGattService1.getCharacteristic(GattUuids.patternChar));
      this.characteristics.put(GattUuids.electricityChar, localBluetoothGattService1.getCharacteristic(GattUuids.electricityChar));
      this.characteristics.put(GattUuids.temperatureChar, localBluetoothGattService1.getCharacteristic(GattUuids.temperatureChar));
      this.characteristics.put(GattUuids.versionChar, localBluetoothGattService1.getCharacteristic(GattUuids.versionChar));
      this.characteristics.put(GattUuids.statusChar, localBluetoothGattService1.getCharacteristic(GattUuids.statusChar));
      this.characteristics.put(GattUuids.counterChar, localBluetoothGattService1.getCharacteristic(GattUuids.counterChar));
      this.characteristics.put(GattUuids.enabledChar, localBluetoothGattService1.getCharacteristic(GattUuids.enabledChar));
    }
    if (localBluetoothGattService2 != null)
    {
      this.characteristics.put(GattUuids.firmwareControl, localBluetoothGattService2.getCharacteristic(GattUuids.firmwareControl));
      this.characteristics.put(GattUuids.firmwareStatus, localBluetoothGattService2.getCharacteristic(GattUuids.firmwareStatus));
      this.characteristics.put(GattUuids.firmwareInfo, localBluetoothGattService2.getCharacteristic(GattUuids.firmwareInfo));
      this.characteristics.put(GattUuids.firmwareData, localBluetoothGattService2.getCharacteristic(GattUuids.firmwareData));
    }
  }

  public final Collection<BluetoothGattCharacteristic> getCharacteristics()
  {
    List localList = new ArrayList(this.characteristics.values());
    localList.removeAll(Collections.singleton(null));
    localList.remove(getCharacteristic(GattUuids.authKeyChar));
    localList.remove(getCharacteristic(GattUuids.firmwareControl));
    localList.remove(getCharacteristic(GattUuids.firmwareStatus));
    return localList;
  }

  public final int getCounter()
  {
    return bytesToInt(getValue(GattUuids.counterChar));
  }

  public final int getElectricity()
  {
    double d = bytesToInt(getValue(GattUuids.electricityChar));
    // Values above 100 are raw readings: clamp them to 1200..1900 and scale to a percentage
    if (d > 100.0D)
    {
      if (d < 1200.0D)
        d = 1200.0D;
      if (d > 1900.0D)
        d = 1900.0D;
      d = (int)Math.floor((d - 1200.0D) / 700.0D * 100.0D);
    }
    return (int)d;
  }

  public final int getFirmwareNum()
  {
    byte[] arrayOfByte = getValue(GattUuids.firmwareInfo);
    if ((arrayOfByte != null) && (arrayOfByte.length > 2))
      return (0xFF & arrayOfByte[2]) + ((0xFF & arrayOfByte[1]) << 8);
    return 0;
  }

  public final int getHardwareType()
  {
    byte[] arrayOfByte = getValue(GattUuids.firmwareInfo);
    if ((arrayOfByte != null) && (arrayOfByte.length > 2))
      return arrayOfByte[0];
    return 0;
  }

  public final Integer getIntervalMillis()
  {
    return Integer.valueOf(bytesToInt(getValue(GattUuids.intervalChar)));
  }

  public final Integer getLed()
  {
    return Integer.valueOf(bytesToInt(getValue(GattUuids.ledChar)));
  }

  public final Integer getMajor()
  {
    return Integer.valueOf(bytesToInt(getValue(GattUuids.majorChar)));
  }

  public final Integer getMeasuredPower()
  {
    return Integer.valueOf(bytesToInt(getValue(GattUuids.measuredPowerChar)) - 256);
  }

  public final Integer getMinor()
  {
    return Integer.valueOf(bytesToInt(getValue(GattUuids.minorChar)));
  }

  public final String getName()
  {
    byte[] arrayOfByte = getValue(GattUuids.nameChar);
    String str = null;
    if (arrayOfByte != null)
      str = new String(arrayOfByte);
    if (str != null)
      str = str.trim();
    return str;
  }

  public final Integer getPattern()
  {
    return Integer.valueOf(bytesToInt(getValue(GattUuids.patternChar)));
  }

  public final int getSensorValue()
  {
    return bytesToInt(getValue(GattUuids.versionChar));
  }

  public final int getStatusCode()
  {
    return bytesToInt(getValue(GattUuids.statusChar));
  }

  public final int getTemperature()
  {
    // One signed byte: 0xFB is -5 degrees
    int i = (byte) bytesToInt(getValue(GattUuids.temperatureChar));
    if (i < -40)
      i = -40;
    if (i > 100)
      i = 100;
    return i;
  }

  public final Integer getTxPower()
  {
    return Integer.valueOf(bytesToInt(getValue(GattUuids.txChar)));
  }

  public final String getUuid()
  {
    byte[] arrayOfByte = getValue(GattUuids.uuidChar);
    String str = null;
    if ((arrayOfByte != null) && (arrayOfByte.length > 0))
    {
      StringBuilder localStringBuilder = new StringBuilder(arrayOfByte.length);
      int i = arrayOfByte.length;
      for (int j = 0; j < i; j++)
        localStringBuilder.append(String.format("%02X", new Object[] { Byte.valueOf(arrayOfByte[j]) }));
      str = localStringBuilder.toString();
    }
    if (str != null)
      str = str.toString().toLowerCase();
    return str;
  }

  public final byte[] getValue(UUID paramUUID)
  {
    if (getCharacteristic(paramUUID) == null)
      return null;
    return getCharacteristic(paramUUID).getValue();
  }

  public final boolean hasCharacteristic(UUID paramUUID)
  {
    return this.characteristics.containsKey(paramUUID);
  }

  public final boolean isEnabled()
  {
    if (bytesToInt(getValue(GattUuids.enabledChar)) == 1)
      return true;
    return false;
  }

  public final void onWriteComplete(BluetoothGattCharacteristic paramBluetoothGattCharacteristic, int paramInt)
  {
    WriteCallback localWriteCallback = (WriteCallback)this.writeCallbacks.remove(paramBluetoothGattCharacteristic.getUuid());
    this.characteristics.put(paramBluetoothGattCharacteristic.getUuid(), paramBluetoothGattCharacteristic);
    if (localWriteCallback == null)
      return;
    if (paramInt == 0)
    {
      localWriteCallback.onSuccess();
      return;
    }
    L.w("write characteristic error:" + paramBluetoothGattCharacteristic.getUuid() + ",status:" + paramInt);
    localWriteCallback.onError(new BRTThrowable("特征写入失败:" + paramBluetoothGattCharacteristic.getUuid() + ",status:" + paramInt, -4));
  }

  public final BluetoothGattCharacteristic registerWriteCallback(UUID paramUUID, WriteCallback paramWriteCallback)
  {
    this.writeCallbacks.put(paramUUID, paramWriteCallback);
    if (!this.characteristics.containsKey(paramUUID))
      return null;
    return (BluetoothGattCharacteristic)this.characteristics.get(paramUUID);
  }

  public final BluetoothGattCharacteristic getCharacteristic(UUID paramUUID)
  {
    if (!this.characteristics.containsKey(paramUUID))
      return null;
    return (BluetoothGattCharacteristic)this.characteristics.get(paramUUID);
  }
}
