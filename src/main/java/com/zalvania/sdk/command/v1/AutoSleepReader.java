/*
 * Reads the auto-sleep characteristic, takes its first byte as an unsigned value and stores it on
 * the beacon object, then signals completion. Each execute issues one read. The beacon is updated
 * before callback.onComplete runs, and the update is skipped when getBeacon() returns null.
 */
package com.zalvania.sdk.command.v1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuid;
import com.zalvania.sdk.command.BaseCommand;

import java.nio.ByteBuffer;

/**
 * 读gAutoSleep
 *
 */
public class AutoSleepReader extends BaseCommand{
    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        BluetoothGattCharacteristic characteristic = bleGatt.getCharacteristic(BrightUuid.BRT_IBSERVICE_SERVICE__UUID, BrightUuid.BRT_CHARACTERISTIC_AUTO_SLEEP_UUID);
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
        // Masking with 0xFF keeps the byte unsigned, so 0xC8 becomes 200 rather than -56; any
        // bytes after the first are ignored.
        int autoSleep = buffer.get(0) & 0xFF;
        System.out.println("autosleep: "+autoSleep);
        ZalvaNia bn = getBeacon();
        if(bn!= null){
            bn.setAutoSleep(autoSleep);
        }
        if(callback!= null) callback.onComplete(AutoSleepReader.this);
        return true;
    }

    @Override
    public String getDescription() {
        return "获取自动休眠";
    }
}
