/*
 * Runs on the scan handler when Bluetooth turns off: it cancels pending scan tasks, stops scanning
 * and drops the beacons collected since the last update.
 */
package com.zalvania.sdk.service;

import com.zalvania.sdk.utils.L;

final class BluetoothOffTask implements Runnable {
    final BluetoothStateReceiver receiver;

    BluetoothOffTask(BluetoothStateReceiver bluetoothStateReceiver) {
        this.receiver = bluetoothStateReceiver;
    }

    @Override
    public final void run() {
        L.i("Bluetooth is OFF: stopping scanning");
        this.receiver.service.cancelScanTasks();
        this.receiver.service.stopScanning();
        this.receiver.service.beaconTimestamps.clear();
    }
}
