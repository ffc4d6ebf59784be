/*
 * Requests the device work mode by writing a frame built from the stored mode value. On reply it
 * decodes that same stored value, not the reply bytes, into a BeaconMode.Config and copies each of
 * its fields into the beacon.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BeaconMode;

public class GetDeviceMode extends CharacteristicCommand {

	private final int mode;

	public GetDeviceMode(int mode) {
		this.mode = mode;
	}

	@Override
	public void send() {
		writeData(
				CommandFrames.buildWorkMode(mode)
		);
	}

	@Override
	public void onDataReceived(byte[] data) {
		BeaconMode.Config beaconMode;
		ZalvaNia beacon = getBeacon();
		// A beacon reporting support for 2048 gets the extended parser; a null beacon falls back
		// to the plain one.
		if((beacon!=null) && beacon.isSupport(2048)){
			beaconMode = BeaconMode.parseExtended(this.mode);
		}else {
			beaconMode = BeaconMode.parse(this.mode);
		}
		// Without a beacon the parsed config is simply dropped.
		if(beacon!=null) {
			beacon.setDeviceMode(beaconMode.deviceMode);
			beacon.setAutoSleep(beaconMode.autoSleep);
			beacon.setAdvMode(beaconMode.advMode);
			beacon.setCh37Off(beaconMode.ch37Off);
			beacon.setCh38Off(beaconMode.ch38Off);
			beacon.setCh39Off(beaconMode.ch39Off);
			beacon.setModeByteHiegh(beaconMode.modeByteHigh);
			beacon.setModeByteLow(beaconMode.modeByteLow);
		}
	}

	@Override
	public String getDescription() {
		return "获取设备模式";
	}
}
