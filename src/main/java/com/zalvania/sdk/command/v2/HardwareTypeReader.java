/*
 * Reads the OAD notify characteristic, parses its first four bytes as the hardware type and
 * firmware number, and stores both on the cached beacon info.
 */
package com.zalvania.sdk.command.v2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuidV2;
import com.zalvania.sdk.command.BaseCommand;

import java.nio.ByteBuffer;

public class HardwareTypeReader extends BaseCommand{
    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        return bleGatt.getCharacteristic(BrightUuidV2.BRT_OAD_SERVICE_UUID, BrightUuidV2.BRT_OAD_CHARACTERISTIC_NOTIFY_UUID);
    }

    @Override
    public void perform() {
        read();
    }

    @Override
    public boolean onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int state) {
        stopTimeout();
        ByteBuffer buffer = ByteBuffer.wrap(characteristic.getValue());
        // ByteBuffer is big-endian by default, and the mask makes the value unsigned, so bytes
        // 0xA1 0x02 give 0xA102 = 41218 rather than a negative short.
        int hardwareType = buffer.getShort(0) & 0xffff;
        int firmwareNum = buffer.getShort(2) & 0xffff;
        // %4x prints lower-case hex padded with spaces to width 4, so firmware number 0x12 prints
        // as '  12'.
        System.out.println(String.format("获取HardwareType: %4x",hardwareType));
        System.out.println(String.format("firmwareNum: %4x",firmwareNum));
        ZalvaNia info = getBeacon();
        if(info != null) {
            info.setHardwareType(hardwareType);
            info.setFirmwareNum(firmwareNum);
        }
        if(callback!=null)callback.onComplete(this);
        return true;
    }

    @Override
    public String getDescription() {
        return "获取设备类型";
    }
}
