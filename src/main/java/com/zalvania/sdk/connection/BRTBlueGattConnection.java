/*
 * Wraps one Bluetooth device, looked up by MAC address. connect opens a GATT link whose
 * BlueGattCallback receives this object, getService returns the link's services while mIsConnected
 * is true, and close disconnects and releases the link. mIsConnected and gattConnectionCallback
 * are package-visible, so that callback can reach them.
 */
package com.zalvania.sdk.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.List;

public class BRTBlueGattConnection {
	
	private Context context;
	BRTGattConnectionCallback gattConnectionCallback;
	private BluetoothDevice bluetoothDevice;
	private BluetoothGatt bluetoothGatt;
	private BluetoothAdapter bluetoothAdapter;
	boolean mIsConnected;

	public BRTBlueGattConnection(Context context, String macAddr) {
		super();
		this.context = context;
		bluetoothDevice = deviceFromBeacon(macAddr);
	}
	
	private BluetoothDevice deviceFromBeacon(String macAddr)
    {
		BluetoothManager bluetoothManager = (BluetoothManager) this.context
                .getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
        // Upper-cases the address because getRemoteDevice accepts only upper-case hex MAC strings.
        // A malformed address throws IllegalArgumentException.
        return bluetoothAdapter.getRemoteDevice(macAddr.toUpperCase());
    }
	
	
	public void connect() {
		// autoConnect false requests a direct connection. The returned handle is kept for
		// getService and close.
		bluetoothGatt = bluetoothDevice.connectGatt(context, false,
				createBluetoothGattCallback());
	}
	
	public boolean isConnected()
    {
        return mIsConnected;
    }
	
	public void close() {
		// bluetoothGatt is only set by connect, so close must come after a connect call.
		bluetoothGatt.disconnect();
		bluetoothGatt.close();
	}
	
	public List<BluetoothGattService> getService()
    {
        // Returns null, not an empty list, before connect or while mIsConnected is false.
        if (bluetoothGatt != null && isConnected())
        {
            return bluetoothGatt.getServices();
        }
        return null;
    }
	
	private BluetoothGattCallback createBluetoothGattCallback()
    {
        return  new BlueGattCallback(this);
    }
	
	
	public void setGattConnectionCallback(
            BRTGattConnectionCallback gattConnectionCallback)
    {
        this.gattConnectionCallback = gattConnectionCallback;
    }

}
