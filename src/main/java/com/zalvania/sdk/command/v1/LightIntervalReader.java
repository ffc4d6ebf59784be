/*
 * Reads the light-sensor interval characteristic, decodes a two-byte unsigned value and stores it
 * on the beacon object before signalling completion. execute starts the read, and
 * onCharacteristicRead finishes it.
 */
package com.zalvania.sdk.command.v1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuid;
import com.zalvania.sdk.command.BaseCommand;

import java.nio.ByteBuffer;

/**
 * 读光感间隔
 *
 */
public class LightIntervalReader extends BaseCommand{
    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        BluetoothGattCharacteristic characteristic = bleGatt.getCharacteristic(BrightUuid.BRT_IBSERVICE_SERVICE__UUID, BrightUuid.BRT_CHARACTERISTIC_LIGHTINTERVAL_UUID);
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
        // The bytes are read big-endian and treated as unsigned, so 0x03 0xE8 gives 1000. 0x80
        // 0x00 gives 32768 where getShort alone would give -32768. At least two bytes are
        // required.
        int light_interval = ((int) buffer.getShort(0)) & 0xFFFF;
        System.out.println("[光感间隔]light_interval:"+light_interval);
        ZalvaNia bn = getBeacon();
        if(bn!= null){
            bn.setLightIntervalMillis(light_interval);
        }
        if(callback!= null) callback.onComplete(LightIntervalReader.this);
        return true;
    }

    @Override
    public String getDescription() {
        return "获取光感间隔";
    }
}
