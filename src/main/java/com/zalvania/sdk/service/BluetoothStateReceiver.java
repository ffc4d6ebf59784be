/*
 * Listens for Bluetooth adapter state broadcasts and moves the reaction onto BRTScanService's scan
 * handler, posting BluetoothOffTask when the adapter is off and BluetoothOnTask when it is on.
 */
package com.zalvania.sdk.service;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BluetoothStateReceiver extends BroadcastReceiver {
    final BRTScanService service;

    BluetoothStateReceiver(BRTScanService brtScanService) {
        this.service = brtScanService;
    }

    public final void onReceive(Context context, Intent intent) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            // A missing extra yields -1, which matches neither branch.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            // Other states are ignored.
            if (state == BluetoothAdapter.STATE_OFF) {
                this.service.scanHandler.post(new BluetoothOffTask(this));
            } else if (state == BluetoothAdapter.STATE_ON) {
                this.service.scanHandler.post(new BluetoothOnTask(this));
            }
        }
    }
}
