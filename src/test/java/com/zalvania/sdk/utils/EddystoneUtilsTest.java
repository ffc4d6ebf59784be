/*
 * Tests that EddystoneUtils.parseEddystone turns UID, URL and telemetry frames into Eddystone
 * fields, and that it yields null for an unknown URL scheme or an iBeacon record. Each frame is
 * wrapped by the eddystone helper into a full scan record and parsed with a Robolectric device,
 * whose address must come back as macAddress.
 */
package com.zalvania.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;

import com.zalvania.sdk.service.ScanHost;
import com.zalvania.sdk.stubs.StandInBeacon;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EddystoneUtilsTest {
	private final BluetoothAdapter adapter = ScanHost.enabledAdapter();
	private final BluetoothDevice device = adapter.getRemoteDevice("C4:BE:84:00:00:09");

	/** Flags, the Eddystone service UUID, then its service data: the frame. */
	private static ScanRecord eddystone(int... frame) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The service-data length byte counts the 0x16 type byte and the two UUID bytes ahead of
		// the frame, so the 20-byte UID frame gets 23.
		out.writeBytes(new byte[] { 0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xAA, (byte) 0xFE, (byte) (frame.length + 3), 0x16, (byte) 0xAA, (byte) 0xFE });
		for (int b : frame) {
			out.write(b);
		}
		return ScanRecord.parseFromBytes(out.toByteArray());
	}

	@Test
	public void uidFrameGivesNamespaceAndInstance() {
		Eddystone uid = EddystoneUtils.parseEddystone(device, -70, eddystone(0x00, 0xEB,
				0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0xA1, 0xA2, 0xA3, 0xA4, 0xA5, 0xA6, 0, 0), 0);
		assertTrue(uid.isUid());
		assertEquals("0102030405060708090a", uid.namespace);
		assertEquals("a1a2a3a4a5a6", uid.instance);
		// 0xEB read as a signed byte is 235 - 256 = -21.
		assertEquals(-21, uid.calibratedTxPower);
		assertEquals(-70, uid.rssi);
		assertEquals("C4:BE:84:00:00:09", uid.macAddress);
	}

	@Test
	public void urlFrameIsExpandedAndUrlsRoundTrip() {
		byte[] encoded = EddystoneUtils.urlToBytes("https://www.example.org/");
		int[] frame = new int[2 + encoded.length];
		frame[0] = 0x10;
		frame[1] = 0xEB;
		for (int i = 0; i < encoded.length; i++) {
			// Bytes at or above 0x80 sign-extend to negative ints here, but out.write keeps only
			// the low eight bits, so the frame bytes are unchanged.
			frame[2 + i] = encoded[i];
		}
		Eddystone url = EddystoneUtils.parseEddystone(device, -70, eddystone(frame), 0);
		assertTrue(url.isUrl());
		assertEquals("https://www.example.org/", url.url);

		byte[] bytes = EddystoneUtils.urlToBytes("http://abc.edu");
		// The first encoded byte is the scheme code, and encodedUrl expands the rest starting from
		// index 1.
		assertEquals("http://abc.edu", EddystoneUtils.urlScheme(bytes[0]) + EddystoneUtils.encodedUrl(bytes, 1));
		// An unknown scheme is no Eddystone URL.
		assertNull(EddystoneUtils.parseEddystone(device, -70, eddystone(0x10, 0xEB, 0x09, 'a', 'b'), 0));
	}

	@Test
	public void telemetryFrameGivesBatteryAndTemperature() {
		Eddystone tlm = EddystoneUtils.parseEddystone(device, -70, eddystone(0x20, 0x00,
				0x0B, 0xB8, 0x17, 0x80, 0, 0, 0x01, 0x00, 0, 0, 0, 0x0A), 1234L);
		// Battery is 0x0BB8 = 3000; temperature is 0x17 + 0x80/256 = 23.5; the counter is
		// 0x00000100 = 256; uptime is 10 tenths of a second, which is 1000 ms.
		assertEquals(3000, tlm.telemetry.batteryVoltage);
		assertEquals(23.5, tlm.telemetry.temperature, 0);
		assertEquals(256, tlm.telemetry.packetCounter);
		assertEquals(1000, tlm.telemetry.uptimeMillis);
		assertEquals(Long.valueOf(1234L), tlm.telemetryLastSeenMillis);
		assertFalse(tlm.isUid());
		// Signed 8.8 temperature, unsigned 32-bit counters.
		tlm = EddystoneUtils.parseEddystone(device, -70, eddystone(0x20, 0x00,
				0x0B, 0xB8, 0xFF, 0x80, 0x80, 0, 0, 0, 0xFF, 0xFF, 0xFF, 0xFF), 1234L);
		// 0xFF80 is -1 + 0.5; the counter 0x80000000 and the uptime 0xFFFFFFFF × 100 only fit if
		// they are read as unsigned values.
		assertEquals(-0.5, tlm.telemetry.temperature, 0);
		assertEquals(2147483648L, tlm.telemetry.packetCounter);
		assertEquals(429496729500L, tlm.telemetry.uptimeMillis);
	}

	@Test
	public void anIBeaconIsNoEddystone() {
		StandInBeacon beacon = new StandInBeacon("C4:BE:84:00:00:01", "b", "0b576e51-d43c-0153-a2df-2ca9249e1d00", 1, 2, -59, -60);
		// An iBeacon record carries manufacturer data and no Eddystone service data.
		assertNull(EddystoneUtils.parseEddystone(device, -60, ScanRecord.parseFromBytes(beacon.scanRecord()), 0));
	}
}
