/*
 * Reads the device-mode characteristic and stores its first byte, as an unsigned value, on the
 * beacon object before signalling completion. execute only triggers the read. Decoding, the beacon
 * update and the callback all happen in onCharacteristicRead, in that order.
 */
package com.zalvania.sdk.command.v1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuid;
import com.zalvania.sdk.command.BaseCommand;

import java.nio.ByteBuffer;

/**
 * 读设备DeviceMode
 *
 */
public class DeviceModeReader extends BaseCommand{
    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        BluetoothGattCharacteristic characteristic = bleGatt.getCharacteristic(BrightUuid.BRT_IBSERVICE_SERVICE__UUID, BrightUuid.BRT_CHARACTERISTIC_DEVOPUB_UUID);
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
        // The 0xFF mask gives a range of 0 to 255, so 0x02 gives 2 and 0x81 gives 129; trailing
        // bytes are ignored.
        int deviceMode = buffer.get(0) & 0xFF;
        System.out.println("DeviceMode:"+deviceMode);
        ZalvaNia bn = getBeacon();
        if(bn!= null){
            bn.setDeviceMode(deviceMode);
        }
        if(callback!= null) callback.onComplete(DeviceModeReader.this);
        return true;
    }

    @Override
    public String getDescription() {
        return "获取设备模式";
    }
}
