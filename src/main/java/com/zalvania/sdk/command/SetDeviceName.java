/*
 * Writes the new device name. On any reply it records that name on the beacon, if one is attached,
 * without inspecting the reply bytes.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;

public class SetDeviceName extends CharacteristicCommand {

	private final String deviceName;

	public SetDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	@Override
	public void send() {
		writeData(CommandFrames.buildName(this.deviceName));
	}

	@Override
	public void onDataReceived(byte[] data) {
		ZalvaNia beacon = getBeacon();
		if(beacon != null) {
			beacon.setName(this.deviceName);
		}
	}

	@Override
	public String getDescription() {
		return "设置设备名称";
	}
}
