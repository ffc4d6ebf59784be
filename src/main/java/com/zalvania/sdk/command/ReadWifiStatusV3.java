/*
 * Reads the device's online mode. execute posts message 3 and sends nothing when the beacon is
 * missing or isSupport(1024) is false. Otherwise the type query frame is sent, and reply byte
 * index 4 goes into netType.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.command2.BleGatt;

/**
 * query on-line mode (V3)
 * the 5th byte of the response holds the mode
 *
 */
public class ReadWifiStatusV3 extends CharacteristicCommand {
	@Override
	public void execute(BleGatt bleGatt) {
		ZalvaNia beacon = getBeacon();
		if (beacon == null || !beacon.isSupport(1024)) {
			handler.sendMessage(handler.obtainMessage(3));
			return;
		}
		super.execute(bleGatt);
	}

	@Override
	public void buildRequest() {
		sendFrame(CommandFrames.buildQueryType());
	}

	@Override
	public void onDataReceived(byte[] data) {
		// The byte is sign-extended, so values above 0x7F are stored as negative numbers.
		int flag = data[4];
		ZalvaNia beacon = getBeacon();
		if (beacon != null) {
			beacon.netType = flag;
		}
	}

	@Override
	public String getDescription() {
		return "查询上网模式";
	}

}
