/*
 * Reads the sensor characteristic, parses battery, temperature and light from its first four
 * bytes, and stores them on the cached beacon info.
 */
package com.zalvania.sdk.command.v2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuidV2;
import com.zalvania.sdk.command.BaseCommand;

import java.nio.ByteBuffer;

public class SensorReader extends BaseCommand{

    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        return bleGatt.getCharacteristic(BrightUuidV2.BRT_IBSERVICE_SERVICE__UUID, BrightUuidV2.BRT_CHARACTERISTIC_SENSOR_UUID);
    }

    @Override
    public void perform() {
        read();
    }

    @Override
    public boolean onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int state) {
        stopTimeout();
        ByteBuffer buffer = ByteBuffer.wrap(characteristic.getValue());
        // Battery is masked to an unsigned 0..255, and temperature stays a signed byte, so 0xFB
        // reads as -5. Light is an unsigned big-endian short, so 0x01 0x2C gives 300.
        int battery      = buffer.get(0)&0xff;
        int temprature   = buffer.get(1);
        int llux         = buffer.getShort(2)&0xffff;
        System.out.println("battery: " + battery);
        System.out.println("temprature: " + temprature);
        System.out.println("llux: " + llux);
        ZalvaNia info = getBeacon();
        if(info != null) {
            info.setBattery(battery);
            info.setTemperature(temprature);
            info.setLight(llux);
        }
        if(callback != null)callback.onComplete(this);
        return true;
    }

    @Override
    public String getDescription() {
        return "获取电量及温度";
    }
}
