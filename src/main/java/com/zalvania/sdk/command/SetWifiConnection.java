/*
 * Sends a Wi-Fi SSID and password to beacons supporting 1024, as frames built once in the
 * constructor. start rewinds to the first frame. send writes the frame at index under a 40 s
 * timeout, and each valid response advances index and sends the next frame. After the last frame
 * is acknowledged, the SSID and password are stored on the beacon and success is reported.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.ble.BleGatt;

import java.util.List;

public class SetWifiConnection extends CharacteristicCommand {

	private final String ssid;
	private final String password;
	private List<byte[]> packets;
	/**
	 * Position of the next frame to send; it equals packets.size() once all frames are
	 * acknowledged.
	 */
	private int index = 0;

	public SetWifiConnection(String ssid, String psw) {
		this.ssid = ssid;
		this.password = psw;
		packets = CommandFrames.buildWifiSsidKeyFrames(this.ssid, this.password);
	}

	@Override
	public void start(BleGatt bleGatt){
		ZalvaNia beacon = getBeacon();
		if((beacon!=null) && beacon.isSupport(1024)){
			// Rewinding lets a restarted command resend every frame from the beginning.
			index = 0;
			setTimeout(0L);
			super.start(bleGatt);
		}else{
			handler.sendMessage(handler.obtainMessage(3));
		}
	}

	@Override
	public void send() {

		if (index < packets.size()) {

			byte[] codes = packets.get(index);

			if (index == (packets.size() - 1)) {
				setTimeout(40000L);
			} else {
				setTimeout(40000L);
			}

			startTimeout();
			writeData(codes);
		}
	}

	@Override
	public boolean handleResponse(byte[] data) {

		// An invalid response leaves index and the running timeout untouched.
		if (isValidResponse(data)) {
			cancelTimeout();
			index++;
			if (index < packets.size()) {
				send();
			} else {
				ZalvaNia beacon = getBeacon();
				if (beacon != null) {
					beacon.wifiSsid = this.ssid;
					beacon.wifiPassword = this.password;
				}
				if (callback != null) {
					callback.onSuccess(this);
				}
			}
			return true;
		}

		return false;
	}

	@Override
	public String getDescription() {
		return "设置WIFI连接";
	}
}
