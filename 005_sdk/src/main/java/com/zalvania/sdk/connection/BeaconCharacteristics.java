/*
 * Snapshot of a beacon's settings, copied once from a BluetoothService into fields inherited from
 * ZalvaNia and into its own fields. The raw TX power is mapped to a ZalvaNiaPower through one of
 * two Util tables, chosen by hardware type. The auto-sleep flag is turned from an int into a
 * boolean. After construction, only firmwareNum and uidorUrl can change.
 */
package com.zalvania.sdk.connection;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.ZalvaNiaPower;
import com.zalvania.sdk.utils.BRTBeacons;
import com.zalvania.sdk.utils.Util;

import java.io.Serializable;

/**
 * 一个基本的描述Beacon 特征的类
 * 
 */
public class BeaconCharacteristics extends ZalvaNia implements Serializable{

	/**
	 * Fixed version id, so serialized snapshots stay readable while the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = -4831842121031875786L;
	private int devolMode;
	private int adIntervalMillis;
	private int lightIntervalMillis;
	private int temperatureIntervalMillis;
	private int batteryIntervalMillis;
	private ZalvaNiaPower txPower;
	private String version;
	private boolean autoSleepEnable;
	private int hardwareType;
	private int firmwareNum;//硬件号码
	private String uidorUrl;
	private int advMode;
	
	
	/**
	 * Each service getter is called once here, and later changes on the service are not reflected
	 * in this object.
	 */
	public BeaconCharacteristics(BluetoothService brightService) 
	{
		this.name = brightService.getName();
		this.major = brightService.getMajor();
		this.minor = brightService.getMinor();
		this.macAddress =brightService.getMacAddress();
		this.measuredPower = brightService.getMeasuredPower();
		this.led= brightService.getLED();
		this.light = brightService.getLED();
		this.uuid = brightService.getUUID();
		this.battery=brightService.getBattery();
		this.temperature = brightService.getTemperature();
		this.version = brightService.getVersion();
		this.devolMode = brightService.getPMode();
		// Hardware type 3 or above uses matchTXValueV3 unless BRTBeacons.isBrightBeaconBase1
		// accepts that type. For example, type 2 uses matchTXValue, and type 3 that
		// isBrightBeaconBase1 rejects uses matchTXValueV3.
		if(brightService.getHardwareType()>=3&&!BRTBeacons.isBrightBeaconBase1(brightService.getHardwareType()))
		{
			this.txPower = Util.matchTXValueV3(brightService.getTXPower());
		}else
		{
			this.txPower = Util.matchTXValue(brightService.getTXPower());
		}
		this.hardwareType = brightService.getHardwareType();
		this.firmwareNum = brightService.getFirmwareNum();
		this.adIntervalMillis = brightService.getAdvertisingIntervalMillis();
		this.lightIntervalMillis = brightService.getLightIntervalMillis();
		this.batteryIntervalMillis = brightService.getBatteryIntervalMillis();
		this.temperatureIntervalMillis = brightService.getTemperatureIntervalMillis();
		// 0 means disabled, and any other value, such as 1 or 2, means enabled.
		this.autoSleepEnable = brightService.getAutoSleepEnable()==0?false:true;
		this.uidorUrl = brightService.getUidorUrl();
		this.advMode=brightService.getAdvMode();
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


	public int getAdvertisingIntervalMillis() {
		return adIntervalMillis;
	}

	public int getTemperatureIntervalMillis() {
		return temperatureIntervalMillis;
	}

	public int getLightIntervalMillis() {
		return lightIntervalMillis;
	}

	public int getBatteryIntervalMillis() {
		return batteryIntervalMillis;
	}

	public ZalvaNiaPower getTxPower() {
		return txPower;
	}

	public int getDevolMode() {
		return devolMode;
	}

	public String getVersion() {
		return version;
	}

	public boolean isAutoSleepEnable() {
		return autoSleepEnable;
	}

	public String getUidorUrl() {
		return uidorUrl;
	}

	/**
	 * Overrides the value copied from the service in the constructor.
	 */
	public void setUidOrUrl(String uidOrUrl) {
		this.uidorUrl = uidOrUrl;
	}

	public int getAdvMode() {
		return advMode;
	}

	@Override
	public String toString() {
		return "BeaconCharacteristics [devolMode=" + devolMode
				+ ", adIntervalMillis=" + adIntervalMillis
				+ ", lightIntervalMillis=" + lightIntervalMillis
				+ ", temperatureIntervalMillis=" + temperatureIntervalMillis
				+ ", batteryIntervalMillis=" + batteryIntervalMillis
				+ ", txPower=" + txPower + "]";
	}
	
}
