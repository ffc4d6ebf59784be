/*
 * Sets the third major/minor pair with the iBeacon major/minor frame, but only on beacons
 * supporting 2048. Otherwise start posts handler message 3 and no frame is sent.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.ble.BleGatt;

public class SetMajorMinor3 extends CharacteristicCommand {

	private final int major3;
	private final int minor3;

	public SetMajorMinor3(int major, int minor) {
		this.major3 = major;
		this.minor3 = minor;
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
		writeData(CommandFrames.buildIBeaconMajorMinor(this.major3, this.minor3));
	}

	@Override
	public void onDataReceived(byte[] data) {
		ZalvaNia beacon = getBeacon();
		if(beacon != null) {
			beacon.setMajor3(this.major3);
			beacon.setMinor3(this.minor3);
		}
	}

	@Override
	public String getDescription() {
		return "设置Major_Minor3";
	}
}
