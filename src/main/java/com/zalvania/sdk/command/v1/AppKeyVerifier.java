/*
 * Sends an app key through the WriteAppKey command it extends, but tells the callback it is
 * complete only 2000 ms after the write is acknowledged, not at once.
 */
package com.zalvania.sdk.command.v1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * 验证AppKey
 *
 */
public class AppKeyVerifier extends WriteAppKey {

    public AppKeyVerifier(String key) {
        super(key);
    }

    @Override
    public boolean onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
        stopTimeout();
        // The callback field is read when the delayed task runs, so a callback cleared within
        // those 2 s receives no completion.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(callback!= null) callback.onComplete(AppKeyVerifier.this);
            }
        }, 2000L);
        return true;
    }

    @Override
    public String getDescription() {
        return "验证AppKey";
    }
}
