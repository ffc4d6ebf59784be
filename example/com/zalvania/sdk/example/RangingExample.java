package com.zalvania.sdk.example;

import android.content.Context;
import android.os.RemoteException;

import com.zalvania.sdk.BRTRegion;
import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.ZalvaNiaManager;
import com.zalvania.sdk.service.ScanHost;
import com.zalvania.sdk.service.ZalvaNiaService;
import com.zalvania.sdk.stubs.StandInBeacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's example: an app connects a ZalvaNiaManager, ranges every beacon and prints each one
 * that it gets. Robolectric plays the Android host (it creates and binds ZalvaNiaService), and two
 * stand-in beacons advertise. Run it with {@code mvn -B -q test -Dtest=RangingExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class RangingExample {

	/** The app's side. */
	static ZalvaNiaManager startRanging(Context context) {
		final ZalvaNiaManager manager = new ZalvaNiaManager(context);
		// Every value but the identifier is null, so the region sets no uuid, MAC address, major
		// or minor.
		final BRTRegion region = new BRTRegion("all beacons", null, null, null, null);
		manager.setRangingListener(result -> {
			for (ZalvaNia beacon : result.beacons) {
				System.out.printf("uuid=%s major=%d minor=%d rssi=%d%n", beacon.getUuid(), beacon.getMajor(),
						beacon.getMinor(), beacon.getRssi());
			}
		});
		// Ranging is started from the connect callback, once the service is ready, not right after
		// construction.
		manager.connect(() -> {
			try {
				manager.startRanging(region);
			} catch (RemoteException e) {
				// A RemoteException is only printed, so ranging stays off and the test still runs
				// its scan cycles.
				System.out.println("could not start ranging: " + e);
			}
		});
		return manager;
	}

	@Test
	public void run() {
		// The adapter is enabled and the service bound before the manager is created and connects.
		ScanHost.enabledAdapter();
		ZalvaNiaService service = ScanHost.bindScanningService();
		ZalvaNiaManager manager = startRanging(RuntimeEnvironment.getApplication());
		StandInBeacon[] beacons = {
				new StandInBeacon("C4:BE:84:00:00:01", "desk", "0b576e51-d43c-0153-a2df-2ca9249e1d00", 10, 1, -59, -62),
				new StandInBeacon("C4:BE:84:00:00:02", "door", "0b576e51-d43c-0153-a2df-2ca9249e1d00", 10, 2, -59, -75) };
		for (int cycle = 1; cycle <= 2; cycle++) {
			System.out.println("scan cycle " + cycle);
			ScanHost.scan(service, 1000, beacons);
		}
		// Disconnects after both cycles have been scanned and printed.
		manager.disconnect();
	}
}
