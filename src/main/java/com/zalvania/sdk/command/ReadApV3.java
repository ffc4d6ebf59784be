package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.utils.Util;

import java.nio.ByteBuffer;

/**
 * Obtain measurement power (V3)
 * The 3rd byte of the response holds the raw power value.
 *
 */
public class ReadApV3 extends CharacteristicCommand {

	public ReadApV3() {
	}

	@Override
	public void buildRequest() {
		sendFrame(CommandFrames.buildQueryTxPower());
	}

	@Override
	public void onDataReceived(byte[] data) {
		ByteBuffer buffer = ByteBuffer.wrap(data, 2, data.length - 2);
		// The unsigned third byte (0 to 255) is only logged raw and stored after mapping through
		// Util.matchTXValueV3_NEW.
		int txPower = buffer.get() & 0xFF;
		log("txPower: " + txPower);
		ZalvaNia beacon = getBeacon();
		if (beacon != null) {
			beacon.setTxPower(Util.matchTXValueV3_NEW(txPower));
		}
	}

	@Override
	public String getDescription() {
		return "获取测量功率";
	}
}
