/*
 * Turns notifications on or off for the notice characteristic of the service. send first flips
 * notification locally in the GATT client, then writes the matching enable or disable value to the
 * characteristic's first descriptor. Each failed step reports error code 4 to the callback and
 * stops. Success is reported only later, when the descriptor write completes and onDescriptorWrite
 * cancels the timeout.
 */
package com.zalvania.sdk.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.zalvania.sdk.BrightUuidV3;
import com.zalvania.sdk.ble.BaseCommand;

import java.util.LinkedList;

public class InitNotification extends BaseCommand {

	private LinkedList<BluetoothGattDescriptor> descriptors = new LinkedList<BluetoothGattDescriptor>();
	/**
	 * Only initialised here and never reassigned in this class, so send takes the enabling branch.
	 */
	private boolean enable = true;

	@Override
	protected BluetoothGattCharacteristic getCharacteristic(){
		return bleGatt.getCharacteristic(BrightUuidV3.BRT_IBSERVICE_SERVICE_UUID, BrightUuidV3.BRT_CHARACTERISTIC_READ_NOTICE_UUID);
	}

	@Override
	public void send() {
		BluetoothGatt gatt = bleGatt.getBluetoothGatt();
		BluetoothGattCharacteristic notice = getCharacteristic();
		// A characteristic without descriptors cannot be toggled, because the device-side switch
		// is the descriptor at index 0.
		if((notice == null) || (notice.getDescriptors().size() == 0)) {
			if (callback != null){
				callback.onError(this, 4, "不支持读写通知!");
			}
			return ;
		}
		if(enable){
			boolean result = gatt.setCharacteristicNotification(notice, true);
			if(!result) {
				if (callback != null){
					callback.onError(this, 4, "设置读写通知失败!");
				}
				return ;
			}
			// Only the first descriptor is written; the local switch above does not reach the
			// device without this write.
			BluetoothGattDescriptor descriptor = notice.getDescriptors().get(0);
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			result = gatt.writeDescriptor(descriptor);
			if(!result){
				if (callback != null){
					callback.onError(this, 4, "设置设备读写通知失败!");
				}
				return;
			}
		}else{
			boolean result = gatt.setCharacteristicNotification(notice, false);
			if(!result){
				if (callback != null){
					callback.onError(this, 4, "设置读写通知失败!");
				}
				return;
			}
			BluetoothGattDescriptor descriptor = notice.getDescriptors().get(0);
			descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			result = gatt.writeDescriptor(descriptor);
			if(!result){
				if (callback != null){
					callback.onError(this, 4, "设置设备读写通知失败!");
				}
				return;
			}
		}
	}

	@Override
	public boolean onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,int status) {
		cancelTimeout();
		if(callback != null) {
			callback.onSuccess(this);
		}
		return true;
	}

	@Override
	public String getDescription() {
		return "初始化读写通知";
	}
}
