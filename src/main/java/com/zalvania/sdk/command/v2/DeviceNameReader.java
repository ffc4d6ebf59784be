/*
 * Reads the device name from the name characteristic, decodes and trims it, and stores it on the
 * cached beacon info before completing the command.
 */
package com.zalvania.sdk.command.v2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuidV2;
import com.zalvania.sdk.command.BaseCommand;
import com.zalvania.sdk.utils.Util;

public class DeviceNameReader extends BaseCommand{
    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        return bleGatt.getCharacteristic(BrightUuidV2.BRT_IBSERVICE_SERVICE__UUID, BrightUuidV2.BRT_CHARACTERISTIC_NAME_UUID);
    }

    @Override
    public void perform() {
        read();
    }

    @Override
    public boolean onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int state) {
        stopTimeout();
        //解析设备名称
        byte[] name_array = characteristic.getValue();
        // Only the first 16 bytes are decoded, using the platform default charset. String.trim
        // removes every character at or below space, so 'Beacon' followed by ten zero bytes
        // becomes 'Beacon'.
        String name_ = new String(name_array, 0, 16);
        name_ = name_.trim();
        System.out.println("获取名字:" + name_);
        ZalvaNia info = getBeacon();
        if (info != null) {
            info.setName(Util.MatchCode(name_));
        }
        if (callback != null) callback.onComplete(this);
        return true;
    }

    @Override
    public String getDescription() {
        return "获取设备名称";
    }
}
