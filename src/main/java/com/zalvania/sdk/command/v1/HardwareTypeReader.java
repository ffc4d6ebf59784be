/*
 * Reads the OAD service's version characteristic and splits it into a hardware type and a firmware
 * number. Both are stored on the beacon object before completion is signalled.
 */
package com.zalvania.sdk.command.v1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuid;
import com.zalvania.sdk.command.BaseCommand;

import java.nio.ByteBuffer;

/**
 * 获取设备类型
 *
 */
public class HardwareTypeReader extends BaseCommand{
    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        BluetoothGattCharacteristic characteristic = bleGatt.getCharacteristic(BrightUuid.BRT_OAD_SERVICE_UUID, BrightUuid.BRT_OAD_CHARACTERISTIC_VERSION_UUID);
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
        int hardwareType = 0xFF & buffer.get(0);
        // Byte 0 is the hardware type, masked to 0..255, and bytes 1 and 2 form a big-endian
        // unsigned firmware number, so at least three bytes are needed. For example, 0x03 0x01
        // 0x0A gives type 3 and firmware number 0x010A (266).
        int firmwareNum = ((int) buffer.getShort(1)) & 0xFFFF;
        // %4x prints hex padded to four characters, so type 3 is logged as "   3".
        System.out.println(String.format("获取HardwareType: %4x", hardwareType));
        System.out.println(String.format("firmwareNum: %4x", firmwareNum));
        ZalvaNia bn = getBeacon();
        if(bn!= null){
            bn.setHardwareType(hardwareType);
            bn.setFirmwareNum(firmwareNum);
        }
        if(callback!= null) callback.onComplete(HardwareTypeReader.this);
        return true;
    }

    @Override
    public String getDescription() {
        return "获取设备类型";
    }
}
