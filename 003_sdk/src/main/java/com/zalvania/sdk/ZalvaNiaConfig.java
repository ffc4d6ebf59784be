/*
 * Holds the settings of one beacon as a mutable set of public fields with matching getters and
 * setters, so either access path reads and writes the same value. Int settings start at
 * DEFAULTVALUE and strings at null, which lets a reader tell a setting that was never assigned
 * from one set explicitly.
 */
package com.zalvania.sdk;

public class ZalvaNiaConfig {
    public String name = null;
    public String uuid = null;
    public int major = DEFAULTVALUE;
    public int minor = DEFAULTVALUE;
    public int measuredPower = DEFAULTVALUE;
    public int adIntervalMillis = DEFAULTVALUE;
    public int devolMode=DEFAULTVALUE;
    /**
     * The unset marker here is ZalvaNiaPowerLevel_Default, not DEFAULTVALUE.
     */
    public ZalvaNiaPower txPower = ZalvaNiaPower.ZalvaNiaPowerLevel_Default;
    public int lightIntervalMillis = DEFAULTVALUE;
    public int batteryIntervalMillis = DEFAULTVALUE;
    public int temperatureIntervalMillis = DEFAULTVALUE;
    public String appKey = null;
    public int autoSleepEnable = DEFAULTVALUE;
    public String url = null;
    public int advMode = DEFAULTVALUE;

    public byte getModeByteLow() {
        return modeByteLow;
    }

    public void setModeByteLow(byte modeByteLow) {
        this.modeByteLow = modeByteLow;
    }

    public byte getModeByteHiegh() {
        return modeByteHiegh;
    }

    public void setModeByteHiegh(byte modeByteHiegh) {
        this.modeByteHiegh = modeByteHiegh;
    }

    /**
     * These two raw bytes start at 0 and have no unset marker, unlike the int settings, so a
     * stored 0 cannot be told apart from a value never set.
     */
    public byte modeByteLow;
    public byte modeByteHiegh;

    /**
     * This is the unset marker shared by every int setting here, but not by the mode bytes. A real
     * value of -10000 would read as unset, so check against this constant rather than against
     * zero.
     */
    public static final int DEFAULTVALUE = -10000;

    public String getName() {
        return name;
    }

    public void setName(String name) {this.name = name;}

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {this.uuid = uuid;}

    public void setdevolMode(int devolMode){this.devolMode=devolMode;};

    public int getdevolMode(){return devolMode;}

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {this.major = major;}

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {this.minor = minor;}

    public int getMeasuredPower() {
        return measuredPower;
    }

    public void setMeasuredPower(int measuredPower) {this.measuredPower = measuredPower;}

    public int getAdIntervalMillis() {
        return adIntervalMillis;
    }

    /**
     * The value is stored unchecked: this class does no range check or unit conversion, so a zero
     * or negative interval is kept as given.
     */
    public void setAdIntervalMillis(int intervalMillis) {this.adIntervalMillis = intervalMillis;}

    public ZalvaNiaPower getTxPower() {
        return txPower;
    }

    public void setTxPower(ZalvaNiaPower tx) {this.txPower = tx;}

    public int getLightIntervalMillis() {
        return lightIntervalMillis;
    }

    public void setLightIntervalMillis(int lightIntervalMillis) {this.lightIntervalMillis = lightIntervalMillis;}

    public int getBatteryIntervalMillis() {
        return batteryIntervalMillis;
    }

    public void setBatteryIntervalMillis(int batteryIntervalMillis) {this.batteryIntervalMillis = batteryIntervalMillis;}

    public int getTemperatureIntervalMillis() {
        return temperatureIntervalMillis;
    }

    public void setTemperatureIntervalMillis(int temperatureIntervalMillis) {this.temperatureIntervalMillis = temperatureIntervalMillis;}

    /**
     * Returns the raw int, not a boolean: DEFAULTVALUE when never set, otherwise whatever was
     * passed to setAutoSleepEnable.
     */
    public int isAutoSleepEnable() {
        return autoSleepEnable;
    }

    public void setAutoSleepEnable(int autoSleepEnable) {this.autoSleepEnable = autoSleepEnable;}

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAdvMode(int advMode) {
        this.advMode = advMode;
    }

    public int getAdvMode() {
        return advMode;
    }
}
