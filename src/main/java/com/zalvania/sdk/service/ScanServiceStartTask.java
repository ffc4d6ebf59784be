package com.zalvania.sdk.service;

/**
 * Restarts scanning after the wait between cycles.
 */
final class ScanServiceStartTask implements Runnable {
    final BRTScanService service;

    private ScanServiceStartTask(BRTScanService brtScanService) {
        this.service = brtScanService;
    }

    @Override
    public final void run() {
        this.service.startScanning();
    }

    /**
     * The byte argument is unused and only separates the signature.
     */
    ScanServiceStartTask(BRTScanService brtScanService, byte b) {
        this(brtScanService);
    }
}
