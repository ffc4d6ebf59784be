/*
 * Drives ZalvaNiaManager against a real ZalvaNiaService under Robolectric. ScanHost binds the
 * service, feeds StandInBeacon advertisements to its scan and advances the clock. A typical test
 * connects the manager, starts ranging or monitoring for BRTRegions, and then checks what reached
 * the listeners installed in setUp. Ranging results are collected in ranged, while readiness and
 * region entries and exits are recorded as strings in events. Further tests cover the Bluetooth
 * checks, disconnecting, filtering to vendor beacons, scan errors, and when scan periods reach the
 * service.
 */
package com.zalvania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.zalvania.sdk.service.RangingResult;
import com.zalvania.sdk.service.ScanHost;
import com.zalvania.sdk.service.ScanPeriodData;
import com.zalvania.sdk.service.ZalvaNiaService;
import com.zalvania.sdk.stubs.StandInBeacon;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ZalvaNiaManagerTest {
	static final String UUID = UtilsTest.UUID;
	static final String OTHER_UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

	private final Application app = RuntimeEnvironment.getApplication();
	private final StandInBeacon near = new StandInBeacon("00:11:22:33:44:01", "near", UUID, 1, 1, -59, -50);
	private final StandInBeacon far = new StandInBeacon("00:11:22:33:44:02", "far", UUID, 1, 2, -59, -80);
	private final StandInBeacon otherMajor = new StandInBeacon("00:11:22:33:44:03", "major2", UUID, 2, 1, -59, -60);
	private final StandInBeacon otherUuid = new StandInBeacon("00:11:22:33:44:04", "other", OTHER_UUID, 1, 1, -59, -40);
	private final List<RangingResult> ranged = new ArrayList<>();
	/**
	 * Ready, enter and exit callbacks append here in the order they arrive, so assertions can
	 * check their sequence.
	 */
	private final List<String> events = new ArrayList<>();
	private BluetoothAdapter adapter;
	private ZalvaNiaService service;
	private ZalvaNiaManager manager;

	@Before
	public void setUp() {
		// The adapter is enabled and the service registered for binding before the manager exists,
		// so that the bindService call in connect finds a binder to hand over.
		adapter = ScanHost.enabledAdapter();
		service = ScanHost.bindScanningService();
		manager = new ZalvaNiaManager(app);
		manager.setRangingListener(ranged::add);
		manager.setMonitoringListener(new MonitoringListener() {
			@Override
			public void onEnteredRegion(BRTRegion region, List<ZalvaNia> beacons) {
				events.add("enter " + region.getIdentifier() + " " + beacons.size());
			}

			@Override
			public void onExitedRegion(BRTRegion region, List<ZalvaNia> beacons) {
				events.add("exit " + region.getIdentifier() + " " + beacons.size());
			}
		});
	}

	private void connect() {
		// Idling the main looper delivers the service connection, which is what triggers the ready
		// callback.
		manager.connect(() -> events.add("ready"));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Encodes each beacon as major * 10 + minor: far (1, 2) becomes 12 and otherMajor (2, 1)
	 * becomes 21. The list keeps the order of the result.
	 */
	private static List<Integer> minors(RangingResult result) {
		List<Integer> minors = new ArrayList<>();
		for (ZalvaNia beacon : result.beacons) {
			minors.add(beacon.getMajor() * 10 + beacon.getMinor());
		}
		return minors;
	}

	@Test
	public void bluetoothChecksFollowTheDeviceAndTheManifest() {
		// The BLE feature is declared first, since hasBluetoothle reads it from the package
		// manager.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		assertTrue(manager.hasBluetoothle());
		assertTrue(manager.checkPermissionsAndService());
		assertTrue(manager.isBluetoothEnabled());
		shadowOf(adapter).setEnabled(false);
		assertFalse(manager.isBluetoothEnabled());
	}

	@Test
	public void connectReportsReadyAndDisconnectUnbinds() throws Exception {
		connect();
		assertEquals(List.of("ready"), events);
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		// disconnect drops the binding that connect made.
		manager.disconnect();
		assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
		// Not connected any more: nothing reaches the service.
		manager.startRanging(new BRTRegion("all", null, null, null, null));
		ScanHost.scan(service, 1000, near);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		assertTrue(ranged.isEmpty());
	}

	@Test
	public void rangingReportsTheRegionsBeaconsStrongestFirstUntilStopped() throws Exception {
		connect();
		// uuid and major 1 match near and far only; otherUuid is excluded although it is the
		// strongest.
		BRTRegion region = new BRTRegion("uuid-major", UUID.toUpperCase(), null, 1, null);
		manager.startRanging(region);
		// far is advertised before near, yet the result lists near (-50) as 11 before far (-80) as
		// 12, so the order comes from the signal, not from arrival.
		ScanHost.scan(service, 1000, far, near, otherMajor, otherUuid);
		assertEquals(1, ranged.size());
		assertEquals(region, ranged.get(0).region);
		assertEquals(List.of(11, 12), minors(ranged.get(0)));

		manager.stopRanging(region);
		// Two more scans after stopRanging add no result, and the adapter is left with no LE scan
		// callback.
		ScanHost.scan(service, 1000, far, near);
		ScanHost.scan(service, 1000, far, near);
		assertEquals(1, ranged.size());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void withBrightBeaconsEnabledOnlyTheVendorsBeaconsAreRanged() throws Exception {
		// Set before connect; with it on, near, which carries no vendor data, is dropped.
		manager.setEnableBrightBeacon(true);
		connect();
		manager.startRanging(new BRTRegion("all", null, null, null, null));
		StandInBeacon vendor = new StandInBeacon("00:11:22:33:44:05", "vendor", UUID, 1, 5, -59, -70).vendorData(3, 80, 21);
		ScanHost.scan(service, 1000, near, vendor);
		assertEquals(List.of(15), minors(ranged.get(0)));
		ZalvaNia seen = ranged.get(0).beacons.get(0);
		assertEquals(3, seen.getHardwareType());
		assertEquals(80, seen.getBattery());
		assertEquals(21, seen.getTemperature());
	}

	@Test
	public void overlappingRegionsEachGetEveryBeaconTheyMatch() throws Exception {
		// Background scanning for 1000 ms with no pause, as in the monitoring test.
		manager.setBackgroundScanPeriod(1000, 0);
		connect();
		manager.startRanging(new BRTRegion("all", null, null, null, null));
		manager.startRanging(new BRTRegion("major1", UUID, null, 1, null));
		manager.startMonitoring(new BRTRegion("monitored", UUID, null, 1, null));
		ScanHost.scan(service, 1000, far, near, otherMajor);
		assertEquals(2, ranged.size());
		for (RangingResult result : ranged) {
			// "all" lists all three strongest first: near 11 (-50), otherMajor 21 (-60), far 12
			// (-80). "major1" gets near and far only.
			assertEquals(result.region.getIdentifier().equals("all") ? List.of(11, 21, 12) : List.of(11, 12), minors(result));
		}
		// Ranging two regions does not disturb monitoring: one enter carrying the two matching
		// beacons.
		assertEquals(List.of("ready", "enter monitored 2"), events);
	}

	@Test
	public void monitoringReportsEnterThenExitAfterTheBeaconFallsSilent() throws Exception {
		manager.setBackgroundScanPeriod(1000, 0);
		connect();
		BRTRegion region = new BRTRegion("major1", UUID, null, 1, null);
		manager.startMonitoring(region);
		// otherMajor has major 2, so the monitored region sees nothing and no event is recorded.
		ScanHost.scan(service, 1000, otherMajor);
		assertEquals(List.of("ready"), events);
		ScanHost.scan(service, 1000, near, far);
		ScanHost.scan(service, 1000, near, far);
		assertEquals(List.of("ready", "enter major1 2"), events);
		// The beacons fall silent for longer than the expiry.
		Thread.sleep(5100);
		ScanHost.scan(service, 1000);
		assertEquals(List.of("ready", "enter major1 2", "exit major1 2"), events);
		// One comes back and falls silent again: the exit holds only the beacons of the last visit.
		ScanHost.scan(service, 1000, near);
		Thread.sleep(5100);
		ScanHost.scan(service, 1000);
		assertEquals(List.of("ready", "enter major1 2", "exit major1 2", "enter major1 1", "exit major1 1"), events);

		// After stopMonitoring, near reappearing adds no event, so the count stays at five.
		manager.stopMonitoring(region);
		ScanHost.scan(service, 1000, near);
		assertEquals(5, events.size());
	}

	@Test
	public void errorListenerHearsWhenTheLeScanCannotStart() throws Exception {
		List<Integer> errors = new ArrayList<>();
		manager.setErrorListener(errors::add);
		connect();
		// Bluetooth is on but LE is not available: the adapter refuses the scan.
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		manager.startRanging(new BRTRegion("all", null, null, null, null));
		ScanHost.scan(service, 1000, near);
		// Exactly one error is reported, and no ranging result comes through.
		assertEquals(List.of(ZalvaNiaService.ERROR_COULD_NOT_START_LOW_ENERGY_SCANNING), errors);
		assertTrue(ranged.isEmpty());
	}

	@Test
	public void scanPeriodsAreSentOnceConnectedOrAtOnce() {
		manager.setForegroundScanPeriod(2000, 500);
		// Before connect the new foreground period stays in the manager; the service still holds
		// 1000 and 0.
		ScanHost.scan(service, 0);
		assertEquals(new ScanPeriodData(1000, 0), ScanHost.periods(service)[0]);
		// Connecting sends the pending foreground period to the service.
		connect();
		ScanHost.scan(service, 0);
		assertEquals(new ScanPeriodData(2000, 500), ScanHost.periods(service)[0]);
		// Once connected, a background period is sent at once and lands in the second slot
		// returned by ScanHost.periods.
		manager.setBackgroundScanPeriod(3000, 7000);
		ScanHost.scan(service, 0);
		assertEquals(new ScanPeriodData(3000, 7000), ScanHost.periods(service)[1]);
	}
}
