/*
 * Reads the battery characteristic and stores the level on the beacon object. The decoding depends
 * on the value's length: a one-byte value and a two-byte value are both read as unsigned numbers.
 * The beacon is then updated and completion is signalled.
 */
package com.zalvania.sdk.command.v1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuid;
import com.zalvania.sdk.command.BaseCommand;

import java.nio.ByteBuffer;

/**
 * 读电量
 *
 */
public class BatteryReader extends BaseCommand{
    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        BluetoothGattCharacteristic characteristic = bleGatt.getCharacteristic(BrightUuid.BRT_IBSERVICE_SERVICE__UUID, BrightUuid.BRT_CHARACTERISTIC_BATTERY_UUID);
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
        int battery;
        // For a wrapped array, capacity() equals the array's length, so this branch handles the
        // one-byte format; for example, 0x64 gives 100.
        if (buffer.capacity() == 1) {  //电量为 1 字节
            battery = buffer.get() & 0xff;
        }else{   //电量为无符号 2 字节
            // Any other length is read from the first two bytes as a big-endian unsigned 16-bit
            // value, so 0x0B 0xB8 gives 3000. Bytes beyond the second are ignored.
            battery = ((int) buffer.getShort(0)) & 0xFFFF;
        }
        System.out.println("battery: "+battery);
        ZalvaNia bn = getBeacon();
        if(bn!= null){
            bn.setBattery(battery);
        }
        if(callback!= null) callback.onComplete(BatteryReader.this);
        return true;
    }

    @Override
    public String getDescription() {
        return "获取电量";
    }
}
