/*
 * Writes the network type only when the beacon's hardware type is 0x0520. Other or missing beacons
 * get handler message 3 instead of a write.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;

public class SetNetworkType extends CharacteristicCommand {

	private int netType;

	public SetNetworkType(int netType){
		this.netType = netType;
		// A 40 s timeout is fixed at construction.
		setTimeout(40000L);
	}

	@Override
	public void send() {
		ZalvaNia beacon = getBeacon();
		if ((beacon != null) && (beacon.getHardwareType() == 0x0520)) {
			writeData(CommandFrames.buildType(netType));
		}else{
			handler.sendMessage(handler.obtainMessage(3));
		}
	}

	@Override
	public void onDataReceived(byte[] data) {
		// Base reply handling runs before netType is cached on the beacon.
		super.onDataReceived(data);
		ZalvaNia beacon = getBeacon();
		if(beacon != null) {
			beacon.netType = this.netType;
		}
	}

	@Override
	public String getDescription() {
		return "设置上网模式";
	}
}
