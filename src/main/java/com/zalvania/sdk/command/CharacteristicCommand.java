/*
 * Base for commands that read and write frames over a single characteristic of the service. A
 * notification's value is passed to handleResponse, which checks it with isValidResponse. A match
 * stops the timeout, hands the bytes to the subclass through onDataReceived, and then notifies the
 * listener.
 */
package com.zalvania.sdk.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.BrightUuidV3;
import com.zalvania.sdk.command.BaseCommand;

/**
 * 一般的通过读写特征的指令
 */
public abstract class CharacteristicCommand extends BaseCommand {

    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        return bleGatt.findCharacteristic(BrightUuidV3.BRT_IBSERVICE_SERVICE_UUID,
                BrightUuidV3.BRT_CHARACTERISTIC_READ_WRTITE_UUID);
    }

    @Override
    public boolean onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        final byte[] data = characteristic.getValue();
        return handleResponse(data);
    }

    public boolean handleResponse(byte[] data) {
        if (isValidResponse(data)) {
            cancelTimeout();
            onDataReceived(data);
            if (listener != null) {
                listener.onComplete(this);
            }
            return true;
        }
        // A non-matching frame returns false and leaves the timeout running.
        return false;
    }

    public boolean isValidResponse(byte[] data) {
        // A reply matches if its first byte equals responseCode[0], or if it starts with 0x14 and
        // its second byte equals responseCode[0]. An empty array throws here.
        return data[0] == responseCode[0] || (data[0] == 0x14 && data[1] == responseCode[0]);
    }

    public void onDataReceived(byte[] data) {
    }
}
