/*
 * Writes the device mode as one byte. In onWriteResult it stores the requested mode on the beacon
 * and signals completion through the callback.
 */
package com.zalvania.sdk.command.v1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuid;
import com.zalvania.sdk.command.BaseCommand;

import java.nio.ByteBuffer;

/**
 * 写设备模式
 */
public class WriteDeviceMode extends BaseCommand {
    private final int deviceMode;

    public WriteDeviceMode(int devMode) {
        this.deviceMode = devMode;
    }

    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {

        return FirmwareHeaderWriter.findCharacteristic(BrightUuid.BRT_IBSERVICE_SERVICE__UUID, BrightUuid.BRT_CHARACTERISTIC_DEVOPUB_UUID);
    }

    @Override
    public void execute() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(1);
        // The cast keeps only the low eight bits, so mode 2 is sent as 0x02 and 258 would also be
        // sent as 0x02.
        byteBuffer.put(0, (byte) deviceMode);
        writeCharacteristic(byteBuffer.array());
    }

    @Override
    public boolean onWriteResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        cancelTimeout();
        System.out.println("设置deviceMode成功:" + deviceMode);
        {
            ZalvaNia beacon = getBeacon();
            if (beacon != null) {
                // The beacon receives the int from the constructor, not the byte that was written;
                // the update is skipped when getBeacon returns null.
                beacon.setDeviceMode(deviceMode);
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
