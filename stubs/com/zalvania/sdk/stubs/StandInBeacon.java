package com.zalvania.sdk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Stand-in for a beacon device, which is not here. Under Robolectric it advertises the iBeacon
 * packet that it is given to every LE scan callback registered with the Bluetooth adapter, as the
 * adapter does when it hears a beacon.
 */
public class StandInBeacon {
	private final String macAddress;
	private final String name;
	private final UUID uuid;
	private final int major;
	private final int minor;
	private final int measuredPower;
	private int rssi;

	public StandInBeacon(String macAddress, String name, String uuid, int major, int minor, int measuredPower, int rssi) {
		this.macAddress = macAddress;
		this.name = name;
		this.uuid = UUID.fromString(uuid);
		this.major = major;
		this.minor = minor;
		this.measuredPower = measuredPower;
		this.rssi = rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	/** Flags, then Apple's iBeacon structure: UUID, major, minor and measured power. */
	public byte[] scanRecord() {
		byte[] record = new byte[30];
		byte[] head = { 0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15 };
		System.arraycopy(head, 0, record, 0, head.length);
		long msb = uuid.getMostSignificantBits();
		long lsb = uuid.getLeastSignificantBits();
		for (int i = 0; i < 8; i++) {
			record[9 + i] = (byte) (msb >>> (56 - 8 * i));
			record[17 + i] = (byte) (lsb >>> (56 - 8 * i));
		}
		record[25] = (byte) (major >> 8);
		record[26] = (byte) major;
		record[27] = (byte) (minor >> 8);
		record[28] = (byte) minor;
		record[29] = (byte) measuredPower;
		return record;
	}

	public BluetoothDevice device(BluetoothAdapter adapter) {
		BluetoothDevice device = adapter.getRemoteDevice(macAddress);
		shadowOf(device).setName(name);
		return device;
	}

	/** Sends one advertisement to the scans running now; returns how many heard it. */
	public int advertise(BluetoothAdapter adapter) {
		BluetoothDevice device = device(adapter);
		int heard = 0;
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			callback.onLeScan(device, rssi, scanRecord());
			heard++;
		}
		return heard;
	}
}
