/*
 * Applies one client command, copied from a Message, to BRTScanService on the scan handler's
 * thread. It can start or stop ranging or monitoring, store the reply Messenger, or replace a scan
 * period. Start commands wrap the sent region and the caller's replyTo in a RegionClient or
 * MonitoredRegion; stop commands pass only the region id string.
 */
package com.zalvania.sdk.service;

import android.os.Bundle;
import android.os.Messenger;

import com.zalvania.sdk.BRTRegion;
import com.zalvania.sdk.utils.L;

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
            case ZalvaNiaService.MSG_START_RANGING:
                // The Bundle needs a class loader that can find BRTRegion before getParcelable can
                // unparcel it; a missing "region" key yields a null region.
                data.setClassLoader(BRTRegion.class.getClassLoader());
                // Unlike ServiceCommandTask, this leaves sdkStarted unchanged.
                this.handler.service.startRanging(new RegionClient((BRTRegion) data.getParcelable("region"), replyTo));
                return;
            case ZalvaNiaService.MSG_STOP_RANGING:
                this.handler.service.stopRanging(data.getString("regionId"));
                return;
            case ZalvaNiaService.MSG_START_MONITORING:
                data.setClassLoader(BRTRegion.class.getClassLoader());
                this.handler.service.startMonitoring(new MonitoredRegion((BRTRegion) data.getParcelable("region"), replyTo));
                return;
            case ZalvaNiaService.MSG_STOP_MONITORING:
                this.handler.service.stopMonitoring(data.getString("regionId"));
                return;
            case ZalvaNiaService.MSG_ERROR_RESPONSE:
                // Replaces any earlier messenger; a Message without replyTo stores null.
                this.handler.service.clientMessenger = replyTo;
                return;
            case ZalvaNiaService.MSG_SET_FOREGROUND_SCAN_PERIOD:
                // These two replace the foreground or background period; a missing entry
                // stores null.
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
                // Unknown codes are logged and otherwise ignored.
                L.d("Unknown message: what=" + what + " bundle=" + data);
                return;
        }
    }
}
