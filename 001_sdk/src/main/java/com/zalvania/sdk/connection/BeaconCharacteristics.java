/*
 * Takes a one-time snapshot of a beacon's settings from a GattCharacteristicStore. Each field is
 * copied in the constructor, so later changes to the store do not show up here.
 */
package com.zalvania.sdk.connection;

/**
 * 从 GATT 特征值读取到的 beacon 配置
 */
public class BeaconCharacteristics {
    private Integer major;
    private Integer minor;
    private Integer measured;
    private Integer tx;
    private Integer led;
    private Integer advertisingIntervalMillis;
    /**
     * Raw bytes of the name characteristic, including any trailing NUL padding; null when the
     * beacon lacks that characteristic.
     */
    private byte[] name;
    /**
     * Uppercase hex of the KEY_UUID characteristic's bytes with no dashes, or an empty string when
     * that characteristic is absent or has no value.
     */
    private String uuid;

    public BeaconCharacteristics(GattCharacteristicStore store) {
        this.major = store.getMajor();
        this.minor = store.getMinor();
        this.measured = store.getMeasuredPower() - 256;
        this.tx = store.getTx();
        this.led = store.getLed();
        this.advertisingIntervalMillis = store.getAdvertisingIntervalMillis();
        this.name = store.getNameBytes();
        this.uuid = store.getKeyUuidHex();
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    public Integer getMeasured() {
        return measured;
    }

    public Integer getTX() {
        return tx;
    }

    public Integer getLED() {
        return led;
    }

    public Integer getAdvertisingIntervalMillis() {
        return advertisingIntervalMillis;
    }

    public byte[] getName() {
        return name;
    }

    public String getUUID() {
        return uuid;
    }
}
