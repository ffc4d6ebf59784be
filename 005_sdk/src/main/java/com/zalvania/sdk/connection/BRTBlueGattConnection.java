/*
 * Manages one GATT client connection to a device given by its MAC address. The constructor
 * resolves the device through the system Bluetooth adapter. connect opens a fresh GATT connection
 * and replaces any earlier one. The platform callback records the connection flag, forwards
 * connect, disconnect and service-discovery results to the BRTGattConnectionCallback, and starts
 * service discovery as soon as a connection is reported. setGattConnectionCallback must be called
 * before connect, because the callback uses that listener without a null check. Characteristic
 * reads, writes and changes are only logged.
 */
package com.zalvania.sdk.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.zalvania.sdk.utils.L;

import java.util.List;

public class BRTBlueGattConnection {

	private BluetoothDevice bluetoothDevice;
	private Context context;
	private BluetoothGatt bluetoothGatt;
	private BluetoothAdapter bluetoothAdapter;
	private BRTGattConnectionCallback gattConnectionCallback;
	private boolean mIsConnected;

	/**
	 * The device is resolved immediately, so the Bluetooth system service must be available when
	 * this object is built.
	 */
	public BRTBlueGattConnection(Context context, String macAddress) {
		this.context = context;
		this.bluetoothDevice = deviceFromBeacon(macAddress);
	}

	/**
	 * @param macAddress
	 *            MAC address of the beacon to connect
	 * @return The bluetooth device for a specific beacon
	 */
	private BluetoothDevice deviceFromBeacon(String macAddress) {
		BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
	
		// Android's getRemoteDevice accepts only upper-case, colon-separated addresses, so
		// "aa:bb:cc:dd:ee:ff" becomes "AA:BB:CC:DD:EE:FF".
		return bluetoothAdapter.getRemoteDevice(macAddress.toUpperCase()); 
	}
	
	public void connect() {

		// Closing the previous client first means a repeated connect does not leave an older GATT
		// connection open.
		if (bluetoothGatt != null) bluetoothGatt.close();
		// autoConnect is false, which asks for a direct connection attempt.
		bluetoothGatt = bluetoothDevice.connectGatt(context, false,
				createBluetoothGattCallback());

	}
	
	public boolean isConnected() {
		return mIsConnected;
	}

	/**
	 * Requires connect to have run first, because bluetoothGatt is otherwise null.
	 */
	public void close() {
		bluetoothGatt.disconnect();
		bluetoothGatt.close();
	}


	/**
	 * Returns null, not an empty list, while disconnected or before connect.
	 */
	public List<BluetoothGattService> getService() {
		if(bluetoothGatt != null&& isConnected()){
			return bluetoothGatt.getServices();
		}else{
			return null;
		}
		
	}
	

	private BluetoothGattCallback createBluetoothGattCallback() {
		return new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt,
					int status, int newState) {
				L.i("onConnectionStateChange:"+status);
				// discoverServices runs after the listener is told, and its result arrives later
				// in onServicesDiscovered.
				if (BluetoothProfile.STATE_CONNECTED == newState) {
					mIsConnected = true;
					gattConnectionCallback.onConnected();
					gatt.discoverServices();
				} else {
					gattConnectionCallback.onDisConnected(status);
					mIsConnected = false;
				}
			};

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				L.i("onConnectionStateChange:"+status);
				if (status == BluetoothGatt.GATT_SUCCESS) {
					L.i( "Services discovered");
					// The listener gets both a success flag and the raw GATT status.
					gattConnectionCallback.onServicesDiscovered(true, status);
				} else {
					L.w( "Could not discover services, status: " + status );
					gattConnectionCallback.onServicesDiscovered(false, status);
				}
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic, int status) {
				// Nothing from a read is forwarded to the listener.
				L.i("onConnectionStateChange:"+status+characteristic.getUuid());
			};

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic, int status) {
				L.i("onConnectionStateChange:"+status+characteristic.getUuid());
			};

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic) {
				L.i("onCharacteristicChanged:"+characteristic.getUuid());
			};
		};
	}
	
	public void setGattConnectionCallback(BRTGattConnectionCallback callback) {
		gattConnectionCallback = callback;
	}



}
