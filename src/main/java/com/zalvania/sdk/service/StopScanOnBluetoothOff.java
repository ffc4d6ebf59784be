/*
 * Runs on the service's scan handler after Bluetooth turns off. It cancels pending scan tasks,
 * stops the LE scan and forgets every seen beacon timestamp.
 */
package com.zalvania.sdk.service;

import com.zalvania.sdk.utils.L;

final class StopScanOnBluetoothOff implements Runnable {
	final ServiceStateReceiver stateReceiver;

	StopScanOnBluetoothOff(ServiceStateReceiver object) {
		this.stateReceiver = object;
	}

	@Override
	public final void run() {
		L.i("Bluetooth is OFF: stopping scanning");
		this.stateReceiver.service.cancelScanTasks();
		this.stateReceiver.service.stopScanning();
		this.stateReceiver.service.beaconTimestamps.clear();
	}
}
