/*
 * Executes one command taken from a client Message against ZalvaNiaService, on the scan handler's
 * thread. Each command code maps to one change: a new RegionClient or MonitoredRegion built from
 * the sent region and the caller's replyTo, a stop by region id, the stored reply Messenger, or a
 * replaced scan period.
 */
package com.zalvania.sdk.service;

import android.os.Bundle;
import android.os.Messenger;

import com.zalvania.sdk.BRTRegion;
import com.zalvania.sdk.utils.L;

/**
 * Applies one client command on the scan thread; ranging and monitoring responses are only sent
 * back.
 */
final class ServiceCommandTask implements Runnable {
    final ServiceMessageHandler handler;
    private final int what;
    private final Bundle data;
    private final Messenger replyTo;

    ServiceCommandTask(ServiceMessageHandler serviceMessageHandler, int what, Bundle bundle, Messenger messenger) {
        this.handler = serviceMessageHandler;
        this.what = what;
        this.data = bundle;
        this.replyTo = messenger;
    }

    @Override
    public final void run() {
        switch (what) {
            case ZalvaNiaService.MSG_START_RANGING:
                // Set before getParcelable so the Bundle can find the BRTRegion class; a missing
                // "region" gives a null region.
                data.setClassLoader(BRTRegion.class.getClassLoader());
                RegionClient regionClient = new RegionClient((BRTRegion) data.getParcelable("region"), replyTo);
                // sdkStarted is a single field for the whole service, so each start-ranging
                // command overwrites it for every client. A later request without "enablebb" (read
                // as false) makes the callbacks keep all beacons again, not just flagged ones.
                this.handler.service.sdkStarted = data.getBoolean("enablebb");
                this.handler.service.startRanging(regionClient);
                return;
            case ZalvaNiaService.MSG_STOP_RANGING:
                this.handler.service.stopRanging(data.getString("regionId"));
                return;
            case ZalvaNiaService.MSG_START_MONITORING:
                data.setClassLoader(BRTRegion.class.getClassLoader());
                this.handler.service.startMonitoring(new MonitoredRegion((BRTRegion) data.getParcelable("region"), replyTo));
                return;
            case ZalvaNiaService.MSG_STOP_MONITORING:
                // Stop commands carry only the "regionId" string, not the region itself.
                this.handler.service.stopMonitoring(data.getString("regionId"));
                return;
            case ZalvaNiaService.MSG_REGISTER_ERROR_LISTENER:
                // Registers the replyTo messenger with the service.
                this.handler.service.clientMessenger = replyTo;
                return;
            case ZalvaNiaService.MSG_SET_FOREGROUND_SCAN_PERIOD:
                // These two replace the foreground or background scan period; a missing
                // "scanPeriod" stores null.
                data.setClassLoader(ScanPeriodData.class.getClassLoader());
                this.handler.service.foregroundScanPeriod = (ScanPeriodData) data.getParcelable("scanPeriod");
                L.d("Setting foreground scan period: " + this.handler.service.foregroundScanPeriod);
                return;
            case ZalvaNiaService.MSG_SET_BACKGROUND_SCAN_PERIOD:
                data.setClassLoader(ScanPeriodData.class.getClassLoader());
                this.handler.service.backgroundScanPeriod = (ScanPeriodData) data.getParcelable("scanPeriod");
                L.d("Setting background scan period: " + this.handler.service.backgroundScanPeriod);
                return;
            default:
                // Unknown codes are only logged.
                L.d("Unknown message: what=" + what + " bundle=" + data);
                return;
        }
    }
}
