package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;

import java.nio.ByteBuffer;

/**
 * Obtain temperature and battery level (V3)
 * The response carries temperature, then battery, from its 3rd byte on.
 *
 */
public class ReadWifiV3 extends CharacteristicCommand {

	public ReadWifiV3() {
	}

	@Override
	public void buildRequest() {
		sendFrame(CommandFrames.buildQueryBatteryTemp());
	}

	@Override
	public void onDataReceived(byte[] data) {
		// Wrapping at offset 2 makes the first get() read the third byte, temperature, then
		// battery.
		ByteBuffer buffer = ByteBuffer.wrap(data, 2, data.length - 2);
		int temperature = buffer.get(); // signed: below zero too
		int battery = buffer.get() & 0xFF;
		log("battery:" + battery + ", temperature:" + temperature);
		ZalvaNia beacon = getBeacon();
		if(beacon != null) {
			if(beacon.getHardwareType() == 0x902 && beacon.getFirmwareNum() == 1) {
				// The compound assignment truncates back to int, so a battery of 50 becomes 62.
				battery *= 1.25;
			}
			beacon.setBattery(battery);
			beacon.setTemperature(temperature);
		}
	}

	@Override
	public String getDescription() {
		return "获取温度电量";
	}
}
