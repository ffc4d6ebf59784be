/*
 * Writes the battery check interval as a four-byte big-endian integer. In onWriteResult it caches
 * the same interval on the beacon and signals completion.
 */
package com.zalvania.sdk.command.v1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuid;
import com.zalvania.sdk.command.BaseCommand;

import java.nio.ByteBuffer;

/**
 * 写电量检测间隔
 */
public class WriteBatteryInterval extends BaseCommand {
    private final int batteryInterval;

    public WriteBatteryInterval(int batteryInterval) {
        this.batteryInterval = batteryInterval;
    }

    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        return FirmwareHeaderWriter.findCharacteristic(BrightUuid.BRT_IBSERVICE_SERVICE__UUID, BrightUuid.BRT_CHARACTERISTIC_BATTERYINTERVAL_UUID);
    }

    @Override
    public void execute() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        // The full int range fits, e.g. 60000 becomes 00 00 EA 60; negative values are written in
        // two's complement.
        byteBuffer.putInt(0, batteryInterval);
        writeCharacteristic(byteBuffer.array());
    }

    @Override
    public boolean onWriteResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        cancelTimeout();
        System.out.println("设置batteryInterval成功:" + batteryInterval);
        {
            ZalvaNia beacon = getBeacon();
            if (beacon != null) {
                // The cached value is the requested interval, not one read back from the device,
                // and the update is skipped when getBeacon returns null.
                beacon.setBatteryIntervalMillis(batteryInterval);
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
