/*
 * Reads the battery-interval characteristic, decodes a four-byte integer and stores it on the
 * beacon object before signalling completion. execute starts the read, and onCharacteristicRead
 * does the decoding, the beacon update and the callback.
 */
package com.zalvania.sdk.command.v1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuid;
import com.zalvania.sdk.command.BaseCommand;

import java.nio.ByteBuffer;

/**
 * 读电量间隔
 *
 */
public class BatteryIntervalReader extends BaseCommand{
    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        BluetoothGattCharacteristic characteristic = bleGatt.getCharacteristic(BrightUuid.BRT_IBSERVICE_SERVICE__UUID, BrightUuid.BRT_CHARACTERISTIC_BATTERYINTERVAL_UUID);
        return characteristic;
    }

    @Override
    public void execute(){
        readCharacteristic();
    }

    @Override
    public boolean onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
        stopTimeout();
        ByteBuffer buffer = ByteBuffer.wrap(characteristic.getValue());
        // Four bytes are read big-endian from the start and are not masked. So 0x00 0x00 0xEA 0x60
        // gives 60000, while a set top bit yields a negative int. The value needs at least four
        // bytes.
        int battery_interval = buffer.getInt(0);
        System.out.println("[电量间隔]bat_interval:"+battery_interval);
        ZalvaNia bn = getBeacon();
        if(bn!= null){
            bn.setBatteryIntervalMillis(battery_interval);
        }
        if(callback!= null) callback.onComplete(BatteryIntervalReader.this);
        return true;
    }

    @Override
    public String getDescription() {
        return "获取电量间隔";
    }
}
