/*
 * Writes a UUID, major and minor as one 20-byte value with no command header to a dedicated
 * characteristic. Bytes 0-15 hold the UUID and bytes 16-19 hold two shorts. On the write response
 * it copies the three values onto the cached beacon and notifies the listener.
 */
package com.zalvania.sdk.command.v2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuidV2;
import com.zalvania.sdk.command.BaseCommand;

import java.nio.ByteBuffer;

import org.apache.commons.codec.binary.Hex;

/**
 * 设置UUID MAJOR MINOR
 */
public class UuidMajorMinorWriter extends BaseCommand {

    private final String uuid;
    private final int major;
    private final int minor;

    public UuidMajorMinorWriter(String uuid, int major, int minor){
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }


    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        return bleGatt.findCharacteristic(BrightUuidV2.BRT_IBSERVICE_SERVICE__UUID,
                BrightUuidV2.BRT_CHARACTERISTIC_UUID_UUID);
    }

    @Override
    public void perform() {
        ByteBuffer buffer = ByteBuffer.allocate(20);
        try {
            // With the dashes removed, a 36-character UUID becomes 32 hex digits, or 16 bytes. Any
            // other length, or a bad digit, leaves bytes 0-15 zero.
            String fmtUUID = uuid.replace("-", "");
            byte [] data = Hex.decodeHex(fmtUUID.toCharArray());
            if(data.length == 16){
                buffer.put(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        short siMajor = (short)major;
        short siMinor = (short)minor;
        // Absolute big-endian puts at fixed offsets run whether or not the UUID was placed. For
        // example, major 1 gives bytes 16-17 = 0x00,0x01, and 70000 is cast to 4464.
        buffer.putShort(16, siMajor);
        buffer.putShort(18, siMinor);
        send(buffer.array());
    }

    @Override
    public boolean handleResponse(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // status is not checked, so every write response is handled as success.
        cancelTimeout();
        System.out.println("设置UUID成功:" + uuid);
        System.out.println("设置Major成功:" + major);
        System.out.println("设置Minor成功:" + minor);
        ZalvaNia beacon = getBeacon();
        if (beacon != null) {
            // The beacon gets the uuid string as passed in, with its dashes.
            beacon.setUuid(uuid);
            beacon.setMajor(major);
            beacon.setMinor(minor);
        }

        if (listener != null) {
            listener.onComplete(this);
        }
        return true;
    }

    @Override
    public String getName() {
        return "设置设备UUID_Major_Minor";
    }
}
