package com.zalvania.sdk.utils;

/**
 * Finds the vendor's own data in a legacy scan record. It is a service data structure for the
 * beacon service's 16-bit UUID 0x2880 at byte 41 ({@code 08 16 80 28}), followed by hardware type,
 * battery, temperature and a two-byte humidity, the bytes that Utils.beaconFromLeScan reads.
 */
public final class BrightBeaconDetector {
	private static final int VENDOR_DATA_OFFSET = 41;
	private static final byte[] VENDOR_DATA_HEADER = { 0x08, 0x16, (byte) 0x80, 0x28 };
	private static final byte[] IBEACON_PREFIX = { 0x4C, 0x00, 0x02, 0x15 };

	private BrightBeaconDetector() {
	}

	/** Whether the record carries the vendor's data. */
	public static boolean isBrightBeacon(byte[] scanRecord) {
		// Needs at least 50 bytes: the 4 header bytes at 41 to 44 and the 5 data bytes after them,
		// up to index 49.
		return startsWith(scanRecord, VENDOR_DATA_OFFSET, VENDOR_DATA_HEADER)
				&& scanRecord.length >= VENDOR_DATA_OFFSET + 9;
	}

	/**
	 * Whether the record is the vendor's data alone, sent by the device at macAddress apart from
	 * its iBeacon advertisement.
	 */
	public static boolean isBrightBeaconPacket(byte[] scanRecord, String macAddress) {
		// A record that also has the iBeacon prefix at offset 5 is a combined advertisement, not
		// the vendor's separate packet.
		return macAddress != null && isBrightBeacon(scanRecord) && !startsWith(scanRecord, 5, IBEACON_PREFIX);
	}

	private static boolean startsWith(byte[] record, int offset, byte[] prefix) {
		// A null or too-short record gives false, so callers need no checks of their own.
		if (record == null || record.length < offset + prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (record[offset + i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}
}
