/*
 * Contract for a GATT-backed beacon service. Its methods cover taking discovered services and
 * characteristic updates, looking up characteristics, preparing writes with a WriteCallback, live
 * temperature and battery requests, typed setting getters, and byte-array forms of those settings.
 * BeaconCharacteristics builds its snapshot from the typed getters.
 */
package com.zalvania.sdk.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Collection;
import java.util.UUID;

public interface BluetoothService {

	 void update(BluetoothGattCharacteristic characteristic) ;
	 void processGattServices(BluetoothGatt gatt);
	 BluetoothGattCharacteristic getBluetoothGattCharacteristic(UUID characteristicUuid);
	 byte[] getValue(UUID characteristicUuid);
	 /**
	  * Takes the characteristic UUID together with a WriteCallback and returns a
	  * BluetoothGattCharacteristic, while onCharacteristicWrite receives the write status.
	  */
	 BluetoothGattCharacteristic beforeCharacteristicWrite(UUID characteristicUuid, WriteCallback callback) ;
	 void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status);
	 boolean isAuthSeedCharacteristic(BluetoothGattCharacteristic characteristic);
	 Collection<BluetoothGattCharacteristic> getAvailableCharacteristics();
	 boolean hasCharacteristic(UUID characteristicUuid);
	 void getTemperatureNow(BluetoothGatt bluetoothGatt);
	 void getBatteryNow(BluetoothGatt bluetoothGatt);
	 public String getName();

	/**
	 * Boxed Integer, so a null return would fail wherever it is unboxed into an int.
	 */
	public Integer getMajor();

	public Integer getMinor();

	public String getUUID();

	public String getVersion();

	public String getMacAddress();

	public Integer getMeasuredPower();

	public Integer getLED();

	public Integer getPMode();

	/**
	 * Raw value that BeaconCharacteristics maps to a ZalvaNiaPower with Util.matchTXValue or
	 * Util.matchTXValueV3, depending on hardware type.
	 */
	public Integer getTXPower();
	
	public int getBattery();
	
	public int getTemperature();
	
	/**
	 * BeaconCharacteristics compares this value against 3 and BRTBeacons.isBrightBeaconBase1 to
	 * choose the TX power table.
	 */
	public int getHardwareType();
	
	public int getFirmwareNum();

	public int getAdvertisingIntervalMillis();
	
	public int getLightIntervalMillis();
	
	public int getBatteryIntervalMillis();
	
	public int getTemperatureIntervalMillis();
	
	/**
	 * Read as an int, where BeaconCharacteristics treats 0 as off and any other value as on.
	 */
	public int getAutoSleepEnable();
	
	/**
	 * Byte-array counterparts of the setting getters.
	 */
	byte[] getUuidAsBytes() ;
	byte[] getTXPowerAsBytes();
	byte[] getMeasuredPowerAsBytes();
	byte[] getAdvertisingIntervalMillisAsBytes();
	byte[] getBatteryIntervalMillisAsBytes();
	byte[] getTemperatureIntervalMillisAsBytes();
	byte[] getLightIntervalMillisAsBytes();
	byte[] getMajorAsBytes();
	byte[] getMinorAsBytes();
	byte[] getVer() ;
	byte getModeByte();
	byte getModeHigh();
	String getUidorUrl() ;
	int getAdvMode();

}
