/*
 * Writes the auto-restart flag only when the beacon's hardware type is 0x0520. Other or missing
 * beacons get handler message 3 instead of a write.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;

public class SetAutoRestart extends CharacteristicCommand {

	private int netRestart;

	public SetAutoRestart(int netRestart){
		this.netRestart = netRestart;
		// A 40 s timeout is fixed at construction.
		setTimeout(40000L);
	}

	@Override
	public void send() {
		ZalvaNia beacon = getBeacon();
		if ((beacon != null) && (beacon.getHardwareType() == 0x0520)) {
			writeData(CommandFrames.buildFlag(netRestart));
		}else{
			handler.sendMessage(handler.obtainMessage(3));
		}
	}

	@Override
	public void onDataReceived(byte[] data) {
		// Base reply handling runs before the value is cached on the beacon.
		super.onDataReceived(data);
		ZalvaNia beacon = getBeacon();
		if(beacon != null) {
			beacon.netRestart = this.netRestart;
		}
	}

	@Override
	public String getDescription() {
		return "设置自动重连";
	}
}
