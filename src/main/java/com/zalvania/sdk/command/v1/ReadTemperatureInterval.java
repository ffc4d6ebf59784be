/*
 * Reads the temperature interval characteristic as a 32-bit integer and passes it unchanged to the
 * beacon's temperature-interval setter, then reports completion.
 */
package com.zalvania.sdk.command.v1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuid;
import com.zalvania.sdk.command.BaseCommand;

import java.nio.ByteBuffer;

public class ReadTemperatureInterval extends BaseCommand {

    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {

        return FirmwareHeaderWriter.findCharacteristic(BrightUuid.BRT_IBSERVICE_SERVICE__UUID, BrightUuid.BRT_CHARACTERISTIC_TEMPERATUREINTERVAL_UUID);
    }

    @Override
    public void execute() {
        readCharacteristic();
    }

    @Override
    public boolean onReadResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        cancelTimeout();
        ByteBuffer byteBuffer = ByteBuffer.wrap(characteristic.getValue());
        // getInt reads the first four bytes big-endian, so 00 00 03 E8 gives 1000; a value shorter
        // than four bytes throws IndexOutOfBoundsException, and extra bytes are ignored.
        int temp_interval = byteBuffer.getInt(0);
        System.out.println("[温度间隔]temp_interval:" + temp_interval);
        ZalvaNia beacon = getBeacon();
        // Skipped when no beacon is attached, though the callback still hears onComplete.
        if (beacon != null) {
            beacon.setTemperatureIntervalMillis(temp_interval);
        }
        if (callback != null) {
            callback.onComplete(this);
        }
        return true;
    }

    @Override
    public String getDescription() {
        return "获取温度间隔";
    }
}
