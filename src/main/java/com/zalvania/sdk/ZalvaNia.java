/*
 * Holds one scanned beacon's identity and readings and carries them across processes as a
 * Parcelable. The Parcel constructor reads fields in exactly the order writeToParcel writes them.
 * Equality and hashing use only the MAC address, so sets and maps keep one entry per device even
 * as its RSSI and other readings change.
 */
package com.zalvania.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalvania.sdk.base.ToStringHelperFactory;

/**
 * A beacon seen in a scan. Two beacons are the same when their MAC addresses are.
 */
public class ZalvaNia implements Parcelable {

	/**
	 * Android looks this field up by name to rebuild beacons from a Parcel.
	 */
	public static final Creator<ZalvaNia> CREATOR = new BeaconCreator();

	protected String name;
	protected String uuid;
	protected int major;
	protected int minor;
	protected int measuredPower;
	protected int led;
	protected int light;
	protected int battery;
	protected int temperature;
	private String macAddress;
	private int rssi;
	private int humidity;
	/**
	 * Kept as an int but parcelled as one byte, so only values from -128 to 127 come back
	 * unchanged after a round trip.
	 */
	private int hardwareType;
	private int firmwareNum;
	private boolean brightBeacon;

	protected ZalvaNia() {
	}

	public ZalvaNia(String uuid, String name, String macAddress, int major, int minor, int measuredPower,
			int rssi, int battery, int temperature, int humidity, byte hardwareType, int firmwareNum,
			boolean brightBeacon) {
		this.uuid = uuid;
		this.name = name;
		this.macAddress = macAddress;
		this.major = major;
		this.minor = minor;
		this.measuredPower = measuredPower;
		this.rssi = rssi;
		this.battery = battery;
		this.temperature = temperature;
		this.humidity = humidity;
		this.hardwareType = hardwareType;
		this.firmwareNum = firmwareNum;
		this.brightBeacon = brightBeacon;
	}

	/**
	 * Argument order mirrors writeToParcel: uuid, name, MAC, seven ints (major through humidity),
	 * the hardware-type byte, the firmware number, and brightBeacon read as true only for 1. led
	 * and light are not parcelled and come back as 0.
	 */
	ZalvaNia(Parcel parcel) {
		this(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt(), parcel.readInt(),
				parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(),
				parcel.readByte(), parcel.readInt(), parcel.readInt() == 1);
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(uuid);
		parcel.writeString(name);
		parcel.writeString(macAddress);
		parcel.writeInt(major);
		parcel.writeInt(minor);
		parcel.writeInt(measuredPower);
		parcel.writeInt(rssi);
		parcel.writeInt(battery);
		parcel.writeInt(temperature);
		parcel.writeInt(humidity);
		parcel.writeByte((byte) hardwareType);
		parcel.writeInt(firmwareNum);
		parcel.writeInt(brightBeacon ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getName() {
		return name;
	}

	public String getUuid() {
		return uuid;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getMeasuredPower() {
		return measuredPower;
	}

	public int getRssi() {
		return rssi;
	}

	/**
	 * RSSI takes no part in equals or hashCode, so updating it leaves a beacon in its place in a
	 * hash-based collection.
	 */
	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public int getBattery() {
		return battery;
	}

	public int getTemperature() {
		return temperature;
	}

	public int getHardwareType() {
		return hardwareType;
	}

	public int getFirmwareNum() {
		return firmwareNum;
	}

	public void setFirmwareNum(int firmwareNum) {
		this.firmwareNum = firmwareNum;
	}

	public boolean isBrightBeacon() {
		return brightBeacon;
	}

	public void setBrightBeacon(boolean brightBeacon) {
		this.brightBeacon = brightBeacon;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		ZalvaNia other = (ZalvaNia) o;
		// Two beacons whose MAC addresses are both null are equal, and the getClass test keeps a
		// subclass instance from ever equalling a plain ZalvaNia.
		return macAddress != null ? macAddress.equals(other.macAddress) : other.macAddress == null;
	}

	@Override
	public int hashCode() {
		return macAddress != null ? macAddress.hashCode() : 0;
	}

	@Override
	public String toString() {
		return ToStringHelperFactory.toStringHelper(this).add("macAddress", macAddress).add("uuid", uuid)
				.add("major", major).add("minor", minor).add("rssi", rssi).toString();
	}
}
