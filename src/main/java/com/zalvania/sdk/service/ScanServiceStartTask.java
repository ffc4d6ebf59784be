/*
 * A Runnable that calls BRTScanService.startScanning, so that a scan start can be posted to a
 * handler.
 */
package com.zalvania.sdk.service;

final class ScanServiceStartTask implements Runnable {
    final BRTScanService service;

    ScanServiceStartTask(BRTScanService brtScanService) {
        this.service = brtScanService;
    }

    @Override
    public final void run() {
        this.service.startScanning();
    }
}
