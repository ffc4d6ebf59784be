/*
 * Reads the measured power characteristic, takes its first byte as a signed value and stores it on
 * the beacon before calling the completion callback.
 */
package com.zalvania.sdk.command.v1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuid;
import com.zalvania.sdk.command.BaseCommand;

import java.nio.ByteBuffer;

public class ReadMeasuredPower extends BaseCommand {

    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {

        return FirmwareHeaderWriter.findCharacteristic(BrightUuid.BRT_IBSERVICE_SERVICE__UUID, BrightUuid.BRT_CHARACTERISTIC_MEASUREDPOWER_UUID);
    }

    @Override
    public void execute() {
        readCharacteristic();
    }

    @Override
    public boolean onReadResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        cancelTimeout();
        ByteBuffer byteBuffer = ByteBuffer.wrap(characteristic.getValue());
        // The byte is sign-extended into the int, so 0xC5 reads as -59 rather than 197; any bytes
        // after the first are ignored.
        int ms_power = byteBuffer.get(0);
        System.out.println("[测量功率]ms_power:" + ms_power);
        {
            // The beacon update is skipped when getBeacon returns null, but the callback still
            // receives onComplete.
            ZalvaNia beacon = getBeacon();
            if (beacon != null) {
                beacon.setMeasuredPower(ms_power);
            }
        }
        if (callback != null) {
            callback.onComplete(this);
        }
        return true;
    }

    @Override
    public String getDescription() {
        return "获取测量功率";
    }
}
