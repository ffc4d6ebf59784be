/*
 * Writes a transmit-power code to its characteristic as a single byte. After the write is
 * acknowledged, it stores a value derived from that code on the beacon object and signals
 * completion.
 */
package com.zalvania.sdk.command.v1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuid;
import com.zalvania.sdk.command.BaseCommand;
import com.zalvania.sdk.utils.Util;

import java.nio.ByteBuffer;

/**
 * 设置设备txPower
 *
 */
public class TxPowerWriter extends BaseCommand{
    private final int txPower;

    public TxPowerWriter(int txPower) {
        this.txPower = txPower;
    }

    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        BluetoothGattCharacteristic characteristic = bleGatt.getCharacteristic(BrightUuid.BRT_IBSERVICE_SERVICE__UUID, BrightUuid.BRT_CHARACTERISTIC_TXPOWER_UUID);
        return characteristic;
    }

    @Override
    public void execute() {
        ByteBuffer buffer = ByteBuffer.allocate(1);
        // The cast keeps only the low 8 bits, so 3 is sent as 0x03, -4 as 0xFC and 260 as 0x04.
        buffer.put(0, (byte) txPower);
        write(buffer.array());
    }

    @Override
    public boolean onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
        stopTimeout();
        System.out.println("设置txPower成功:"+ txPower);
        ZalvaNia bn = getBeacon();
        if(bn!= null){
            // The beacon receives Util.matchTXValue(txPower), not the raw code that was written.
            bn.setTxPower(Util.matchTXValue(txPower));
        }
        if(callback!= null) callback.onComplete(TxPowerWriter.this);
        return true;
    }
    @Override
    public String getDescription() {
        return "设置设备txPower";
    }
}
