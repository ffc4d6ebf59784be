/*
 * Reads the device name characteristic and caches it on the beacon. execute only issues the read.
 * onReadResult decodes the returned bytes, stores the matched name on the beacon when one is
 * present, and then reports completion to the callback.
 */
package com.zalvania.sdk.command.v1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuid;
import com.zalvania.sdk.command.BaseCommand;
import com.zalvania.sdk.utils.Util;

/**
 * 获取设备名字
 */
public class ReadDeviceName extends BaseCommand {
    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        return bleGatt.getCharacteristic(BrightUuid.BRT_IBSERVICE_SERVICE__UUID, BrightUuid.BRT_CHARACTERISTIC_NAME_UUID);
    }

    @Override
    public void execute() {
        readCharacteristic();
    }

    @Override
    public boolean onReadResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        cancelTimeout();
        // Decodes exactly the first 16 bytes with the platform charset, so the value must hold at
        // least 16 bytes; trim drops padding, e.g. "Beacon01" followed by eight zero bytes becomes
        // "Beacon01".
        String name = new String(characteristic.getValue(), 0, 16).trim();
        System.out.println("获取名字:" + name);
        {
            ZalvaNia beacon = getBeacon();
            if (beacon != null) {
                beacon.setName(Util.MatchCode(name));
            }
        }
        if (callback != null) {
            callback.onComplete(this);
        }
        return true;
    }

    @Override
    public String getDescription() {
        return "获取设备名称";
    }
}
