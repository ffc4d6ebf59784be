/*
 * Reads the temperature characteristic, accepting either a one-byte or a longer value, and stores
 * the signed reading on the beacon before reporting completion.
 */
package com.zalvania.sdk.command.v1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuid;
import com.zalvania.sdk.command.BaseCommand;

import java.nio.ByteBuffer;

public class ReadTemperature extends BaseCommand {

    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {

        return FirmwareHeaderWriter.findCharacteristic(BrightUuid.BRT_IBSERVICE_SERVICE__UUID, BrightUuid.BRT_CHARACTERISTIC_TEMPERATURE_UUID);
    }

    @Override
    public void execute() {
        readCharacteristic();
    }

    @Override
    public boolean onReadResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        cancelTimeout();
        ByteBuffer byteBuffer = ByteBuffer.wrap(characteristic.getValue());
        int temprature;
        // A one-byte value is read as a signed byte; anything longer is read as a signed short
        // from the first two bytes, and later bytes are ignored.
        if (byteBuffer.capacity() == 1) {
            temprature = byteBuffer.get(0);
        } else {
            // ByteBuffer defaults to big-endian, so bytes 0x00 0x1A give 26 and 0xFF 0xF6 give
            // -10.
            temprature = byteBuffer.getShort(0);
        }
        System.out.println("temprature: " + temprature);
        ZalvaNia beacon = getBeacon();
        if (beacon != null) {
            beacon.setTemperature(temprature);
        }
        if (callback != null) {
            callback.onComplete(this);
        }
        return true;
    }

    @Override
    public String getDescription() {
        return "获取电量";
    }
}
