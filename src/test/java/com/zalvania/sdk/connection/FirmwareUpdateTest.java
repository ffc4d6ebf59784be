/*
 * Checks ZalvaNiaConnection's firmware update against ServerStandIn, which offers firmware by
 * hardware type and version, and a StandInBeacon that records each firmware write. An older beacon
 * receives a header and then the image in 16-byte blocks, with progress reported per block. A
 * beacon already at the offered version hears isNew, and a failed download hears onError; in both
 * of those cases nothing is written.
 */
package com.zalvania.sdk.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvania.sdk.Hardware;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest extends BeaconConnectionFixture {

	/**
	 * Deterministic bytes seed + 7 * i, so seed 1 gives 1, 8, 15 and so on, which lets each
	 * written block be matched to its place in the image.
	 */
	private static byte[] image(int length, int seed) {
		byte[] image = new byte[length];
		for (int i = 0; i < length; i++) {
			image[i] = (byte) (seed + 7 * i);
		}
		return image;
	}

	/** Runs the update and returns what the callback heard. */
	private static List<String> update(ZalvaNiaConnection connection) throws InterruptedException {
		List<String> heard = new ArrayList<>();
		CountDownLatch done = new CountDownLatch(1);
		connection.updateHardware(new UpdateProgressCallback() {
			@Override
			public void progress(int index, int count) {
				heard.add(index + "/" + count);
			}

			@Override
			public void onSuccess() {
				heard.add("success");
				done.countDown();
			}

			@Override
			public void onError(String error) {
				heard.add("error");
				done.countDown();
			}

			@Override
			public void isNew() {
				heard.add("new");
				done.countDown();
			}
		});
		assertTrue(done.await(60, TimeUnit.SECONDS));
		return heard;
	}

	@Test
	public void anOlderBeaconGetsTheNewImageInBlocks() throws Exception {
		byte[] imageA = image(56, 1);
		server.addFirmware(3, 6, imageA, image(56, 2));
		beacon.serveGatt(adapter, 3, 5, false);
		ZalvaNiaConnection connection = connect(KEY, 500);
		authenticated();
		// The server offers version 6 for hardware type 3, while the beacon runs 5, so the
		// hardware is not new.
		Hardware hardware = connection.checkHardware();
		assertFalse(hardware.isHardwareNew());
		assertEquals(6, hardware.getFirmwareNum());

		// 56 bytes in 16-byte blocks need four blocks (3.5 rounded up), and progress counts them
		// from 1/4 to 4/4.
		assertEquals(List.of("1/4", "2/4", "3/4", "4/4", "success"), update(connection));
		List<byte[]> writes = beacon.firmwareWrites;
		// The header: version 6, length 56 and the image's uid, then four blocks.
		assertArrayEquals(new byte[] { 0, 6, 0, 56, imageA[8], imageA[9], imageA[10], imageA[11] }, writes.get(0));
		// One header write followed by four block writes.
		assertEquals(5, writes.size());
		for (int block = 0; block < 4; block++) {
			byte[] written = writes.get(1 + block);
			// The first two bytes of each block hold its index, high byte first.
			assertEquals(block, written[0] * 256 + written[1]);
			// The last block is shifted back to end with the image.
			int from = block < 3 ? 16 * block : 40;
			// Bytes 2 to 17 carry 16 image bytes. The last block starts at 56 - 16 = 40, so it
			// repeats bytes 40 to 47 that block 2 (bytes 32 to 47) already sent.
			assertArrayEquals(Arrays.copyOfRange(imageA, from, from + 16), Arrays.copyOfRange(written, 2, 18));
		}
	}

	@Test
	public void anUpToDateBeaconIsNew() throws Exception {
		// The offered version equals the beacon's 5, so the update reports new.
		server.addFirmware(3, 5, image(32, 1), image(32, 2));
		beacon.serveGatt(adapter, 3, 5, false);
		ZalvaNiaConnection connection = connect(KEY, 500);
		assertEquals(List.of("new"), update(connection));
		assertTrue(beacon.firmwareWrites.isEmpty());
	}

	@Test
	public void aFailedDownloadIsAnError() throws Exception {
		// With no images, the download fails.
		server.addFirmware(3, 6, null, null);
		beacon.serveGatt(adapter, 3, 5, false);
		ZalvaNiaConnection connection = connect(KEY, 500);
		assertEquals(List.of("error"), update(connection));
		assertTrue(beacon.firmwareWrites.isEmpty());
	}
}
