/*
 * Reads the device UUID characteristic, turns its first 16 bytes into an uppercase hex string and
 * stores it on the beacon, then reports completion through the callback.
 */
package com.zalvania.sdk.command.v1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuid;
import com.zalvania.sdk.command.BaseCommand;

import java.nio.ByteBuffer;

import org.apache.commons.codec.binary.Hex;

public class ReadDeviceUuid extends BaseCommand {

    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {

        return FirmwareHeaderWriter.findCharacteristic(BrightUuid.BRT_IBSERVICE_SERVICE__UUID, BrightUuid.BRT_CHARACTERISTIC_UUID_UUID);
    }

    @Override
    public void execute() {
        readCharacteristic();
    }

    @Override
    public boolean onReadResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        cancelTimeout();
        ByteBuffer buffer = ByteBuffer.wrap(characteristic.getValue());
        byte[] data = new byte[16];
        // Copies the first 16 bytes; a shorter value throws BufferUnderflowException, and any
        // bytes after the sixteenth are ignored.
        buffer.get(data);
        // Hex.encodeHex yields two lowercase digits per byte, so the result is always 32
        // characters; bytes 0xAB 0x01 start it with "AB01" after toUpperCase.
        String uuid = String.valueOf(Hex.encodeHex(data)).toUpperCase();
        System.out.println("UUID:" + uuid);
        ZalvaNia beacon = getBeacon();
        if (beacon != null) {
            beacon.setUuid(uuid);
        }
        if (callback != null) {
            callback.onComplete(this);
        }
        return true;
    }

    @Override
    public String getDescription() {
        return "获取设备UUID";
    }
}
