/*
 * Caches the beacon service's characteristics by UUID and keeps one pending WriteCallback per
 * UUID. storeCharacteristics fills the cache from discovered services, and the getters decode
 * cached values into numbers, bytes or hex text. getCharacteristicForWrite pairs a characteristic
 * with the caller's callback, and onWriteResult later removes that callback and reports success or
 * error. onCharacteristicChanged replaces a cached entry, so getters return whatever value was
 * stored last.
 */
package com.zalvania.sdk.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public final class GattCharacteristicStore implements CharacteristicListener {

    /**
     * After storeCharacteristics it holds no null values, so the getters use containsKey to mean
     * the beacon has this characteristic.
     */
    private final HashMap<UUID, BluetoothGattCharacteristic> characteristics;
    /**
     * Holds at most one callback per UUID; a newer registration replaces an older one that has not
     * yet received its result.
     */
    private final HashMap<UUID, WriteCallback> writeCallbacks;

    public GattCharacteristicStore() {
        this.characteristics = new HashMap<>();
        this.writeCallbacks = new HashMap<>();
    }

    /**
     * 存储服务的服务特征值
     * @param gattServices 发现的 GATT 服务列表
     */
    public final void storeCharacteristics(List<BluetoothGattService> gattServices) {
        for (BluetoothGattService service : gattServices) {
            // Other services are ignored; if several match, the later one overwrites the earlier
            // entries.
            if (BeaconUuids.SERVICE_UUID.equals(service.getUuid())) {
                this.characteristics.put(BeaconUuids.KEY_UUID, service.getCharacteristic(BeaconUuids.KEY_UUID));
                this.characteristics.put(BeaconUuids.NAME_UUID, service.getCharacteristic(BeaconUuids.NAME_UUID));
                this.characteristics.put(BeaconUuids.KEY_CHARACTERISTIC_UUID, service.getCharacteristic(BeaconUuids.KEY_CHARACTERISTIC_UUID));
                this.characteristics.put(BeaconUuids.MAJOR_UUID, service.getCharacteristic(BeaconUuids.MAJOR_UUID));
                this.characteristics.put(BeaconUuids.MINOR_UUID, service.getCharacteristic(BeaconUuids.MINOR_UUID));
                this.characteristics.put(BeaconUuids.MEASURED_POWER_UUID, service.getCharacteristic(BeaconUuids.MEASURED_POWER_UUID));
                this.characteristics.put(BeaconUuids.ADVERTISING_INTERVAL_UUID, service.getCharacteristic(BeaconUuids.ADVERTISING_INTERVAL_UUID));
                this.characteristics.put(BeaconUuids.LED_UUID, service.getCharacteristic(BeaconUuids.LED_UUID));
                this.characteristics.put(BeaconUuids.TX_POWER_UUID, service.getCharacteristic(BeaconUuids.TX_POWER_UUID));
                // A characteristic that the service lacks is not kept, so hasCharacteristic is
                // false for it.
                this.characteristics.values().removeAll(Collections.singleton(null));
            }
        }
    }

    /**
     * 校验此设备是否拥有此服务特征值
     * @param uuid 服务特征值UUID
     * @return true拥有 false没有
     */
    public final boolean hasCharacteristic(UUID uuid) {
        return this.characteristics.containsKey(uuid);
    }

    /**
     * 返回keyUuid的值
     * @return 返回值
     */
    public final String getKeyUuidHex() {
        // Each byte becomes two uppercase hex digits, so {0xE2, 0xC5} becomes "E2C5"; an absent or
        // unread characteristic yields an empty string.
        byte[] data = characteristics.containsKey(BeaconUuids.KEY_UUID) ? this.characteristics.get(BeaconUuids.KEY_UUID).getValue() : null;
        StringBuilder stringBuilder = new StringBuilder();
        if(data != null) {
            for (int i = 0; i < data.length; i++) {
                stringBuilder.append(String.format("%02X", data[i]));
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 返回beacon设备的名字
     * @return 名字byte[]
     */
    public final byte[] getNameBytes() {
        return characteristics.containsKey(BeaconUuids.NAME_UUID) ? this.characteristics.get(BeaconUuids.NAME_UUID).getValue() : null;
    }

    /**
     * 返回1米处测量功率
     * @return 功率
     */
    public final Integer getMeasuredPower() {
        if (characteristics.containsKey(BeaconUuids.MEASURED_POWER_UUID)) {
            // One signed byte: 0xC5 is -59
            return (int) (byte) bytesToInt(this.characteristics.get(BeaconUuids.MEASURED_POWER_UUID).getValue());
        }

        // Null means the beacon lacks the characteristic; a present but unread one decodes to 0
        // instead.
        return null;
    }

    /**
     * 返回led的值
     * @return led
     */
    public final Integer getLed() {
        if (characteristics.containsKey(BeaconUuids.LED_UUID)) {
            return bytesToInt(this.characteristics.get(BeaconUuids.LED_UUID).getValue());
        }

        return null;
    }

    /**
     * 返回发射功率
     * @return 发射功率
     */
    public final Integer getTx() {
        if (characteristics.containsKey(BeaconUuids.TX_POWER_UUID)) {
            return bytesToInt(this.characteristics.get(BeaconUuids.TX_POWER_UUID).getValue());
        }

        return null;
    }

    /**
     * 返回广播发射间隔
     * @return 间隔
     */
    public final Integer getAdvertisingIntervalMillis() {
        if (characteristics.containsKey(BeaconUuids.ADVERTISING_INTERVAL_UUID)) {
            // bytesToInt reads the bytes big-endian, so a value {0x00, 0xFA} decodes to 250.
            return bytesToInt(this.characteristics.get(BeaconUuids.ADVERTISING_INTERVAL_UUID).getValue());
        }

        return null;
    }

    /**
     * 返回major的值
     * @return major
     */
    public final Integer getMajor() {
        if (characteristics.containsKey(BeaconUuids.MAJOR_UUID)) {
            return bytesToInt(this.characteristics.get(BeaconUuids.MAJOR_UUID).getValue());
        }

        return null;
    }

    /**
     * 返回minor的值
     * @return minor
     */
    public final Integer getMinor() {
        if (characteristics.containsKey(BeaconUuids.MINOR_UUID)) {
            return bytesToInt(this.characteristics.get(BeaconUuids.MINOR_UUID).getValue());
        }
        return null;
    }

    /**
     * 改变存储服务特征值
     * @param characteristic 改变后的服务特征值
     */
    @Override
    public final void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        // Accepts any UUID, so a change for a characteristic outside the nine stored ones adds a
        // new entry.
        this.characteristics.put(characteristic.getUuid(), characteristic);
    }

    /**
     * 返回全部服务特征值
     * @return characteristics队列
     */
    public final Collection<BluetoothGattCharacteristic> getCharacteristics() {
        // The copy is in HashMap iteration order, so BeaconConnection's read queue has no fixed
        // order, and changing the list leaves the cache untouched.
        List<BluetoothGattCharacteristic> characteristicList = new ArrayList<>(this.characteristics.values());
        // Remove characteristics we don't have
        characteristicList.removeAll(Collections.singleton(null));

        return characteristicList;
    }

    /**
     * 返回具体的服务特征值
     * @param uuid 服务特征值UUID
     * @param callback 写入操作接口
     * @return 具体服务特征值
     */
    public final BluetoothGattCharacteristic getCharacteristicForWrite(UUID uuid, WriteCallback callback) {
        // The callback is stored even when no characteristic exists for the UUID; null is returned
        // in that case.
        this.writeCallbacks.put(uuid, callback);

        return this.characteristics.get(uuid);
    }

    /**
     * Joins the hex of every byte and parses it in base 16: {0x01, 0xF4} gives "01F4", which is
     * 500; null or empty input gives 0.
     */
    private static int bytesToInt(byte[] bytes) {
        int value = 0;
        String hex = bytesToHex(bytes);
        if(hex != null) {
            value = Integer.valueOf(hex, 16);
        }
        return value;
    }

    private static String bytesToHex(byte[] data) {
        // Returns null rather than an empty string, which bytesToInt turns into 0.
        if(data == null || data.length <=0) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder(data.length);
        for (byte byteChar : data) {
            // %02X prints a negative byte as its unsigned pair, so -59 becomes "C5".
            stringBuilder.append(String.format("%02X", byteChar));
        }
        return stringBuilder.toString();
    }

    /**
     * 服务某个特征值写入操作后的回调，返回对应服务特征值的写入状态
     * @param characteristic 服务特征值
     * @param status 写入结果
     */
    public final void onWriteResult(BluetoothGattCharacteristic characteristic, int status) {
        // Removing the callback makes each one fire at most once; a result for a UUID with no
        // registered callback is ignored.
        WriteCallback callback = this.writeCallbacks.remove(characteristic.getUuid());
        
        if (null == callback) {
        	return;
        }

        // Any status other than GATT_SUCCESS is reported as an error.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback.onSuccess();
        } else {
            callback.onError();
        }
    }
    
    /**
     * Returns null when the beacon has no key characteristic; ReadCharacteristicTask checks for
     * that case.
     */
    public final BluetoothGattCharacteristic getKeyCharacteristic() {
    	return this.characteristics.get(BeaconUuids.KEY_CHARACTERISTIC_UUID); 
    }
}
