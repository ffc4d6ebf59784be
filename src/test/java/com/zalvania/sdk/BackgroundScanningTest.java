/*
 * Checks background scanning end to end under Robolectric. ZalvaNiaManager asks for
 * BRTScanService, the test plays the system by starting the service the intent names, ScanHost
 * feeds it test advertisements, and the result is read from the last scan broadcast. It also
 * checks the ISBACKGROUND flag that lets ZalvaNiaReceiver restart the service after boot, and how
 * the manager tells whether monitoring is running.
 */
package com.zalvania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zalvania.sdk.receiver.ZalvaNiaReceiver;
import com.zalvania.sdk.service.BRTScanService;
import com.zalvania.sdk.service.ScanHost;
import com.zalvania.sdk.stubs.StandInBeacon;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BackgroundScanningTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Both test beacons share the UUID; only this one has major 7, the major that the tests'
	 * regions ask for.
	 */
	private final StandInBeacon inRegion = new StandInBeacon("00:11:22:33:44:01", "in", UtilsTest.UUID, 7, 1, -59, -60);
	/**
	 * Major 8 with the stronger RSSI (-50 against -60), so it is excluded by the region filter,
	 * not by its signal.
	 */
	private final StandInBeacon otherMajor = new StandInBeacon("00:11:22:33:44:02", "out", UtilsTest.UUID, 8, 1, -59, -50);
	private BluetoothAdapter adapter;
	private ZalvaNiaManager manager;

	@Before
	public void setUp() {
		adapter = ScanHost.enabledAdapter();
		manager = new ZalvaNiaManager(app);
	}

	/**
	 * The preferences file in which BRTScanService.onCreate stores ISBACKGROUND as true.
	 */
	private SharedPreferences background() {
		return app.getSharedPreferences("BACKGROUNDSERVICE", Context.MODE_PRIVATE);
	}

	/** The system's part: starts the service that the intent names. */
	private static ServiceController<BRTScanService> startFrom(Intent intent) {
		assertEquals(BRTScanService.class.getName(), intent.getComponent().getClassName());
		// Robolectric does not start services by itself, so the test creates the service and
		// delivers one start command with startId 1.
		return Robolectric.buildService(BRTScanService.class, intent).create().startCommand(0, 1);
	}

	private List<ZalvaNia> lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if ("com.zalvania.sdk.message.scan".equals(sent.get(i).getAction())) {
				// Without the SDK's class loader, the ZalvaNia parcelables in the extra could not
				// be unparcelled.
				sent.get(i).setExtrasClassLoader(ZalvaNia.class.getClassLoader());
				return sent.get(i).getParcelableArrayListExtra("DATA_LIST");
			}
		}
		// Null when no scan broadcast was sent, so a caller's size() call throws.
		return null;
	}

	@Test
	public void monitoringForRegionScansInTheBackgroundUntilStopped() {
		manager.startMonitoringForRegion(new BRTRegion("bg", UtilsTest.UUID, null, 7, null));
		ServiceController<BRTScanService> controller = startFrom(shadowOf(app).getNextStartedService());
		assertTrue(background().getBoolean("ISBACKGROUND", false));

		ScanHost.scan(controller.get(), 1000, inRegion, otherMajor);
		List<ZalvaNia> beacons = lastBroadcast();
		// Of the two beacons, only the major-7 one passes the region filter.
		assertEquals(1, beacons.size());
		assertEquals("00:11:22:33:44:01", beacons.get(0).getMacAddress());

		manager.stopMonitoringForRegion();
		assertEquals(BRTScanService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		controller.destroy();
		// After destroy, the test expects the flag to be cleared and no LE scan callback to be
		// left on the adapter.
		assertFalse(background().getBoolean("ISBACKGROUND", true));
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void receiverRestartsTheServiceAfterBootOnlyWhenItRanInTheBackground() {
		new ZalvaNiaReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// With no saved background state, a boot broadcast starts nothing.
		assertNull(shadowOf(app).getNextStartedService());

		manager.startMonitoringForRegion(new BRTRegion("bg", UtilsTest.UUID, "00:11:22:33:44:01", 7, null));
		startFrom(shadowOf(app).getNextStartedService()).destroy();
		// Set again because destroying the service clears the flag, as the first test checks.
		background().edit().putBoolean("ISBACKGROUND", true).commit();
		new ZalvaNiaReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent restart = shadowOf(app).getNextStartedService();
		restart.setExtrasClassLoader(BRTRegion.class.getClassLoader());
		// The restart intent carries the saved region, MAC included, and TYPE_SCAN 1.
		assertEquals(new BRTRegion("bg", UtilsTest.UUID, "00:11:22:33:44:01", 7, null), restart.getParcelableExtra("TYPE_REGION"));
		assertEquals(1, restart.getIntExtra("TYPE_SCAN", 0));
		ServiceController<BRTScanService> controller = startFrom(restart);
		ScanHost.scan(controller.get(), 1000, inRegion);
		assertEquals(1, lastBroadcast().size());
	}

	@Test
	public void isMonitoringForRegionAsksTheRunningServices() {
		assertFalse(manager.isMonitoringForRegion());
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, BRTScanService.class);
		List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
		services.add(running);
		// Lists BRTScanService among the running services, which the manager reads from
		// ActivityManager.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
		assertTrue(manager.isMonitoringForRegion());
	}
}
