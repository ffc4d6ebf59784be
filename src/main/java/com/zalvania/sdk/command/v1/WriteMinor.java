/*
 * Writes a minor value as two big-endian bytes. In onWriteResult it records the value on the
 * beacon and signals completion through the callback.
 */
package com.zalvania.sdk.command.v1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuid;
import com.zalvania.sdk.command.BaseCommand;

import java.nio.ByteBuffer;

public class WriteMinor extends BaseCommand {
    private final int minor;

    public WriteMinor(int minor) {
        this.minor = minor;
    }

    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        return FirmwareHeaderWriter.findCharacteristic(BrightUuid.BRT_IBSERVICE_SERVICE__UUID, BrightUuid.BRT_CHARACTERISTIC_MINOR_UUID);
    }

    @Override
    public void execute() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        // The cast keeps the low 16 bits, so 1 is written as 00 01 and 65535 as FF FF, even though
        // the short holds -1.
        short siMinor = (short) minor;
        byteBuffer.putShort(0, siMinor);
        writeCharacteristic(byteBuffer.array());
    }

    @Override
    public boolean onWriteResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        cancelTimeout();
        System.out.println("设置Minor成功:" + minor);
        {
            ZalvaNia beacon = getBeacon();
            if (beacon != null) {
                // The beacon gets the int passed to the constructor, e.g. 65535, not the negative
                // short.
                beacon.setMinor(minor);
            }
        }

        if (callback != null) {
            callback.onComplete(this);
        }
        return true;
    }

    @Override
    public String getDescription() {
        return "设置设备Minor";
    }
}
