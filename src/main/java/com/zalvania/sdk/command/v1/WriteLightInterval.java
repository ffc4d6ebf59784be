/*
 * Writes the light-sensor check interval as a two-byte big-endian value. In onWriteResult it
 * caches the requested interval on the beacon and signals completion.
 */
package com.zalvania.sdk.command.v1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuid;
import com.zalvania.sdk.command.BaseCommand;

import java.nio.ByteBuffer;

/**
 * 写光感检测间隔
 */
public class WriteLightInterval extends BaseCommand {
    private final int lightInterval;

    public WriteLightInterval(int lightInterval) {
        this.lightInterval = lightInterval;
    }

    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        return FirmwareHeaderWriter.findCharacteristic(BrightUuid.BRT_IBSERVICE_SERVICE__UUID, BrightUuid.BRT_CHARACTERISTIC_LIGHTINTERVAL_UUID);
    }

    @Override
    public void execute() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        // Only the low 16 bits survive the cast, so 500 is written as 01 F4 and 65536 as 00 00.
        short lightInter = (short) lightInterval;
        byteBuffer.putShort(0, lightInter);
        writeCharacteristic(byteBuffer.array());
    }

    @Override
    public boolean onWriteResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        cancelTimeout();
        System.out.println("设置lightInterval成功:" + lightInterval);
        {
            ZalvaNia beacon = getBeacon();
            if (beacon != null) {
                // Stores the constructor value and is skipped if no beacon is attached; onComplete
                // is called either way.
                beacon.setLightIntervalMillis(lightInterval);
            }
        }
        if (callback != null) {
            callback.onComplete(this);
        }
        return true;
    }

    @Override
    public String getDescription() {
        return "设置设备lightInterval";
    }
}
