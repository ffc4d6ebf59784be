/*
 * Writes the major and minor values in one frame. On reply both are copied into the beacon as
 * sent, so the cached beacon reflects the request rather than anything read back.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;

public class SetMajorMinor extends CharacteristicCommand {

	private final int major;
	private final int minor;

	public SetMajorMinor(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}

	@Override
	public void send() {
		writeData(CommandFrames.buildMajorMinor(this.major, this.minor));
	}

	@Override
	public void onDataReceived(byte[] data) {
		ZalvaNia beacon = getBeacon();
		if(beacon != null) {
			beacon.setMajor(this.major);
			beacon.setMinor(this.minor);
		}
	}

	@Override
	public String getDescription() {
		return "设置Major_Minor";
	}
}
