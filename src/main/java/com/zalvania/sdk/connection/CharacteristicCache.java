/*
 * Holds the beacon's GATT characteristics by UUID and decodes their cached byte values into
 * settings such as major, minor, power, name and temperature. The map is filled from the
 * discovered services and refreshed by each completed read and write. Getters therefore return the
 * value last read or written, and 0 or null when nothing is cached. Writes pair with it in two
 * steps: registerWriteCallback stores a one-shot callback and returns the characteristic to write,
 * and onWriteComplete removes that callback and reports success or failure.
 */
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
  /**
   * Holds at most one pending callback per UUID. Registering again before completion replaces the
   * earlier callback, which then never fires.
   */
  private final HashMap<UUID, WriteCallback> writeCallbacks = new HashMap<>();
  /**
   * Values may be null, since cacheServices stores whatever getCharacteristic returns, so
   * containsKey can be true while the lookup yields null.
   */
  private final HashMap<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();

  /**
   * Reads up to four bytes as an unsigned big-endian number; bytes past the fourth are ignored,
   * and null or empty gives 0. For example, {0x01, 0x2C} gives 1*256 + 44 = 300. Four bytes with
   * the top bit set come out negative, because the result overflows int.
   */
  public static int bytesToInt(byte[] bytes)
  {
    if ((bytes == null) || (bytes.length == 0))
      return 0;
    if (bytes.length == 1)
      return bytes[0] & 0xFF;
    if (bytes.length == 2)
      return (bytes[1] & 0xFF) + ((bytes[0] & 0xFF) << 8);
    if (bytes.length == 3)
      return (bytes[2] & 0xFF) + ((bytes[1] & 0xFF) << 8) + ((bytes[0] & 0xFF) << 16);
    return (bytes[3] & 0xFF) + ((bytes[2] & 0xFF) << 8) + ((bytes[1] & 0xFF) << 16) + ((bytes[0] & 0xFF) << 24);
  }

  /**
   * Replaces any earlier entry for the same UUID, so the latest read result wins.
   */
  public final void cacheCharacteristic(BluetoothGattCharacteristic characteristic)
  {
    this.characteristics.put(characteristic.getUuid(), characteristic);
  }

  /**
   * Either service may be absent, and then none of its characteristics are added.
   */
  public final void cacheServices(BluetoothGatt gatt)
  {
    BluetoothGattService beaconService = gatt.getService(GattUuids.beaconService);
    BluetoothGattService firmwareService = gatt.getService(GattUuids.firmwareService);
    if (beaconService != null)
    {
      this.characteristics.put(GattUuids.uuidChar, beaconService.getCharacteristic(GattUuids.uuidChar));
      this.characteristics.put(GattUuids.nameChar, beaconService.getCharacteristic(GattUuids.nameChar));
      this.characteristics.put(GattUuids.authKeyChar, beaconService.getCharacteristic(GattUuids.authKeyChar));
      this.characteristics.put(GattUuids.majorChar, beaconService.getCharacteristic(GattUuids.majorChar));
      this.characteristics.put(GattUuids.minorChar, beaconService.getCharacteristic(GattUuids.minorChar));
      this.characteristics.put(GattUuids.measuredPowerChar, beaconService.getCharacteristic(GattUuids.measuredPowerChar));
      this.characteristics.put(GattUuids.intervalChar, beaconService.getCharacteristic(GattUuids.intervalChar));
      this.characteristics.put(GattUuids.ledChar, beaconService.getCharacteristic(GattUuids.ledChar));
      this.characteristics.put(GattUuids.txChar, beaconService.getCharacteristic(GattUuids.txChar));
      this.characteristics.put(GattUuids.patternChar, beaconService.getCharacteristic(GattUuids.patternChar));
      this.characteristics.put(GattUuids.electricityChar, beaconService.getCharacteristic(GattUuids.electricityChar));
      this.characteristics.put(GattUuids.temperatureChar, beaconService.getCharacteristic(GattUuids.temperatureChar));
      this.characteristics.put(GattUuids.versionChar, beaconService.getCharacteristic(GattUuids.versionChar));
      this.characteristics.put(GattUuids.statusChar, beaconService.getCharacteristic(GattUuids.statusChar));
      this.characteristics.put(GattUuids.counterChar, beaconService.getCharacteristic(GattUuids.counterChar));
      this.characteristics.put(GattUuids.enabledChar, beaconService.getCharacteristic(GattUuids.enabledChar));
    }
    if (firmwareService != null)
    {
      this.characteristics.put(GattUuids.firmwareControl, firmwareService.getCharacteristic(GattUuids.firmwareControl));
      this.characteristics.put(GattUuids.firmwareStatus, firmwareService.getCharacteristic(GattUuids.firmwareStatus));
      this.characteristics.put(GattUuids.firmwareInfo, firmwareService.getCharacteristic(GattUuids.firmwareInfo));
      this.characteristics.put(GattUuids.firmwareData, firmwareService.getCharacteristic(GattUuids.firmwareData));
    }
  }

  /**
   * Returns a new list of the non-null cached characteristics, without the authentication key,
   * firmwareControl and firmwareStatus, in HashMap iteration order.
   */
  public final Collection<BluetoothGattCharacteristic> getCharacteristics()
  {
    List<BluetoothGattCharacteristic> readable = new ArrayList<>(this.characteristics.values());
    readable.removeAll(Collections.singleton(null));
    readable.remove(getCharacteristic(GattUuids.authKeyChar));
    readable.remove(getCharacteristic(GattUuids.firmwareControl));
    readable.remove(getCharacteristic(GattUuids.firmwareStatus));
    return readable;
  }

  public final int getCounter()
  {
    return bytesToInt(getValue(GattUuids.counterChar));
  }

  public final int getElectricity()
  {
    // Values of 100 or less are returned as they are. For example, raw 1550 gives floor(350 / 700
    // * 100) = 50, and raw 2000 is cut to 1900 and gives 100.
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

  /**
   * Bytes 1 and 2 of firmwareInfo form a big-endian number, and fewer than three bytes gives 0.
   * For example, {x, 0x01, 0x02} gives 258.
   */
  public final int getFirmwareNum()
  {
    byte[] value = getValue(GattUuids.firmwareInfo);
    if ((value != null) && (value.length > 2))
      return (0xFF & value[2]) + ((0xFF & value[1]) << 8);
    return 0;
  }

  /**
   * Byte 0 is returned signed, so values above 0x7F come out negative. Like getFirmwareNum, it
   * needs at least three bytes.
   */
  public final int getHardwareType()
  {
    byte[] value = getValue(GattUuids.firmwareInfo);
    if ((value != null) && (value.length > 2))
      return value[0];
    return 0;
  }

  public final Integer getIntervalMillis()
  {
    return bytesToInt(getValue(GattUuids.intervalChar));
  }

  public final Integer getLed()
  {
    return bytesToInt(getValue(GattUuids.ledChar));
  }

  public final Integer getMajor()
  {
    return bytesToInt(getValue(GattUuids.majorChar));
  }

  /**
   * Subtracting 256 turns a one-byte reading into a negative value: 0xC5 (197) gives -59. A
   * missing value gives -256.
   */
  public final Integer getMeasuredPower()
  {
    return bytesToInt(getValue(GattUuids.measuredPowerChar)) - 256;
  }

  public final Integer getMinor()
  {
    return bytesToInt(getValue(GattUuids.minorChar));
  }

  /**
   * Decodes with the platform default charset, and trim also strips control characters such as
   * zero padding. Returns null when nothing is cached.
   */
  public final String getName()
  {
    byte[] value = getValue(GattUuids.nameChar);
    String str = null;
    if (value != null)
      str = new String(value);
    if (str != null)
      str = str.trim();
    return str;
  }

  public final Integer getPattern()
  {
    return bytesToInt(getValue(GattUuids.patternChar));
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
    int temperature = (byte) bytesToInt(getValue(GattUuids.temperatureChar));
    if (temperature < -40)
      temperature = -40;
    if (temperature > 100)
      temperature = 100;
    return temperature;
  }

  public final Integer getTxPower()
  {
    return bytesToInt(getValue(GattUuids.txChar));
  }

  /**
   * Each byte becomes two hex digits, lowercased, with no dashes, so 16 bytes give 32 characters.
   * A missing or empty value gives null.
   */
  public final String getUuid()
  {
    byte[] value = getValue(GattUuids.uuidChar);
    String str = null;
    if ((value != null) && (value.length > 0))
    {
      StringBuilder builder = new StringBuilder(value.length);
      int i = value.length;
      for (int j = 0; j < i; j++)
        builder.append(String.format("%02X", value[j]));
      str = builder.toString();
    }
    if (str != null)
      str = str.toLowerCase();
    return str;
  }

  /**
   * Returns null when the UUID is unknown or mapped to null. Otherwise it returns the
   * characteristic's current value, which may itself be null before any read.
   */
  public final byte[] getValue(UUID uuid)
  {
    if (getCharacteristic(uuid) == null)
      return null;
    return getCharacteristic(uuid).getValue();
  }

  public final boolean hasCharacteristic(UUID uuid)
  {
    return this.characteristics.containsKey(uuid);
  }

  /**
   * True only when the value decodes to exactly 1; a missing value decodes to 0 and so gives
   * false.
   */
  public final boolean isEnabled()
  {
    if (bytesToInt(getValue(GattUuids.enabledChar)) == 1)
      return true;
    return false;
  }

  /**
   * The cached entry is replaced even when the write failed or no callback was registered. Status
   * 0 is GATT_SUCCESS, and any other status is passed on as an error with code -4.
   */
  public final void onWriteComplete(BluetoothGattCharacteristic characteristic, int status)
  {
    WriteCallback callback = this.writeCallbacks.remove(characteristic.getUuid());
    this.characteristics.put(characteristic.getUuid(), characteristic);
    if (callback == null)
      return;
    if (status == 0)
    {
      callback.onSuccess();
      return;
    }
    L.w("write characteristic error:" + characteristic.getUuid() + ",status:" + status);
    callback.onError(new BRTThrowable("特征写入失败:" + characteristic.getUuid() + ",status:" + status, -4));
  }

  /**
   * The callback is stored even when the UUID is unknown and null is returned, so a caller that
   * then skips the write leaves it pending.
   */
  public final BluetoothGattCharacteristic registerWriteCallback(UUID uuid, WriteCallback callback)
  {
    this.writeCallbacks.put(uuid, callback);
    if (!this.characteristics.containsKey(uuid))
      return null;
    return this.characteristics.get(uuid);
  }

  public final BluetoothGattCharacteristic getCharacteristic(UUID uuid)
  {
    if (!this.characteristics.containsKey(uuid))
      return null;
    return this.characteristics.get(uuid);
  }
}
