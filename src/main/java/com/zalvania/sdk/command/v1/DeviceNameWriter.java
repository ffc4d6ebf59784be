/*
 * Writes a device name to the name characteristic as a fixed 16-byte payload. Once the write is
 * acknowledged, it records the name on the beacon object and signals completion. The name given to
 * the constructor is used both for the payload and for the local update.
 */
package com.zalvania.sdk.command.v1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuid;
import com.zalvania.sdk.command.BaseCommand;

import java.nio.ByteBuffer;

/**
 * 设置设备名称
 *
 */
public class DeviceNameWriter extends BaseCommand{
    private String deviceName;
    public DeviceNameWriter(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        BluetoothGattCharacteristic characteristic = bleGatt.getCharacteristic(BrightUuid.BRT_IBSERVICE_SERVICE__UUID, BrightUuid.BRT_CHARACTERISTIC_NAME_UUID);
        return characteristic;
    }

    @Override
    public void execute() {
        // allocate zero-fills the buffer, so a shorter name is padded with zero bytes and a null
        // name writes 16 zeros.
        ByteBuffer buffer = ByteBuffer.allocate(16);
        if(deviceName!= null) {
            // getBytes() uses the platform default charset, which is UTF-8 on Android, and the cap
            // below counts bytes rather than characters. A 7-byte name sends 7 bytes followed by 9
            // zeros, and a 20-byte name sends only its first 16 bytes.
            byte[] nameBt = deviceName.getBytes();
            int size = nameBt.length;
            if (size > 16) size = 16;
            buffer.put(nameBt, 0, size);
        }
        write(buffer.array());
    }

    @Override
    public boolean onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
        stopTimeout();
        System.out.println("设置名字成功:"+deviceName);
        ZalvaNia bn = getBeacon();
        if(bn!= null){
            bn.setName(deviceName);
        }
        if(callback!= null) callback.onComplete(DeviceNameWriter.this);
        return true;
    }
    @Override
    public String getDescription() {
        return "设置设备名称";
    }
}
