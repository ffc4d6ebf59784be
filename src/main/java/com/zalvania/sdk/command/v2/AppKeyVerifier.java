/*
 * Inherits its request from AppKeyWriter and overrides only the response handling and the name.
 */
package com.zalvania.sdk.command.v2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class AppKeyVerifier extends AppKeyWriter {
    public AppKeyVerifier(String key){
        super(key);
    }

    @Override
    public boolean handleResponse(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        cancelTimeout();
        // The listener is called one second after any response, whatever its status or content.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete(AppKeyVerifier.this);
                }
            }
        }, 1000L);
        return true;
    }

    @Override
    public String getName() {
        return "验证AppKey";
    }
}
