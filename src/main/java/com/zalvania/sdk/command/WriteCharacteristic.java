/*
 * Writes caller-supplied bytes to the read/write characteristic and reports the outcome through a
 * WriteCallback as well as the inherited command callback. writeData logs the bytes as uppercase
 * hex, remembers them as lastWritten, and reports a busy error when the GATT write is refused. A
 * notification counts as the reply: it cancels the timeout, informs the command callback, then
 * passes the characteristic UUID and value to the WriteCallback.
 */
package com.zalvania.sdk.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvania.sdk.BRTThrowable;
import com.zalvania.sdk.BrightUuidV3;
import com.zalvania.sdk.ble.BaseCommand;
import com.zalvania.sdk.callback.WriteCallback;

import org.apache.commons.codec.binary.Hex;

public class WriteCharacteristic extends BaseCommand {

    private final byte[] data;
    /**
     * Hides the inherited callback field; super.callback refers to the command callback.
     */
    private final WriteCallback callback;

    public WriteCharacteristic(byte[] data,WriteCallback writeCallback) {
        this.callback = writeCallback;
        this.data = data;
    }

    @Override
    protected BluetoothGattCharacteristic getCharacteristic() {
        return bleGatt.getCharacteristic(BrightUuidV3.BRT_IBSERVICE_SERVICE_UUID, BrightUuidV3.BRT_CHARACTERISTIC_READ_WRTITE_UUID);
    }

    @Override
    public void send() {
        writeData(data);
    }

    @Override
    protected void writeData(byte[] data) {

        log("write: " + String.valueOf(Hex.encodeHex(data)).toUpperCase());
        lastWritten = data;
        BluetoothGatt gatt = bleGatt.getBluetoothGatt();
        BluetoothGattCharacteristic gattc = getCharacteristic();
        if ((gatt != null) && (gattc != null)) {
            gattc.setValue(data);
            boolean ws = gatt.writeCharacteristic(gattc);
            if (!ws) {
                callback.onError(new BRTThrowable("设备繁忙！",-5));
            }
        }else{
            // Without a GATT handle or characteristic, handler message 3 is posted instead of
            // writing.
            handler.sendMessage(handler.obtainMessage(3));
        }
    }

    @Override
    public boolean onTimeout() {
        // Base timeout handling runs before the WriteCallback receives the timeout error.
        super.onTimeout();
        callback.onError(new BRTThrowable("执行超时！",-5));
        return true;
    }

    @Override
    public boolean handleNotify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        cancelTimeout();
        // The command callback is told first, then the WriteCallback gets the changed value and
        // its own success call.
        if (super.callback != null) {
            super.callback.onSuccess(this);
        }
        callback.onCharacteristicChanged(characteristic.getUuid().toString(),characteristic.getValue());
        callback.onSuccess();
        return true;
    }

    @Override
    public String getDescription() {
        return "writeCharacteristicV3";
    }
}
