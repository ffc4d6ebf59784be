/*
 * Writes a device name to the name characteristic as a zero-padded 20-byte packet. When the device
 * acknowledges, the name is copied into the cached beacon info and the command completes.
 */
package com.zalvania.sdk.command.v2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuidV2;
import com.zalvania.sdk.command.BaseCommand;

import java.nio.ByteBuffer;

public class DeviceNameWriter extends BaseCommand {
    private String name;
    public DeviceNameWriter(String name) {
        this.name = name;
    }

    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        return bleGatt.getCharacteristic(BrightUuidV2.BRT_IBSERVICE_SERVICE__UUID, BrightUuidV2.BRT_CHARACTERISTIC_NAME_UUID);
    }

    @Override
    public void perform() {
        //发送设备名称设置
        byte[] name_bytes;
        int name_len;
        ByteBuffer send_buffer = ByteBuffer.allocate(20);
        // A null name sends 20 zero bytes.
        if (name != null) {
            name_bytes = name.getBytes();
            // Names longer than 16 encoded bytes are cut to their first 16; 'Beacon-1' puts 8
            // bytes and leaves bytes 8 to 19 zero.
            name_len = name_bytes.length > 16 ? 16 : name_bytes.length;
            send_buffer.put(name_bytes, 0, name_len);
        }
        write(send_buffer.array());
    }

    @Override
    public boolean onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int state) {
        stopTimeout();
        System.out.println("设置名字成功:" + name);
        ZalvaNia info = getBeacon();
        if (info != null) {
            // The full string is stored as given, even when only its first 16 bytes were sent.
            info.setName(name);
        }
        if (callback != null) callback.onComplete(this);
        return true;
    }

    @Override
    public String getDescription() {
        return "设置设备名称";
    }
}
