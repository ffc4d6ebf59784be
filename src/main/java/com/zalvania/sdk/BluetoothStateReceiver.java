/*
 * Restarts the Bluetooth adapter: an intent whose EXTRA_STATE is STATE_OFF makes the receiver ask
 * the adapter to enable, and STATE_ON unregisters it, so it reacts to one off-then-on cycle.
 */
package com.zalvania.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Used by {@link Utils#restartBluetooth}: turns the adapter on again once it is off, then stops
 * listening.
 */
final class BluetoothStateReceiver extends BroadcastReceiver {
	private final BluetoothAdapter bluetoothAdapter;
	private final RestartCallback restartCallback;

	BluetoothStateReceiver(BluetoothAdapter bluetoothAdapter, RestartCallback restartCallback) {
		this.bluetoothAdapter = bluetoothAdapter;
		this.restartCallback = restartCallback;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra reads as -1, which matches neither state, so such an intent is ignored.
		int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
		if (state == BluetoothAdapter.STATE_OFF) {
			bluetoothAdapter.enable();
		} else if (state == BluetoothAdapter.STATE_ON) {
			context.unregisterReceiver(this);
		}
	}
}
