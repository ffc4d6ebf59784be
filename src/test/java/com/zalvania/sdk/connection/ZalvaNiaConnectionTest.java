package com.zalvania.sdk.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.zalvania.sdk.BRTThrowable;
import com.zalvania.sdk.Utils;
import com.zalvania.sdk.ZalvaNiaConfig;
import com.zalvania.sdk.ZalvaNiaPower;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ZalvaNiaConnectionTest extends BeaconConnectionFixture {
	@Test
	public void connectAuthenticatesAndReadsTheBeacon() throws Exception {
		beacon.serveGatt(adapter, 3, 5, false);
		ZalvaNiaConnection connection = connect(KEY, 500);
		BeaconCharacteristics characteristics = authenticated();
		assertTrue(connection.isConnected());
		assertEquals("Desk", characteristics.getName());
		// The uuid is read back without dashes, in the lower case it was given.
		assertEquals(UUID.replace("-", ""), characteristics.getUuid());
		assertEquals(10, characteristics.getMajor());
		assertEquals(20, characteristics.getMinor());
		assertEquals(-59, characteristics.getMeasuredPower());
		assertEquals(ZalvaNiaPower.ZalvaNiaPowerLevelMinus20, characteristics.getTxPower());
		assertEquals(800, characteristics.getAdvertisingIntervalMillis());
		assertEquals(90, characteristics.getBattery());
		assertEquals(23, characteristics.getTemperature());
		assertEquals(3, characteristics.getHardwareType());
		assertEquals(5, characteristics.getFirmwareNum());
		assertEquals(0, characteristics.getLightIntervalMillis());
		assertEquals(600, characteristics.getTemperatureIntervalMillis());
		assertEquals(3600, characteristics.getBatteryIntervalMillis());
		assertTrue(characteristics.isAutoSleepEnable());
		// The key that authenticated the app to the beacon.
		assertArrayEquals(Utils.fromString(KEY), beacon.value(0x88));
		// The beacon's data reach the server.
		long end = System.currentTimeMillis() + 20000;
		while (server.deviceInfos.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		// The server receives the MAC in lower case without colons, and the major as a string.
		assertEquals("c4be84000001", server.deviceInfos.get(0).getString("id"));
		assertEquals("10", server.deviceInfos.get(0).getString("major"));
	}

	@Test
	public void withoutAnAppKeyTheBeaconRefusesTheConnection() {
		beacon.serveGatt(adapter, 3, 5, false);
		connect(null, 500);
		// Without a key the beacon refuses, and the callback receives error code 19.
		assertEquals(19, ((BRTThrowable) outcome.get()).getErrorCode());
	}

	@Test
	public void aPeerThatNeverAnswersTimesOut() {
		beacon.serveGatt(adapter, 3, 5, true);
		ZalvaNiaConnection connection = connect(KEY, 500);
		// After 500 ms of shadow time no outcome has been reported yet.
		assertNull(outcome.get());
		// 30 seconds of shadow time bring the timeout, reported as code -1 with the text
		// "Timeout".
		ShadowLooper.idleMainLooper(Duration.ofSeconds(30).toMillis(), TimeUnit.MILLISECONDS);
		BRTThrowable error = (BRTThrowable) outcome.get();
		assertEquals(-1, error.getErrorCode());
		assertEquals("Timeout", error.getError());
		// Connecting again with the same object reports its failure too.
		outcome.set(null);
		connection.connect();
		// The second attempt gets 31 seconds of shadow time to reach its own timeout.
		ShadowLooper.idleMainLooper(Duration.ofSeconds(31).toMillis(), TimeUnit.MILLISECONDS);
		assertEquals("Timeout", ((BRTThrowable) outcome.get()).getError());
	}

	@Test
	public void aBeaconBelowZeroReportsANegativeTemperature() {
		beacon.vendorData(3, 90, -5).serveGatt(adapter, 3, 5, false);
		connect(KEY, 500);
		assertEquals(-5, authenticated().getTemperature());
		// A characteristic with an empty value reads as 0.
		assertEquals(0, CharacteristicCache.bytesToInt(new byte[0]));
	}

	@Test
	public void writtenSettingsReachTheBeaconAndReadBack() throws Exception {
		beacon.serveGatt(adapter, 3, 5, false);
		ZalvaNiaConnection connection = connect(KEY, 500);
		ZalvaNiaConfig majorOnly = new ZalvaNiaConfig();
		majorOnly.setMajor(200);
		// A null result means the write succeeded.
		assertNull(write(connection, majorOnly));
		// The settings that the config leaves unset stay as they were.
		assertArrayEquals(new byte[] { 0, (byte) 200 }, beacon.value(0x82));
		assertArrayEquals(new byte[] { 2 }, beacon.value(0x87));
		assertArrayEquals(new byte[] { 1 }, beacon.value(0x96));
		ZalvaNiaConfig config = new ZalvaNiaConfig();
		config.setMajor(300);
		config.setMinor(400);
		config.setName("Door");
		config.setTxPower(ZalvaNiaPower.ZalvaNiaPowerLevelPlus4);
		config.setAdIntervalMillis(1000);
		config.setLightIntervalMillis(60);
		config.setBatteryIntervalMillis(1800);
		config.setAutoSleepEnable(0);
		assertNull(write(connection, config));
		// 300 is 0x012C, so the major is stored high byte first as 0x01, 0x2C.
		assertArrayEquals(new byte[] { 0x01, 0x2C }, beacon.value(0x82));
		// Closing and connecting again makes the following reads come fresh from the beacon.
		connection.close();

		connect(KEY, 500);
		BeaconCharacteristics characteristics = authenticated();
		assertEquals(300, characteristics.getMajor());
		assertEquals(400, characteristics.getMinor());
		assertEquals("Door", characteristics.getName());
		assertEquals(ZalvaNiaPower.ZalvaNiaPowerLevelPlus4, characteristics.getTxPower());
		assertEquals(1000, characteristics.getAdvertisingIntervalMillis());
		assertEquals(60, characteristics.getLightIntervalMillis());
		assertEquals(1800, characteristics.getBatteryIntervalMillis());
		// The temperature interval was not set in the config, so it keeps its 600.
		assertEquals(600, characteristics.getTemperatureIntervalMillis());
		assertFalse(characteristics.isAutoSleepEnable());
	}

	@Test
	public void unchangedAndOutOfRangeSettings() throws Exception {
		beacon.serveGatt(adapter, 3, 5, false);
		ZalvaNiaConnection connection = connect(KEY, 500);
		ZalvaNiaConfig same = new ZalvaNiaConfig();
		same.setMajor(10);
		same.setTxPower(ZalvaNiaPower.ZalvaNiaPowerLevelMinus20);
		same.setAutoSleepEnable(1);
		// Writing values equal to the current ones succeeds.
		assertNull(write(connection, same));

		ZalvaNiaConfig outOfRange = new ZalvaNiaConfig();
		outOfRange.setMajor(70000);
		outOfRange.setMinor(11);
		outOfRange.setTxPower(ZalvaNiaPower.ZalvaNiaPowerLevelMinus20);
		outOfRange.setAutoSleepEnable(1);
		BRTThrowable error = write(connection, outOfRange);
		assertNotNull(error);
		// The out-of-range major (above 65535) gives code -4, and the message names the field
		// followed by a newline.
		assertEquals(-4, error.getErrorCode());
		assertEquals("Major\n", error.getError());
		// The major keeps its old value of 10.
		assertArrayEquals(new byte[] { 0, 10 }, beacon.value(0x82));
		// The other settings are still written.
		assertArrayEquals(new byte[] { 0, 11 }, beacon.value(0x83));

		// Ten characters, but 30 bytes in UTF-8: more than the 16 that the beacon holds.
		ZalvaNiaConfig longName = new ZalvaNiaConfig();
		longName.setName("\u4f1a\u8bae\u5ba4\u95e8\u53e3\u7684\u84dd\u7259\u4fe1\u6807");
		assertNotNull(write(connection, longName));
		// The rejected name leaves "Desk" in place.
		assertEquals("Desk", new String(beacon.value(0x89)).trim());
	}

	@Test
	public void setDefaultWritesTheFactorySettings() throws Exception {
		beacon.serveGatt(adapter, 3, 5, false);
		ZalvaNiaConnection connection = connect(KEY, 500);
		// The key that setDefault gives the beacon is the connection's app key.
		connection.setAppKey("fedcba9876543210fedcba9876543210");
		assertNull(write(connection::setDefault));
		assertArrayEquals(new byte[] { 0, 0 }, beacon.value(0x82));
		assertArrayEquals(new byte[] { 0, 0 }, beacon.value(0x83));
		assertArrayEquals(new byte[] { -65 }, beacon.value(0x84));
		assertArrayEquals(new byte[] { 7 }, beacon.value(0x87));
		assertArrayEquals(Utils.fromString("e2c56db5dffb48d2b060d0f5a71096e0"), beacon.value(0x81));
		assertEquals("SampleTag", new String(beacon.value(0x89)).trim());
		assertArrayEquals(Utils.fromString("fedcba9876543210fedcba9876543210"), beacon.value(0x88));
		assertArrayEquals(new byte[] { 0, 0, 0x0e, 0x10 }, beacon.value(0x95));
		assertArrayEquals(new byte[] { 0, 0, 0x02, 0x58 }, beacon.value(0x94));
		assertArrayEquals(new byte[] { 0 }, beacon.value(0x96));
	}
}
