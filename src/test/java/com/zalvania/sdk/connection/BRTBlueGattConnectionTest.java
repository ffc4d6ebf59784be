/*
 * Checks that BRTBlueGattConnection connects over GATT to a StandInBeacon serving its
 * characteristics. It verifies that the connection and a successful service discovery are reported
 * in order through BRTGattConnectionCallback, and that the discovered services can then be listed.
 */
package com.zalvania.sdk.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattService;

import com.zalvania.sdk.service.ScanHost;
import com.zalvania.sdk.stubs.StandInBeacon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BRTBlueGattConnectionTest {

	@Test
	public void connectsToTheBeaconAndListsItsServices() {
		new StandInBeacon("C4:BE:84:00:00:01", "Desk", ZalvaNiaConnectionTest.UUID, 1, 2, -59, -60)
				.serveGatt(ScanHost.enabledAdapter(), 3, 5, false);
		BRTBlueGattConnection connection = new BRTBlueGattConnection(RuntimeEnvironment.getApplication(), "c4:be:84:00:00:01");
		List<String> events = new ArrayList<>();
		connection.setGattConnectionCallback(new BRTGattConnectionCallback() {
			@Override
			public void onConnected() {
				events.add("connected");
			}

			@Override
			public void onServicesDiscovered(boolean success, int status) {
				events.add("discovered " + success + " " + status);
			}

			@Override
			public void onDisConnected(int status) {
				events.add("disconnected " + status);
			}
		});
		connection.connect();
		// Services are null until the discovery callbacks run on the main looper.
		assertNull(connection.getService());
		ShadowLooper.idleMainLooper();
		// Discovery reports success with status 0, and connected comes first.
		assertEquals(List.of("connected", "discovered true 0"), events);
		assertTrue(connection.isConnected());
		List<String> services = new ArrayList<>();
		for (BluetoothGattService service : connection.getService()) {
			services.add(service.getUuid().toString());
		}
		// Sorting makes the comparison independent of the order in which the services are
		// returned.
		Collections.sort(services);
		assertEquals(List.of("b0702880-a295-a8ab-f734-031a98a512de", "f000ffc0-0451-4000-b000-000000000000"), services);
		// Closed at the end so the connection does not carry over into later tests.
		connection.close();
	}
}
