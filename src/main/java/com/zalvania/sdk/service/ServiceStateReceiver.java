package com.zalvania.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ServiceStateReceiver extends BroadcastReceiver {
	final ZalvaNiaService service;

	ServiceStateReceiver(ZalvaNiaService paramZalvaNiaService) {
		this.service = paramZalvaNiaService;
	}

	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
			int state = intent.getIntExtra(
					"android.bluetooth.adapter.extra.STATE", -1);

			// 10 and 12 are BluetoothAdapter STATE_OFF and STATE_ON; the handling runs on the scan
			// thread, not the receiver thread.
			if (state == 10) {
				this.service.scanHandler.post(new StopScanOnBluetoothOff(this));
			} else if (state == 12) {
				this.service.scanHandler
						.post(new BluetoothOnResumeTask(this));
			}
		}
	}
}
