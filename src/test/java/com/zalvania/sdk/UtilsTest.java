package com.zalvania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import com.zalvania.sdk.stubs.StandInBeacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	/**
	 * Written in lower case so the tests can show that a parsed uuid comes back upper case;
	 * ZalvaNiaManagerTest reuses it.
	 */
	static final String UUID = "0b576e51-d43c-0153-a2df-2ca9249e1d00";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The restart test sets and reads the adapter's state through this same object.
	 */
	private final BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

	private ZalvaNia parse(StandInBeacon beacon, int rssi) {
		return Utils.beaconFromLeScan(beacon.device(adapter), rssi, beacon.scanRecord());
	}

	@Test
	public void beaconFromLeScanReadsTheIBeaconFields() {
		ZalvaNia first = parse(new StandInBeacon("00:11:22:33:44:55", "one", UUID, 1, 2, -59, 0), -60);
		assertEquals(UUID.toUpperCase(), first.getUuid());
		assertEquals("00:11:22:33:44:55", first.getMacAddress());
		assertEquals(1, first.getMajor());
		assertEquals(2, first.getMinor());
		assertEquals(-59, first.getMeasuredPower());
		assertEquals(-60, first.getRssi());

		// Major 65535 and minor 40000 check that the two-byte fields are read unsigned: read
		// signed, 40000 would come out as -25536.
		ZalvaNia second = parse(new StandInBeacon("66:77:88:99:AA:BB", "two", "e2c56db5-dffb-48d2-b060-d0f5a71096e0", 65535, 40000, -70, 0), -80);
		assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", second.getUuid());
		assertEquals(65535, second.getMajor());
		assertEquals(40000, second.getMinor());
		assertEquals(-70, second.getMeasuredPower());
	}

	@Test
	public void isBeaconInRegionMatchesEachGivenField() {
		ZalvaNia beacon = parse(new StandInBeacon("00:11:22:33:44:55", "one", UUID, 1, 2, -59, 0), -60);
		// A region whose fields are all null matches any beacon.
		assertTrue(Utils.isBeaconInRegion(beacon, new BRTRegion("all", null, null, null, null)));
		assertTrue(Utils.isBeaconInRegion(beacon, new BRTRegion("r", UUID.toUpperCase(), "00:11:22:33:44:55", 1, 2)));
		// Each failing region differs from the beacon in one field only: here the uuid, then the
		// major, the minor and the last digit of the MAC.
		assertFalse(Utils.isBeaconInRegion(beacon, new BRTRegion("r", "e2c56db5-dffb-48d2-b060-d0f5a71096e0", null, null, null)));
		assertFalse(Utils.isBeaconInRegion(beacon, new BRTRegion("r", UUID, null, 3, null)));
		assertFalse(Utils.isBeaconInRegion(beacon, new BRTRegion("r", UUID, null, 1, 3)));
		assertFalse(Utils.isBeaconInRegion(beacon, new BRTRegion("r", null, "00:11:22:33:44:56", null, null)));
	}

	@Test
	public void beaconAndRegionSurviveAParcel() {
		ZalvaNia beacon = parse(new StandInBeacon("00:11:22:33:44:55", "one", UUID, 1, 2, -59, 0), -60);
		BRTRegion region = new BRTRegion("r", UUID, "00:11:22:33:44:55", 1, null);
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(beacon, 0);
		parcel.writeParcelable(region, 0);
		// Both objects share one parcel, so reading must start again from the front; without the
		// rewind the reads would begin past the written data.
		parcel.setDataPosition(0);
		ZalvaNia beaconCopy = parcel.readParcelable(ZalvaNia.class.getClassLoader());
		BRTRegion regionCopy = parcel.readParcelable(BRTRegion.class.getClassLoader());
		assertEquals(beacon, beaconCopy);
		assertEquals(beacon.getUuid(), beaconCopy.getUuid());
		assertEquals(2, beaconCopy.getMinor());
		assertEquals(-60, beaconCopy.getRssi());
		assertEquals(region, regionCopy);
		// A region minor left null comes back null rather than 0.
		assertEquals(null, regionCopy.getMinor());
	}

	/**
	 * Builds the beacon directly so that only measured power and rssi vary between calls.
	 */
	private static ZalvaNia withSignal(int measuredPower, int rssi) {
		return new ZalvaNia(UUID, null, "00:11:22:33:44:55", 1, 1, measuredPower, rssi, 0, 0, 0, (byte) 0, 0, false);
	}

	@Test
	public void accuracyAndProximityFollowTheSignal() {
		assertEquals(-1, Utils.computeAccuracy(withSignal(-59, 0)), 0);
		assertEquals(-1, Utils.computeAccuracy(withSignal(0, -60)), 0);
		// An rssi of -50 is stronger than the measured power of -59, so the accuracy is below 1;
		// the weaker -90 gives a larger value.
		double near = Utils.computeAccuracy(withSignal(-59, -50));
		double far = Utils.computeAccuracy(withSignal(-59, -90));
		assertTrue(near >= 0 && near < 1);
		assertTrue(far > near);
		assertEquals(Proximity.UNKNOWN, Utils.proximityFromAccuracy(-1));
		assertEquals(Proximity.IMMEDIATE, Utils.proximityFromAccuracy(0.4));
		// 3.0 is still NEAR while 3.1 is FAR, so the boundary lies between them.
		assertEquals(Proximity.NEAR, Utils.proximityFromAccuracy(3.0));
		assertEquals(Proximity.FAR, Utils.proximityFromAccuracy(3.1));
	}

	@Test
	public void restartBluetoothTurnsTheAdapterOffAndOnAgain() {
		shadowOf(adapter).setEnabled(true);
		// The callback overrides nothing; the test judges the restart by the adapter's state
		// alone.
		Utils.restartBluetooth(context, new RestartCallback() {
		});
		// The adapter is off as soon as restartBluetooth returns, before any broadcast arrives.
		assertFalse(adapter.isEnabled());
		// The system announces the adapter's new state.
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		// Only once the STATE_OFF broadcast reaches its receiver on the main looper is the adapter
		// switched back on.
		ShadowLooper.idleMainLooper();
		assertTrue(adapter.isEnabled());
	}
}
