package com.zalvania.sdk.command.v1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuid;
import com.zalvania.sdk.command.BaseCommand;

import java.nio.ByteBuffer;

import org.apache.commons.codec.binary.Hex;

/**
 * 设置设备UUID
 *
 */
public class UuidWriter extends BaseCommand{
    private final String uuid;

    public UuidWriter(String uuid) {
        this.uuid = uuid;
    }

    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        BluetoothGattCharacteristic characteristic = bleGatt.getCharacteristic(BrightUuid.BRT_IBSERVICE_SERVICE__UUID, BrightUuid.BRT_CHARACTERISTIC_UUID_UUID);
        return characteristic;
    }

    @Override
    public void execute() {
        // The payload is always 16 bytes; if the UUID is not 32 hex digits after dashes are
        // removed, or cannot be decoded, nothing is written and an error is reported.
        ByteBuffer buffer = ByteBuffer.allocate(16);
        try {
            String fmtUUID = uuid.replace("-", "");
            // Hex.decodeHex throws on an odd length or a non-hex character, and that path leaves
            // the buffer empty.
            byte[] bytes = Hex.decodeHex(fmtUUID.toCharArray());
            if (bytes.length == 16) {
                buffer.put(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (buffer.position() != 16) {
            stopTimeout();
            if (callback != null) callback.onError(this, 0, "Invalid UUID value.");
            return;
        }
        write(buffer.array());
    }

    @Override
    public boolean onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
        stopTimeout();
        System.out.println("设置UUID成功:"+ uuid);
        ZalvaNia bn = getBeacon();
        if(bn!= null){
            // The local beacon stores the UUID string as given.
            bn.setUuid(uuid);
        }
        if(callback!= null) callback.onComplete(UuidWriter.this);
        return true;
    }
    @Override
    public String getDescription() {
        return "设置设备UUID";
    }
}
