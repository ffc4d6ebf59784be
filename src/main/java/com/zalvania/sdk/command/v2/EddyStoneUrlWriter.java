/*
 * Encodes a URL with EddyStone.urlToBytesV2 and writes at most 18 bytes of it to the
 * characteristic the Eddystone reader reads. On acknowledgement, the URL is stored on the cached
 * beacon and the command completes.
 */
package com.zalvania.sdk.command.v2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuidV2;
import com.zalvania.sdk.command.BaseCommand;
import com.zalvania.sdk.utils.EddyStone;

import java.nio.ByteBuffer;

public class EddyStoneUrlWriter extends BaseCommand {
    private final String url;

    public EddyStoneUrlWriter(String url) {
        this.url = url;
    }

    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        return bleGatt.getCharacteristic(BrightUuidV2.BRT_IBSERVICE_SERVICE__UUID, BrightUuidV2.BRT_CHARACTERISTIC_DEFAULT_UUID);
    }

    @Override
    public void perform() {
        byte[] vals = EddyStone.urlToBytesV2(url);
        // Encodings of 18 bytes or fewer are written unchanged. A 21-byte encoding is copied into
        // an 18-byte buffer, so only its first 18 bytes are sent.
        if (vals.length <= 18) {
            write(vals);
        } else {
            ByteBuffer send_buffer18 = ByteBuffer.allocate(18);
            send_buffer18.put(vals, 0, 18);
            write(send_buffer18.array());
        }
    }

    @Override
    public boolean onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int state) {
        stopTimeout();
        System.out.println("设置EddyStoneURL成功:" + url);
        ZalvaNia info = getBeacon();
        if (info != null) {
            // The whole URL string is cached, even when its encoding was cut to 18 bytes.
            info.setUrl(url);
        }
        if (callback != null) callback.onComplete(this);
        return true;
    }

    @Override
    public String getDescription() {
        return "设置EddyStone";
    }
}
