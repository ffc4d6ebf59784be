/*
 * Whatever the action, any broadcast it receives posts the service's shared scanPauseTask onto the
 * scan handler; two broadcasts queue it twice.
 */
package com.zalvania.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ScanPauseReceiver extends BroadcastReceiver {
    final BRTScanService service;

    ScanPauseReceiver(BRTScanService brtScanService) {
        this.service = brtScanService;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        this.service.scanHandler.post(this.service.scanPauseTask);
    }
}
