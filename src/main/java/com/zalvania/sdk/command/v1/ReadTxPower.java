/*
 * Reads the transmit power characteristic as one signed byte, converts it through
 * Util.matchTXValue and stores the converted value on the beacon, then reports completion.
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
 * 获取发射功率
 */
public class ReadTxPower extends BaseCommand {

    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {

        return FirmwareHeaderWriter.findCharacteristic(BrightUuid.BRT_IBSERVICE_SERVICE__UUID, BrightUuid.BRT_CHARACTERISTIC_TXPOWER_UUID);
    }

    @Override
    public void execute() {
        readCharacteristic();
    }

    @Override
    public boolean onReadResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        cancelTimeout();
        ByteBuffer byteBuffer = ByteBuffer.wrap(characteristic.getValue());
        // The first byte is sign-extended, so 0xFC becomes -4; the number printed below is this
        // raw value, not the converted one.
        int tx_power = byteBuffer.get(0);
        System.out.println("[发射功率]tx_power:" + tx_power);
        {
            ZalvaNia beacon = getBeacon();
            if (beacon != null) {
                // Skipped when getBeacon returns null; onComplete below is called either way, and
                // only the converted value is kept.
                beacon.setTxPower(Util.matchTXValue(tx_power));
            }
        }
        if (callback != null) {
            callback.onComplete(this);
        }
        return true;
    }

    @Override
    public String getDescription() {
        return "获取发射功率";
    }
}
