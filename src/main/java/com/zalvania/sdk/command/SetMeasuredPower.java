/*
 * Writes the measured power value and mirrors it on the beacon when the device answers. The value
 * goes out unchanged here; any encoding is left to CommandFrames.buildMeasuredPower.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;

public class SetMeasuredPower extends CharacteristicCommand {

	private final int measuredPower;

	public SetMeasuredPower(int msPower) {
		this.measuredPower = msPower;
	}

	@Override
	public void send() {
		writeData(
				CommandFrames.buildMeasuredPower(this.measuredPower)
		);
	}

	@Override
	public void onDataReceived(byte[] data) {
		ZalvaNia beacon = getBeacon();
		if(beacon != null) {
			beacon.setMeasuredPower(this.measuredPower);
		}
	}

	@Override
	public String getDescription() {
		return "设置测量功率";
	}

}
