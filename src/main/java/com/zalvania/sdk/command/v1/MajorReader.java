/*
 * Reads the Major characteristic, decodes it as an unsigned 16-bit number and stores it on the
 * beacon object, then signals completion. The beacon is updated before the callback runs, and the
 * update is skipped when getBeacon() returns null.
 */
package com.zalvania.sdk.command.v1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuid;
import com.zalvania.sdk.command.BaseCommand;

import java.nio.ByteBuffer;

/**
 * 读设备Major
 *
 */
public class MajorReader extends BaseCommand{
    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        BluetoothGattCharacteristic characteristic = bleGatt.getCharacteristic(BrightUuid.BRT_IBSERVICE_SERVICE__UUID, BrightUuid.BRT_CHARACTERISTIC_MAJOR_UUID);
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
        // Two big-endian bytes are masked to unsigned, so 0x27 0x11 gives 10001 and 0xFF 0xFE
        // gives 65534.
        int major = ((int) buffer.getShort(0)) & 0xFFFF;
        System.out.println("Major:"+major);
        ZalvaNia bn = getBeacon();
        if(bn!= null){
            bn.setMajor(major);
        }
        if(callback!= null) callback.onComplete(MajorReader.this);
        return true;
    }

    @Override
    public String getDescription() {
        return "获取设备Major";
    }
}
