/*
 * Mutable bag of beacon settings with public fields and plain accessors. Each int setting starts
 * at DEFAULTVALUE (-10000) and each string or power setting starts at null, except devolMode and
 * advMode, which start at 0. Setters store values as given, with no range checks, and because the
 * fields are public, callers can also bypass the accessors. autoSleepEnable stays an int here,
 * unlike the boolean in BeaconCharacteristics, so DEFAULTVALUE can still sit in it.
 */
package com.zalvania.sdk;

public class ZalvaNiaConfig 
{
	/**
	 * Starting value for int settings that have not been given. A caller can compare against it to
	 * tell an untouched field from a set one.
	 */
	public static final int DEFAULTVALUE = -10000;
	public String name  = null;	
	public String  uuid = null;
	public int major = DEFAULTVALUE;
	public int minor = DEFAULTVALUE;
	public int measuredPower = DEFAULTVALUE;
	public int adIntervalMillis = DEFAULTVALUE;	
	/**
	 * Starts at 0 rather than DEFAULTVALUE, so an untouched devolMode looks the same as an
	 * explicit 0. The same holds for advMode.
	 */
	public int devolMode = 0;
	public ZalvaNiaPower txPower = null;
	public int lightIntervalMillis = DEFAULTVALUE;	
	public int batteryIntervalMillis = DEFAULTVALUE;
	public int temperatureIntervalMillis = DEFAULTVALUE;
	public String appKey = null;
	/**
	 * Kept as an int, while BeaconCharacteristics reads 0 as off and any other value as on.
	 */
	public int autoSleepEnable  = DEFAULTVALUE;
	public int led = DEFAULTVALUE;
	public String uidOrurl = null;
	public int advMode = 0;
	
	public String getName() 
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getUuid() 
	{
		return uuid;
	}
	public void setUuid(String uuid) 
	{
		this.uuid = uuid;
	}
	public void setdevolMode(int devolMode) 
	{
		this.devolMode = devolMode;
	}
	public int getdevolMode() 
	{
		return devolMode;
	}
	public int getMajor() 
	{
		return major;
	}
	public void setMajor(int major) 
	{
		this.major = major;
	}
	public int getMinor() 
	{
		return minor;
	}
	public void setMinor(int minor) 
	{
		this.minor = minor;
	}
	public int getMeasuredPower() 
	{
		return measuredPower;
	}
	public void setMeasuredPower(int measuredPower) 
	{
		this.measuredPower = measuredPower;
	}
	public int getAdIntervalMillis() 
	{
		return adIntervalMillis;
	}
	public void setAdIntervalMillis(int intervalMillis) 
	{
		this.adIntervalMillis = intervalMillis;
	}
	public ZalvaNiaPower getTxPower() 
	{
		return txPower;
	}
	public void setTxPower(ZalvaNiaPower tx) 
	{
		this.txPower = tx;
	}
	public int getLightIntervalMillis() 
	{
		return lightIntervalMillis;
	}
	public void setLightIntervalMillis(int lightIntervalMillis) 
	{
		this.lightIntervalMillis = lightIntervalMillis;
	}
	public int getBatteryIntervalMillis() 
	{
		return batteryIntervalMillis;
	}
	public void setBatteryIntervalMillis(int batteryIntervalMillis) 
	{
		this.batteryIntervalMillis = batteryIntervalMillis;
	}
	public int getTemperatureIntervalMillis() 
	{
		return temperatureIntervalMillis;
	}
	public void setTemperatureIntervalMillis(int temperatureIntervalMillis) 
	{
		this.temperatureIntervalMillis = temperatureIntervalMillis;
	}
	/**
	 * Returns the raw int, which may still be DEFAULTVALUE, not a boolean.
	 */
	public int isAutoSleepEnable() 
	{
		return autoSleepEnable;
	}
	public void setAutoSleepEnable(int autoSleepEnable) 
	{
		this.autoSleepEnable = autoSleepEnable;
	}
	public int getLed() 
	{
		return led;
	}
	public void setLed(int led) 
	{
		this.led = led;
	}
	public String getAppKey() 
	{
		return appKey;
	}
	public void setAppKey(String appKey) 
	{
		this.appKey = appKey;
	}
	public String getUidOrurl() 
	{
		return uidOrurl;
	}
	public void setUidOrurl(String uidOrurl) 
	{
		this.uidOrurl = uidOrurl;
	}
	public void setAdvMode(int advMode) 
	{
		this.advMode = advMode;
	}
	public int getAdvMode() 
	{
		return advMode;
	}
}
