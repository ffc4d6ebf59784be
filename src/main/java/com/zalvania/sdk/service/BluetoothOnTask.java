/*
 * Posted by BluetoothStateReceiver when the adapter reports STATE_ON; resumes scanning on the scan
 * handler.
 */
package com.zalvania.sdk.service;

import com.zalvania.sdk.utils.L;

final class BluetoothOnTask implements Runnable {
    final BluetoothStateReceiver receiver;

    BluetoothOnTask(BluetoothStateReceiver bluetoothStateReceiver) {
        this.receiver = bluetoothStateReceiver;
    }

    @Override
    public final void run() {
        // Scanning resumes only if at least one monitoring or ranging request exists; otherwise
        // the task does nothing.
        if (!this.receiver.service.monitoringRequests.isEmpty() || !this.receiver.service.rangingRequests.isEmpty()) {
            L.i(String.format("Bluetooth is ON: resuming scanning (monitoring: %d ranging:%d)",
                    this.receiver.service.monitoringRequests.size(), this.receiver.service.rangingRequests.size()));
            this.receiver.service.startScanning();
        }
    }
}
