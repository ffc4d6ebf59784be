package com.zalvania.sdk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for a beacon device, which is not here. Under Robolectric it advertises the iBeacon
 * packet that it is given to every LE scan callback registered with the Bluetooth adapter, as the
 * adapter does when it hears a beacon. With {@link #serveGatt} it is also the GATT peer of
 * connections to its address: it answers discovery with its beacon and firmware services, reads
 * and writes on their characteristics, and keeps what is written, so that a later read returns it.
 */
public class StandInBeacon {
	private final String macAddress;
	private final String name;
	private final UUID uuid;
	private final int major;
	private final int minor;
	private final int measuredPower;
	private int rssi;
	private int hardwareType = -1;
	private int battery;
	private int temperature;
	private final Map<UUID, BluetoothGattCharacteristic> characteristics = new LinkedHashMap<>();
	private final List<BluetoothGattService> services = new ArrayList<>();
	/** Every value written to a firmware characteristic, in order: the header, then the blocks. */
	public final List<byte[]> firmwareWrites = Collections.synchronizedList(new ArrayList<byte[]>());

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

	/**
	 * Adds the vendor's scan response: a name, then service data for 0x2880 with hardware type,
	 * battery, temperature and humidity.
	 */
	public StandInBeacon vendorData(int hardwareType, int battery, int temperature) {
		this.hardwareType = hardwareType;
		this.battery = battery;
		this.temperature = temperature;
		return this;
	}

	/**
	 * Flags, then Apple's iBeacon structure: UUID, major, minor and measured power; then the
	 * vendor's scan response, if any.
	 */
	public byte[] scanRecord() {
		byte[] record = new byte[hardwareType < 0 ? 30 : 50];
		if (hardwareType >= 0) {
			byte[] response = { 0x0A, 0x09, 'S', 't', 'a', 'n', 'd', '-', 'I', 'n', ' ', 0x08, 0x16, (byte) 0x80, 0x28,
					(byte) hardwareType, (byte) battery, (byte) temperature, 0, 40 };
			System.arraycopy(response, 0, record, 30, response.length);
		}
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

	private static final String BEACON_UUID = "b07028%02x-a295-a8ab-f734-031a98a512de";
	private static final String FIRMWARE_UUID = "f000ffc%d-0451-4000-b000-000000000000";
	private static final int READ_WRITE = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;

	private void add(BluetoothGattService service, String uuid, int properties, byte[] value) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		characteristic.setValue(value);
		service.addCharacteristic(characteristic);
		characteristics.put(characteristic.getUuid(), characteristic);
	}

	private static byte[] int4(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	/**
	 * Answers GATT connections to this beacon's address from now on, with the settings of a beacon
	 * of the given hardware type and firmware number; a silent beacon never answers.
	 */
	public StandInBeacon serveGatt(BluetoothAdapter adapter, int hardwareType, int firmwareNum, boolean silent) {
		BluetoothGattService beacon = new BluetoothGattService(UUID.fromString(String.format(BEACON_UUID, 0x80)), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		byte[] uuidBytes = new byte[16];
		System.arraycopy(scanRecord(), 9, uuidBytes, 0, 16);
		byte[] nameBytes = new byte[16];
		System.arraycopy(name.getBytes(), 0, nameBytes, 0, name.length());
		add(beacon, String.format(BEACON_UUID, 0x81), READ_WRITE, uuidBytes);
		add(beacon, String.format(BEACON_UUID, 0x82), READ_WRITE, new byte[] { (byte) (major >> 8), (byte) major });
		add(beacon, String.format(BEACON_UUID, 0x83), READ_WRITE, new byte[] { (byte) (minor >> 8), (byte) minor });
		add(beacon, String.format(BEACON_UUID, 0x84), READ_WRITE, new byte[] { (byte) measuredPower });
		add(beacon, String.format(BEACON_UUID, 0x85), READ_WRITE, new byte[] { 0, 1 }); // LED
		add(beacon, String.format(BEACON_UUID, 0x86), READ_WRITE, new byte[] { 0x03, 0x20 }); // 800 ms
		add(beacon, String.format(BEACON_UUID, 0x87), READ_WRITE, new byte[] { 2 }); // TX power index
		add(beacon, String.format(BEACON_UUID, 0x88), BluetoothGattCharacteristic.PROPERTY_WRITE, new byte[16]); // key
		add(beacon, String.format(BEACON_UUID, 0x89), READ_WRITE, nameBytes);
		add(beacon, String.format(BEACON_UUID, 0x90), BluetoothGattCharacteristic.PROPERTY_READ, new byte[] { (byte) battery });
		add(beacon, String.format(BEACON_UUID, 0x91), BluetoothGattCharacteristic.PROPERTY_READ, new byte[] { (byte) temperature });
		add(beacon, String.format(BEACON_UUID, 0x92), READ_WRITE, new byte[] { 0 }); // publishing mode
		add(beacon, String.format(BEACON_UUID, 0x93), READ_WRITE, int4(0)); // light interval
		add(beacon, String.format(BEACON_UUID, 0x94), READ_WRITE, int4(600)); // temperature interval
		add(beacon, String.format(BEACON_UUID, 0x95), READ_WRITE, int4(3600)); // battery interval
		add(beacon, String.format(BEACON_UUID, 0x96), READ_WRITE, new byte[] { 1 }); // auto sleep
		BluetoothGattService firmware = new BluetoothGattService(UUID.fromString(String.format(FIRMWARE_UUID, 0)), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
		add(firmware, String.format(FIRMWARE_UUID, 1), write, new byte[0]); // image header
		add(firmware, String.format(FIRMWARE_UUID, 2), write, new byte[0]); // image block
		add(firmware, String.format(FIRMWARE_UUID, 3), BluetoothGattCharacteristic.PROPERTY_READ,
				new byte[] { (byte) hardwareType, (byte) (firmwareNum >> 8), (byte) firmwareNum });
		add(firmware, String.format(FIRMWARE_UUID, 4), BluetoothGattCharacteristic.PROPERTY_READ, new byte[] { 0 });
		services.add(beacon);
		services.add(firmware);
		shadowOf(device(adapter)).setGattConnectionInterceptor(gatt -> {
			for (BluetoothGattService service : services) {
				shadowOf(gatt).addDiscoverableService(service);
			}
			shadowOf(gatt).setGattCallback(new FirmwareRecorder(shadowOf(gatt).getGattCallback()));
			if (!silent) {
				new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(macAddress));
			}
		});
		return this;
	}

	/** The value that the beacon holds for a characteristic, as its short id (0x82 for major). */
	public byte[] value(int id) {
		return characteristics.get(UUID.fromString(String.format(BEACON_UUID, id))).getValue();
	}

	/** Keeps what is written to the firmware characteristics before the client hears of it. */
	private final class FirmwareRecorder extends BluetoothGattCallback {
		private final BluetoothGattCallback client;

		FirmwareRecorder(BluetoothGattCallback client) {
			this.client = client;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			client.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			client.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			client.onCharacteristicRead(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (characteristic.getService().getUuid().toString().startsWith("f000ffc0")) {
				firmwareWrites.add(characteristic.getValue().clone());
			}
			client.onCharacteristicWrite(gatt, characteristic, status);
		}
	}
}
