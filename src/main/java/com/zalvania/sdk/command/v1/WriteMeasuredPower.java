/*
 * Writes the measured power as one signed byte. In onWriteResult it stores the requested value on
 * the beacon before signalling completion.
 */
package com.zalvania.sdk.command.v1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuid;
import com.zalvania.sdk.command.BaseCommand;

import java.nio.ByteBuffer;

/**
 * 写测量功率
 */
public class WriteMeasuredPower extends BaseCommand {
    private final int measuredPower;

    public WriteMeasuredPower(int msPower) {
        this.measuredPower = msPower;
    }

    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        return FirmwareHeaderWriter.findCharacteristic(BrightUuid.BRT_IBSERVICE_SERVICE__UUID, BrightUuid.BRT_CHARACTERISTIC_MEASUREDPOWER_UUID);
    }

    @Override
    public void execute() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(1);
        // The low eight bits are written, so -59 goes out as 0xC5, which ReadMeasuredPower
        // sign-extends back to -59.
        byteBuffer.put(0, (byte) measuredPower);
        writeCharacteristic(byteBuffer.array());
    }

    @Override
    public boolean onWriteResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        cancelTimeout();
        System.out.println("设置MsPower成功:" + measuredPower);
        {
            ZalvaNia beacon = getBeacon();
            if (beacon != null) {
                // Caches the requested value without reading it back; the update is skipped when
                // getBeacon returns null, while onComplete is still called.
                beacon.setMeasuredPower(measuredPower);
            }
        }
        if (callback != null) {
            callback.onComplete(this);
        }
        return true;
    }

    @Override
    public String getDescription() {
        return "设置设备MsPower";
    }
}
