/*
 * Writes an Eddystone URL frame and, once the device replies, stores the same URL on the beacon.
 * The reply bytes are ignored, and nothing is stored without a beacon.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;

public class SetEddystoneUrl extends CharacteristicCommand {

	private final String eddystoneUrl;

	public SetEddystoneUrl(String eddyStone){
		this.eddystoneUrl = eddyStone;
	}

	@Override
	public void send() {
		writeData(CommandFrames.buildEddystoneUrl(this.eddystoneUrl));
	}

	@Override
	public void onDataReceived(byte[] data) {
		ZalvaNia beacon = getBeacon();
		if(beacon != null) {
			beacon.setUrl(this.eddystoneUrl);
		}
	}

	@Override
	public String getDescription() {
		return "设置EddyStoneURL";
	}
}
