/*
 * Restarts scanning through a ServiceStateReceiver's service once Bluetooth is back on.
 */
package com.zalvania.sdk.service;

import com.zalvania.sdk.utils.L;

final class BluetoothOnResumeTask implements Runnable {
    final ServiceStateReceiver service;

    BluetoothOnResumeTask(ServiceStateReceiver serviceStateReceiver) {
        this.service = serviceStateReceiver;
    }

    @Override
    public final void run() {
        // With no monitoring or ranging requests nothing is started, so an idle service stays
        // stopped and only logs when it resumes.
        if (!this.service.service.monitoringRequests.isEmpty() || !this.service.service.rangingRequests.isEmpty()) {
            L.i(String.format(
                    "Bluetooth is ON: resuming scanning (monitoring: %d ranging:%d)",
                    this.service.service.monitoringRequests.size(),
                    this.service.service.rangingRequests.size()));
            this.service.service.startScanning();
        }
    }
}
