package com.zalvania.sdk.service;

import android.os.Bundle;
import android.os.Messenger;

import com.zalvania.sdk.BRTRegion;
import com.zalvania.sdk.utils.L;

/**
 * Applies one client command on the scan thread; codes match ScanServiceMessageHandler.
 */
final class ScanCommandTask implements Runnable {
    final ScanServiceMessageHandler handler;
    private final int what;
    private final Bundle data;
    private final Messenger replyTo;

    ScanCommandTask(ScanServiceMessageHandler scanServiceMessageHandler, int what, Bundle bundle, Messenger messenger) {
        this.handler = scanServiceMessageHandler;
        this.what = what;
        this.data = bundle;
        this.replyTo = messenger;
    }

    @Override
    public final void run() {
        switch (what) {
            case 1:
                // The class loader is set before unparcelling the region.
                data.setClassLoader(BRTRegion.class.getClassLoader());
                BRTScanService.startRanging(this.handler.service, new RegionClient((BRTRegion) data.getParcelable("region"), replyTo));
                return;
            case 2:
                BRTScanService.stopRanging(this.handler.service, data.getString("regionId"));
                return;
            case 4:
                data.setClassLoader(BRTRegion.class.getClassLoader());
                // The new monitored region starts outside.
                this.handler.service.startMonitoring(new MonitoredRegion((BRTRegion) data.getParcelable("region"), replyTo));
                return;
            case 5:
                this.handler.service.stopMonitoring(data.getString("regionId"));
                return;
            case 8:
                // Stores the replyTo messenger.
                this.handler.service.clientMessenger = replyTo;
                return;
            case 9:
                // Codes 9 and 10 replace the foreground or background period; a missing entry
                // stores null.
                data.setClassLoader(ScanPeriodData.class.getClassLoader());
                this.handler.service.foregroundScanPeriod = (ScanPeriodData) data.getParcelable("scanPeriod");
                L.d(new StringBuilder("Setting foreground scan period: ").append(this.handler.service.foregroundScanPeriod).toString());
                return;
            case 10:
                data.setClassLoader(ScanPeriodData.class.getClassLoader());
                this.handler.service.backgroundScanPeriod = (ScanPeriodData) data.getParcelable("scanPeriod");
                L.d(new StringBuilder("Setting background scan period: ").append(this.handler.service.backgroundScanPeriod).toString());
                return;
            default:
                // Unknown codes are only logged.
                L.d(new StringBuilder("Unknown message: what=").append(what).append(" bundle=").append(data).toString());
                return;
        }
    }
}
