/*
 * Starts a ranging request on BRTScanService for the region named bb_scan_ranging, with no
 * Messenger. Its results reach the service through deliverRangedBeacons in ScanUpdateTask.
 */
package com.zalvania.sdk.service;

import android.content.Intent;

import com.zalvania.sdk.BRTRegion;

final class RangingStartTask implements Runnable {
    final BRTScanService service;
    private final Intent intent;

    RangingStartTask(BRTScanService brtScanService, Intent intent) {
        this.service = brtScanService;
        this.intent = intent;
    }

    @Override
    public final void run() {
        RegionClient regionClient = new RegionClient(new BRTRegion("bb_scan_ranging", null, null, null, null), null);
        // An absent "enablebb" extra gives false.
        this.service.sdkStarted = this.intent.getBooleanExtra("enablebb", false);
        this.service.startRanging(regionClient);
        this.service.onRangingStarted();
    }
}
