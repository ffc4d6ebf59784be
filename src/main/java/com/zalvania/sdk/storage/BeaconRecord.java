/*
 * Plain holder for one stored beacon row, with every value kept as a string. queryAllRecords fills
 * it from the table columns. phoneDevice and sdkPlatform have no accessors here, are never set by
 * the database helper, and appear only in toString.
 */
package com.zalvania.sdk.storage;

public class BeaconRecord {
	/** Phone model */
	String phoneDevice;

	/** mac address */
	String macAddr;

	/** device into the coverage time */
	String startTime;

	/** Device out of coverage time */
	String endTime;

	/** Time spent within scope */
	String useTime;

	/** distance */
	String distances;

	/** Temperature */
	String temperature;

	/** Power */
	String electricity;

	/** hardware type */
	String hardwareType;

	/** SDK platform */
	String sdkPlatform;

	public String getMacAddr() {
		return macAddr;
	}

	public void setMacAddr(String macAddr) {
		this.macAddr = macAddr;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getUseTime() {
		return useTime;
	}

	public void setUseTime(String useTime) {
		this.useTime = useTime;
	}

	public String getDistances() {
		return distances;
	}

	public void setDistances(String distances) {
		this.distances = distances;
	}

	public String getTemperature() {
		return temperature;
	}

	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	public String getElectricity() {
		return electricity;
	}

	public void setElectricity(String electricity) {
		this.electricity = electricity;
	}

	public String getHardwareType() {
		return hardwareType;
	}

	public void setHardwareType(String hardwareType) {
		this.hardwareType = hardwareType;
	}

	@Override
	public String toString() {
		// Prints all ten fields, including the two without accessors, which show as null unless
		// set elsewhere in the package.
		return "Recode [phoneDevice=" + phoneDevice + ", macAddr=" + macAddr + ", startTime=" + startTime
				+ ", endTime=" + endTime + ", useTime=" + useTime + ", distances=" + distances + ", temperature="
				+ temperature + ", electricity=" + electricity + ", hardwareType=" + hardwareType +", sdkPlatform="+sdkPlatform+ "]";
	}
}
