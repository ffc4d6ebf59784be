package com.zalvania.sdk.service;

import android.os.Bundle;
import android.os.Messenger;

import com.zalvania.sdk.BRTRegion;
import com.zalvania.sdk.utils.L;

/**
 * Applies one client command on the scan thread; codes 3 and 6 are used only for replies.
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
        RegionClient regionClient;
        String regionId;
        MonitoredRegion monitoredRegion;
        switch (what) {
            case 1:
                // The class loader must be set before getParcelable, or the region class cannot be
                // unmarshalled.
                data.setClassLoader(BRTRegion.class.getClassLoader());
                regionClient = new RegionClient((BRTRegion) data.getParcelable("region"), replyTo);
                // With "enablebb" missing, getBoolean yields false, so all parsed beacons are
                // recorded.
                this.handler.service.sdkStarted = data.getBoolean("enablebb");
                this.handler.service.startRanging(regionClient);
                return;
            case 2:
                regionId = data.getString("regionId");
                this.handler.service.stopRanging(regionId);
                return;
            case 4:
                data.setClassLoader(BRTRegion.class.getClassLoader());
                // A monitored region starts outside, so the first sighting produces an enter
                // event.
                monitoredRegion = new MonitoredRegion((BRTRegion) data.getParcelable("region"), replyTo);
                this.handler.service.startMonitoring(monitoredRegion);
                return;
            case 5:
                regionId = data.getString("regionId");
                this.handler.service.stopMonitoring(regionId);
                return;
            case ZalvaNiaService.MSG_REGISTER_ERROR_LISTENER:
                // Code 7 registers the replyTo messenger with the service.
                this.handler.service.clientMessenger = replyTo;
                return;
            case 9:
                // Codes 9 and 10 replace the foreground or background scan period; a missing
                // "scanPeriod" stores null.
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
                // Unknown codes are only logged, never answered.
                L.d(new StringBuilder("Unknown message: what=").append(what).append(" bundle=").append(data).toString());
                return;
        }
    }
}
