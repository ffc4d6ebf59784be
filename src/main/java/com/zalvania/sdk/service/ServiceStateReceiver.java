/*
 * Listens for Bluetooth adapter state changes for a ZalvaNiaService. It posts a stop task when the
 * adapter turns off and a resume task when it turns on.
 */
package com.zalvania.sdk.service;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ServiceStateReceiver extends BroadcastReceiver {
	final ZalvaNiaService service;

	ServiceStateReceiver(ZalvaNiaService zalvaNiaService) {
		this.service = zalvaNiaService;
	}

	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			// A missing extra yields -1, and intermediate states such as turning on or off match
			// neither branch, so they are ignored.
			int state = intent.getIntExtra(
					BluetoothAdapter.EXTRA_STATE, -1);

			// The handling runs on the scan thread, not the receiver thread.
			if (state == BluetoothAdapter.STATE_OFF) {
				this.service.scanHandler.post(new StopScanOnBluetoothOff(this));
			} else if (state == BluetoothAdapter.STATE_ON) {
				this.service.scanHandler
						.post(new BluetoothOnResumeTask(this));
			}
		}
	}
}
