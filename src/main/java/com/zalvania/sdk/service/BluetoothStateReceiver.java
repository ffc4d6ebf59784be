package com.zalvania.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns adapter state broadcasts into tasks on the scan thread.
 */
final class BluetoothStateReceiver extends BroadcastReceiver {
    final BRTScanService service;

    BluetoothStateReceiver(BRTScanService brtScanService) {
        this.service = brtScanService;
    }

    public final void onReceive(Context context, Intent intent) {
        if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(intent.getAction())) {
            int intExtra = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
            // 10 is BluetoothAdapter.STATE_OFF and 12 is STATE_ON; other states are ignored.
            if (intExtra == 10) {
                this.service.scanHandler.post(new BluetoothOffTask(this));
            } else if (intExtra == 12) {
                this.service.scanHandler.post(new BluetoothOnTask(this));
            }
        }
    }
}
