/*
 * Reads the Minor characteristic and stores its unsigned 16-bit value on the beacon object, then
 * signals completion. The read starts in execute; decoding, the beacon update and the callback
 * follow in onCharacteristicRead, in that order.
 */
package com.zalvania.sdk.command.v1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuid;
import com.zalvania.sdk.command.BaseCommand;

import java.nio.ByteBuffer;

/**
 * 读设备Minor
 *
 */
public class MinorReader extends BaseCommand{
    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        BluetoothGattCharacteristic characteristic = bleGatt.getCharacteristic(BrightUuid.BRT_IBSERVICE_SERVICE__UUID, BrightUuid.BRT_CHARACTERISTIC_MINOR_UUID);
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
        // The mask stops values of 32768 and above from turning negative, so 0x9C 0x40 gives 40000
        // rather than -25536.
        int minor = ((int) buffer.getShort(0)) & 0xFFFF;
        System.out.println("Minor:"+minor);
        ZalvaNia bn = getBeacon();
        if(bn!= null){
            bn.setMinor(minor);
        }
        if(callback!= null) callback.onComplete(MinorReader.this);
        return true;
    }

    @Override
    public String getDescription() {
        return "获取设备Minor";
    }
}
