/*
 * Writes a major value to the device as two big-endian bytes. In onWriteResult it records the
 * value on the beacon and signals completion.
 */
package com.zalvania.sdk.command.v1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuid;
import com.zalvania.sdk.command.BaseCommand;

import java.nio.ByteBuffer;

public class WriteMajor extends BaseCommand {
    private final int major;

    public WriteMajor(int major) {
        this.major = major;
    }

    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        return FirmwareHeaderWriter.findCharacteristic(BrightUuid.BRT_IBSERVICE_SERVICE__UUID, BrightUuid.BRT_CHARACTERISTIC_MAJOR_UUID);
    }

    @Override
    public void execute() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        // Values above 32767 become negative shorts but keep their bit pattern, so 40000 is sent
        // as 9C 40, the same bytes an unsigned 16-bit 40000 would use.
        short siMajor = (short) major;
        byteBuffer.putShort(0, siMajor);
        writeCharacteristic(byteBuffer.array());
    }

    @Override
    public boolean onWriteResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        cancelTimeout();
        System.out.println("设置Major成功:" + major);
        {
            ZalvaNia beacon = getBeacon();
            if (beacon != null) {
                // The beacon keeps the original int, so it still shows 40000 rather than the
                // negative short.
                beacon.setMajor(major);
            }
        }
        if (callback != null) {
            callback.onComplete(this);
        }
        return true;
    }

    @Override
    public String getDescription() {
        return "设置设备Major";
    }
}
