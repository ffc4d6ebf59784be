/*
 * Sets the second major/minor pair with the Eddystone major/minor frame, but only on beacons
 * supporting 2048. Otherwise start posts handler message 3 and no frame is sent.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.ble.BleGatt;

public class SetMajorMinor2 extends CharacteristicCommand {

	private final int major2;
	private final int minor2;

	public SetMajorMinor2(int major, int minor) {
		this.major2 = major;
		this.minor2 = minor;
	}

	@Override
	public void start(BleGatt bleGatt){
		ZalvaNia beacon = getBeacon();
		// A null beacon takes the same path as an unsupported one.
		if((beacon!=null) && beacon.isSupport(2048)){
			super.start(bleGatt);
		}else{
			handler.sendMessage(handler.obtainMessage(3));
		}
	}

	@Override
	public void send() {
		writeData(CommandFrames.buildEddyMajorMinor(this.major2, this.minor2));
	}

	@Override
	public void onDataReceived(byte[] data) {
		ZalvaNia beacon = getBeacon();
		if(beacon != null) {
			beacon.setMajor2(this.major2);
			beacon.setMinor2(this.minor2);
		}
	}

	@Override
	public String getDescription() {
		return "设置Major_Minor2";
	}
}
