/*
 * Writes one frame carrying both the battery and the temperature reporting intervals. On reply, it
 * copies the same two values into the beacon so its cached settings match what was sent.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;

public class SetBatteryTemperatureInterval extends CharacteristicCommand {

	private final int batteryIntervalMillis;
	private final int temperatureIntervalMillis;

	public SetBatteryTemperatureInterval(int batteryIntervalMillis, int temperatureIntervalMillis) {
		this.batteryIntervalMillis = batteryIntervalMillis;
		this.temperatureIntervalMillis = temperatureIntervalMillis;
	}

	@Override
	public void send() {
		writeData(
				CommandFrames.buildBatteryTempIntervals(this.batteryIntervalMillis, this.temperatureIntervalMillis)
		);
	}

	@Override
	public void onDataReceived(byte[] data) {
		// The reply bytes are not read; any reply counts as confirmation. Nothing is stored when
		// no beacon is attached.
		ZalvaNia beacon = getBeacon();
		if(beacon != null) {
			beacon.setBatteryIntervalMillis(this.batteryIntervalMillis);
			beacon.setTemperatureIntervalMillis(this.temperatureIntervalMillis);
		}
	}

	@Override
	public String getDescription() {
		return "设置温感电量间隔";
	}
}
