package com.zalvania.sdk.connection;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.zalvania.sdk.BRTThrowable;
import com.zalvania.sdk.Utils;
import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.ZalvaNiaConfig;
import com.zalvania.sdk.service.ScanHost;
import com.zalvania.sdk.stubs.ServerStandIn;
import com.zalvania.sdk.stubs.StandInBeacon;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A stand-in beacon, the server stand-in and an app connecting to the beacon as the SDK does. */
abstract class BeaconConnectionFixture {
	/**
	 * A hex string that Utils.fromString turns into the key bytes; ZalvaNiaConnectionTest compares
	 * the beacon's stored key against that conversion.
	 */
	static final String KEY = "0123456789abcdef0123456789abcdef";
	static final String UUID = "0b576e51-d43c-0153-a2df-2ca9249e1d00";

	final Application app = RuntimeEnvironment.getApplication();
	BluetoothAdapter adapter;
	ServerStandIn server;
	/**
	 * vendorData fixes the hardware type 3, battery 90 and temperature 23 that the connection
	 * tests read back.
	 */
	final StandInBeacon beacon = new StandInBeacon("C4:BE:84:00:00:01", "Desk", UUID, 10, 20, -59, -60).vendorData(3, 90, 23);
	/**
	 * Holds only the latest callback result; connect resets it to null so that an outcome from an
	 * earlier connection is not mistaken for the new one.
	 */
	final AtomicReference<Object> outcome = new AtomicReference<>();

	@Before
	public void setUp() throws Exception {
		adapter = ScanHost.enabledAdapter();
		server = new ServerStandIn().start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	final ConnectionCallback callback = new ConnectionCallback() {
		@Override
		public void onDisconnected() {
			outcome.set("disconnected");
		}

		@Override
		public void onAuthenticated(BeaconCharacteristics characteristics) {
			outcome.set(characteristics);
		}

		@Override
		public void onAuthenticationError(BRTThrowable error) {
			outcome.set(error);
		}
	};

	/** Connects as an app does, with the beacon as the scan reported it. */
	ZalvaNiaConnection connect(String key, long waitMillis) {
		ZalvaNia scanned = Utils.beaconFromLeScan(beacon.device(adapter), -60, beacon.scanRecord());
		ZalvaNiaConnection connection = new ZalvaNiaConnection(app, scanned, callback);
		// A null key leaves the app key unset, which the refusal test relies on.
		if (key != null) {
			connection.setAppKey(key);
		}
		outcome.set(null);
		connection.connect();
		// The first idle runs waitMillis of shadow time; the second runs whatever became due at
		// the new time.
		ShadowLooper.idleMainLooper(waitMillis, TimeUnit.MILLISECONDS);
		ShadowLooper.idleMainLooper();
		return connection;
	}

	BeaconCharacteristics authenticated() {
		// The message shows the actual outcome when it is not a BeaconCharacteristics.
		assertTrue(String.valueOf(outcome.get()), outcome.get() instanceof BeaconCharacteristics);
		return (BeaconCharacteristics) outcome.get();
	}

	static BRTThrowable write(ZalvaNiaConnection connection, ZalvaNiaConfig config) throws InterruptedException {
		return write(callback -> connection.setBeaconCharacteristic(config, callback));
	}

	/** Starts a write with a callback and returns its error, or null once it succeeded. */
	static BRTThrowable write(Consumer<WriteCallback> start) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AtomicReference<BRTThrowable> error = new AtomicReference<>();
		start.accept(new WriteCallback() {
			@Override
			public void onSuccess() {
				done.countDown();
			}

			@Override
			public void onError(BRTThrowable e) {
				error.set(e);
				done.countDown();
			}
		});
		// Waits up to 20 seconds of real time, so a write that never calls back fails the test
		// instead of hanging it.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		return error.get();
	}
}
