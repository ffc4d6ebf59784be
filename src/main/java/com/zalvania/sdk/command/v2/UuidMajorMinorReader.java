/*
 * Reads a 20-byte characteristic holding a 16-byte UUID followed by big-endian major and minor
 * values, and stores all three on the cached beacon info.
 */
package com.zalvania.sdk.command.v2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuidV2;
import com.zalvania.sdk.command.BaseCommand;

import java.nio.ByteBuffer;

import org.apache.commons.codec.binary.Hex;

public class UuidMajorMinorReader extends BaseCommand {
    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        return bleGatt.getCharacteristic(BrightUuidV2.BRT_IBSERVICE_SERVICE__UUID, BrightUuidV2.BRT_CHARACTERISTIC_UUID_UUID);
    }

    @Override
    public void perform() {
        read();
    }

    @Override
    public boolean onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int state) {
        stopTimeout();
        ByteBuffer buffer = ByteBuffer.wrap(characteristic.getValue());
        //解析uuid
        byte[] uuid_bytes = new byte[16];
        // The relative get consumes bytes 0-15. Major and minor are then read at absolute offsets
        // 16 and 18, so at least 20 bytes must be present.
        buffer.get(uuid_bytes);
        // The UUID becomes 32 upper-case hex digits with no dashes.
        String uuid = String.valueOf(Hex.encodeHex(uuid_bytes)).toUpperCase();
        // Masking gives 0..65535, so bytes 0xFF 0xFE give a major of 65534 instead of -2.
        int major = buffer.getShort(16) & 0xffff;
        int minor = buffer.getShort(18) & 0xffff;
        System.out.println("UUID:" + uuid);
        System.out.println("Major:" + major);
        System.out.println("Minor:" + minor);
        ZalvaNia info = getBeacon();
        if (info != null) {
            info.setUuid(uuid);
            info.setMajor(major);
            info.setMinor(minor);
        }
        if (callback != null) callback.onComplete(this);
        return true;
    }

    @Override
    public String getDescription() {
        return "获取设备UUID_Major_Minor";
    }
}
