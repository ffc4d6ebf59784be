/*
 * Writes a 16-byte application key, given as a hex string, to the key characteristic of the
 * configuration service. perform either sends a 20-byte packet or reports an error without
 * writing, and onCharacteristicWrite ends the command when the device acknowledges.
 */
package com.zalvania.sdk.command.v2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.BrightUuidV2;
import com.zalvania.sdk.command.BaseCommand;

import java.nio.ByteBuffer;

import org.apache.commons.codec.binary.Hex;

public class AppKeyWriter extends BaseCommand {
    private String appKey;

    public AppKeyWriter(String appKey) {
        this.appKey = appKey;
    }

    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        return bleGatt.getCharacteristic(BrightUuidV2.BRT_IBSERVICE_SERVICE__UUID, BrightUuidV2.BRT_CHARACTERISTIC_KEY_UUID);
    }

    @Override
    public void perform() {
        // Sized 20 bytes, so after a valid key bytes 16 to 19 stay zero.
        ByteBuffer send_buffer = ByteBuffer.allocate(20);
        byte[] vals;
        try {
            // A key that is not valid hex, or does not decode to exactly 16 bytes, is not written:
            // an error is reported instead.
            vals = Hex.decodeHex(appKey.toCharArray());
            // A 32-character hex string decodes to 16 bytes and is put; 30 or 34 characters give
            // 15 or 17 bytes, nothing is put, and the position stays 0.
            if (vals.length == 16) {
                send_buffer.put(vals);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the put above reaches position 16, so this one check covers every failure path,
        // including a null key caught as an exception.
        if (send_buffer.position() != 16) {
            stopTimeout();
            if (callback != null) callback.onError(this, 0, "Invalid key value.");
            return;
        }
        //写入设备
        write(send_buffer.array());
    }

    @Override
    public boolean onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int state) {
        stopTimeout();
        if (callback != null) callback.onComplete(this);
        return true;
    }

    @Override
    public String getDescription() {
        return "设置AppKey";
    }
}
