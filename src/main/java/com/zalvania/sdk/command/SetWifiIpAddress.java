/*
 * Sends an IP configuration to beacons supporting 1024. The constructor packs the settings into
 * one JSON object and splits its text into frames. Frames then go out one at a time: each is sent
 * after the previous response is validated, under a 40 s timeout. Success is reported after the
 * last response, and nothing is stored on the beacon.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.ble.BleGatt;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SetWifiIpAddress extends CharacteristicCommand {

	private final int ipType;
	private final String ipAddress;
	private final String ipNetmask;
	private final String ipGateway;
	private final String dns;
	private final String lanIpAddress;

	private List<byte[]> packets;
	private int index = 0;

	public SetWifiIpAddress(int ipType, String ipAddress, String ipNetmask, String ipGateway,
							String dns, String lanIpAddress) {

		this.ipType = ipType;
		this.ipAddress = ipAddress;
		this.ipNetmask = ipNetmask;
		this.ipGateway = ipGateway;
		this.dns = dns;
		this.lanIpAddress = lanIpAddress;

		// The keys are protocol, ipaddr, netmask, gateway, dns and lan_ipaddr; for example, ipType
		// 1 puts "protocol":1 in the text.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("protocol", ipType);
			jsonObject.put("ipaddr", ipAddress);
			jsonObject.put("netmask", ipNetmask);
			jsonObject.put("gateway", ipGateway);
			jsonObject.put("dns", dns);
			jsonObject.put("lan_ipaddr", lanIpAddress);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		packets = CommandFrames.buildConfigFrames(jsonObject.toString());
	}

	@Override
	public void start(BleGatt bleGatt){
		ZalvaNia beacon = getBeacon();
		if((beacon!=null) && beacon.isSupport(1024)){
			// The frames are fixed at construction, so a restart resends the same configuration
			// from index 0.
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

			setTimeout(40000L);
			startTimeout();
			writeData(codes);
		}
	}

	@Override
	public boolean handleResponse(byte[] data) {

		// Each valid response cancels the frame's timeout before the next frame starts its own.
		if (isValidResponse(data)) {
			cancelTimeout();
			index++;
			if (index < packets.size()) {
				send();
			} else {
				getBeacon();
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
		return "设置WIFI上级接入IP";
	}
}
