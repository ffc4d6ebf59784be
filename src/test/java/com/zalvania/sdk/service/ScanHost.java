package com.zalvania.sdk.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;

import com.zalvania.sdk.stubs.StandInBeacon;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** Plays the system's part for the scanning services: binding, the adapter and the passing of time. */
public final class ScanHost {
	private ScanHost() {
	}

	public static BluetoothAdapter enabledAdapter() {
		Application app = RuntimeEnvironment.getApplication();
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// Turns Bluetooth on, so that the scanning code finds it enabled.
		shadowOf(adapter).setEnabled(true);
		return adapter;
	}

	/** Creates the scanning service and hands its binder to whoever binds it. */
	public static ZalvaNiaService bindScanningService() {
		Application app = RuntimeEnvironment.getApplication();
		ZalvaNiaService service = Robolectric.setupService(ZalvaNiaService.class);
		// Without this, binding the service would not get its binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZalvaNiaService.class), service.onBind(null));
		return service;
	}

	/**
	 * Delivers what is pending, lets the beacons advertise to the running scan, then lets the given
	 * time pass on the scan thread and delivers the replies.
	 */
	public static void scan(ZalvaNiaService service, long millis, StandInBeacon... beacons) {
		ShadowLooper scanLooper = shadowOf(service.scanHandler.getLooper());
		// Pending main-thread work runs first so that the scan is registered. advertise reaches
		// only the callbacks registered at that moment.
		ShadowLooper.idleMainLooper();
		scanLooper.idle();
		BluetoothAdapter adapter = service.bluetoothAdapter;
		for (StandInBeacon beacon : beacons) {
			beacon.advertise(adapter);
		}
		// Moving the clock forward makes the scan thread's delayed work due; the idle below then
		// runs it.
		ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
		scanLooper.idle();
		// Replies posted from the scan thread reach the main thread only when it is idled last.
		ShadowLooper.idleMainLooper();
	}

	/** The foreground and background scan periods that the service holds. */
	public static ScanPeriodData[] periods(ZalvaNiaService service) {
		return new ScanPeriodData[] { service.foregroundScanPeriod, service.backgroundScanPeriod };
	}
}
