/*
 * Writes a UUID frame to the device and records the UUID on the beacon after the reply.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;

public class SetUuid extends CharacteristicCommand {

	private final String uuid;

	public SetUuid(String uuid) {
		this.uuid = uuid;
	}

	@Override
	public void send() {
		// Hyphens are stripped for the frame, so "1234-5678" is sent as "12345678", while the
		// beacon keeps the hyphenated form.
		String fmtUUID = uuid.replace("-", "");
		writeData(CommandFrames.buildUuid(fmtUUID));
	}

	@Override
	public void onDataReceived(byte[] data) {
		ZalvaNia beacon = getBeacon();
		if(beacon != null) {
			beacon.setUuid(uuid);
		}
	}

	@Override
	public String getDescription() {
		return "设置设备UUID";
	}
}
