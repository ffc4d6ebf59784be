/*
 * A Runnable that calls ZalvaNiaService.startScanning, so that a scan start can be posted to a
 * handler.
 */
package com.zalvania.sdk.service;

final class ScanStartTask implements Runnable {
    final ZalvaNiaService service;

    ScanStartTask(ZalvaNiaService zalvaNiaService) {
        this.service = zalvaNiaService;
    }

    @Override
    public final void run() {
        this.service.startScanning();
    }
}
