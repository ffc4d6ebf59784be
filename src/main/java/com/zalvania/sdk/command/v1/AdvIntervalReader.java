/*
 * Reads the advertising-interval characteristic and stores the decoded value on the beacon object
 * from getBeacon(). execute starts the read. onCharacteristicRead then decodes the value, updates
 * the beacon if there is one, and reports completion to the callback, in that order.
 */
package com.zalvania.sdk.command.v1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuid;
import com.zalvania.sdk.command.BaseCommand;

import java.nio.ByteBuffer;

/**
 * 读广播间隔
 *
 */
public class AdvIntervalReader extends BaseCommand{
    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        BluetoothGattCharacteristic characteristic = bleGatt.getCharacteristic(BrightUuid.BRT_IBSERVICE_SERVICE__UUID, BrightUuid.BRT_CHARACTERISTIC_TXINTERVAL_UUID);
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
        // The first two bytes are read big-endian (ByteBuffer's default) and masked to stay
        // unsigned. So 0x01 0xF4 gives 500, and 0xFF 0xFF gives 65535 rather than -1.
        int adv_interval = ((int) buffer.getShort(0)) & 0xFFFF;
        System.out.println("[发射间隔]adv_interval:"+adv_interval);
        ZalvaNia bn = getBeacon();
        if(bn!= null){
            bn.setAdIntervalMillis(adv_interval);
        }
        if(callback!= null) callback.onComplete(AdvIntervalReader.this);
        return true;
    }

    @Override
    public String getDescription() {
        return "获取发射间隔";
    }
}
