/*
 * Writes the user broadcast bytes in one frame. After any reply it passes the same array to the
 * beacon's setUserData; the reply itself is not parsed.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;

public class SetUserData extends CharacteristicCommand {

	private final byte[] userData;

	public SetUserData(byte[] userData) {
		this.userData = userData;
	}

	@Override
	public void send() {
		writeData(CommandFrames.buildUserData(userData));
	}

	@Override
	public void onDataReceived(byte[] data) {
		ZalvaNia beacon = getBeacon();
		if(beacon != null) {
			beacon.setUserData(this.userData);
		}
	}

	@Override
	public String getDescription() {
		return "设置用户广播数据";
	}
}
