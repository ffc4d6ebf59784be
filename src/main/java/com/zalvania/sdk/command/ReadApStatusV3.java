/*
 * Reads the device's auto-reconnect flag. execute posts message 3 and sends nothing when there is
 * no beacon or isSupport(1024) is false. Otherwise the query frame goes out, and byte index 4 of
 * the reply is stored in netRestart.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.command2.BleGatt;

/**
 * check auto-connect (V3)
 * the 5th byte of the response holds the auto-reconnect flag
 *
 */
public class ReadApStatusV3 extends CharacteristicCommand {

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
		sendFrame(CommandFrames.buildQueryFlag());
	}

	@Override
	public void onDataReceived(byte[] data) {
		// The byte is sign-extended, so a raw 0xFF is stored as -1.
		int flag = data[4];
		ZalvaNia beacon = getBeacon();
		if (beacon != null) {
			beacon.netRestart = flag;
		}
	}

	@Override
	public String getDescription() {
		return "查询自动重连";
	}

}
