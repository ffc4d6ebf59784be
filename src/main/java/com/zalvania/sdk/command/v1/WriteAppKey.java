/*
 * Writes an application key, given as a hex string, to the key characteristic as a 17-byte
 * payload. It either reports an error without writing, or reports completion in onWriteResult.
 */
package com.zalvania.sdk.command.v1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.BrightUuid;
import com.zalvania.sdk.command.BaseCommand;

import java.nio.ByteBuffer;

import org.apache.commons.codec.binary.Hex;

public class WriteAppKey extends BaseCommand {
    private String appKey;

    public WriteAppKey(String key) {
        appKey = key;
    }

    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {

        return bleGatt.getCharacteristic(BrightUuid.BRT_IBSERVICE_SERVICE__UUID, BrightUuid.BRT_CHARACTERISTIC_KEY_UUID);
    }

    @Override
    public void execute() {
        // The payload is always 17 bytes; a 16-byte key leaves the last byte zero, so 32 hex
        // digits give 16 key bytes plus a trailing 0x00.
        ByteBuffer byteBuffer = ByteBuffer.allocate(17);
        try {
            // decodeHex throws on an odd digit count or a non-hex character, and a null key throws
            // on toCharArray; each is caught below, leaving the buffer position at 0.
            byte[] key = Hex.decodeHex(appKey.toCharArray());
            // A key shorter than 16 bytes is not put, and a key over 17 bytes throws
            // BufferOverflowException; either way nothing is written and an error is reported.
            if (key.length >= 16) {//至少16个字节
                byteBuffer.put(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The position counts the bytes put: 16 or 17 after an accepted key, 0 otherwise.
        // cancelTimeout runs here because no write result will follow.
        if (byteBuffer.position() < 16) {
            cancelTimeout();
            if (callback != null) callback.onError(this, 0, "Invalid key value.");
            return;
        }
        writeCharacteristic(byteBuffer.array());
    }

    @Override
    public boolean onWriteResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        cancelTimeout();
        if (callback != null) {
            callback.onComplete(this);
        }
        return true;
    }

    @Override
    public String getDescription() {
        return "设置AppKey";
    }
}
