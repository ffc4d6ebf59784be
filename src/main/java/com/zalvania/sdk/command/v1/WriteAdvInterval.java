/*
 * Writes a broadcast interval to the device as a two-byte big-endian value. In onWriteResult it
 * records the requested interval on the beacon and signals completion.
 */
package com.zalvania.sdk.command.v1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuid;
import com.zalvania.sdk.command.BaseCommand;

import java.nio.ByteBuffer;

/**
 * 写广播间隔
 */
public class WriteAdvInterval extends BaseCommand {
    /**
     * The requested interval, used both for the bytes written and for the value cached on the
     * beacon.
     */
    private final int advInterval;

    public WriteAdvInterval(int advInterval) {
        this.advInterval = advInterval;
    }

    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        return FirmwareHeaderWriter.findCharacteristic(BrightUuid.BRT_IBSERVICE_SERVICE__UUID, BrightUuid.BRT_CHARACTERISTIC_TXINTERVAL_UUID);
    }

    @Override
    public void execute() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        // The cast keeps only the low 16 bits, so 1000 is written as 03 E8 and 65535 as FF FF.
        short advInter = (short) advInterval;
        byteBuffer.putShort(0, advInter);
        writeCharacteristic(byteBuffer.array());
    }

    @Override
    public boolean onWriteResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        cancelTimeout();
        System.out.println("设置advInterval成功:" + advInterval);
        {
            ZalvaNia beacon = getBeacon();
            if (beacon != null) {
                // The beacon gets the constructor value, not a value read back from the device.
                beacon.setAdIntervalMillis(advInterval);
            }
        }
        if (callback != null) {
            callback.onComplete(this);
        }
        return true;
    }

    @Override
    public String getDescription() {
        return "设置设备advInterval";
    }
}
