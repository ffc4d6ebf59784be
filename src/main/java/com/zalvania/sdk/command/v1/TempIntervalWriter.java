/*
 * Writes a temperature interval, fixed at construction, to its characteristic as a four-byte
 * integer. After the write is acknowledged, it stores the same interval on the beacon object and
 * signals completion.
 */
package com.zalvania.sdk.command.v1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuid;
import com.zalvania.sdk.command.BaseCommand;

import java.nio.ByteBuffer;

/**
 * 设置设备tempInterval
 *
 */
public class TempIntervalWriter extends BaseCommand{
    private final int tempInterval;

    /**
     * @param tempInterval ms
     */
    public TempIntervalWriter(int tempInterval) {
        this.tempInterval = tempInterval;
    }

    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        BluetoothGattCharacteristic characteristic = bleGatt.getCharacteristic(BrightUuid.BRT_IBSERVICE_SERVICE__UUID, BrightUuid.BRT_CHARACTERISTIC_TEMPERATUREINTERVAL_UUID);
        return characteristic;
    }

    @Override
    public void execute() {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        // putInt at index 0 writes big-endian, so 5000 becomes 0x00 0x00 0x13 0x88, and a negative
        // value goes out in two's complement. array() returns the whole backing array whatever the
        // buffer's position.
        buffer.putInt(0, tempInterval);
        write(buffer.array());
    }

    @Override
    public boolean onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
        stopTimeout();
        System.out.println("设置tempInterval成功:"+ tempInterval);
        ZalvaNia bn = getBeacon();
        if(bn!= null){
            bn.setTemperatureIntervalMillis(tempInterval);
        }
        if(callback!= null) callback.onComplete(TempIntervalWriter.this);
        return true;
    }
    @Override
    public String getDescription() {
        return "设置设备lightInterval";
    }
}
