/*
 * Sets the third UUID with the iBeacon UUID frame, but only on beacons supporting 2048. Otherwise
 * start posts handler message 3 and nothing is written.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.ble.BleGatt;

public class SetUuid3 extends CharacteristicCommand {

	private final String uuid3;

	public SetUuid3(String uuid) {
		this.uuid3 = uuid;
	}

	@Override
	public void start(BleGatt bleGatt){
		ZalvaNia beacon = getBeacon();
		if((beacon!=null) && beacon.isSupport(2048)){
			super.start(bleGatt);
		}else{
			handler.sendMessage(handler.obtainMessage(3));
		}
	}

	@Override
	public void send() {
		// Hyphens are stripped only for the frame; setUuid3 receives the string as given.
		String fmtUUID = uuid3.replace("-", "");
		writeData(CommandFrames.buildIBeaconUuid(fmtUUID));
	}

	@Override
	public void onDataReceived(byte[] data) {
		ZalvaNia beacon = getBeacon();
		if(beacon != null) {
			beacon.setUuid3(uuid3);
		}
	}

	@Override
	public String getDescription() {
		return "设置设备UUID3";
	}
}
