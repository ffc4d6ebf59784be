package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.command2.BleGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * ble: obtain wifi connection parameters (multiple pack reading) (V3)
 * each packet: [message id] [length] [index, 2 bytes] [payload]; reading stops
 * once a packet carries fewer than 16 payload bytes.
 * the collected data holds [ssid] 00 [password] 00 from offset 4 on
 */
public class ReadWifiIpV3 extends CharacteristicCommand {

	/**
	 * Index of the next packet to ask for, one past the last index received.
	 */
	private int nextIndex = 0;
	private ByteArrayOutputStream wifiDataStream = new ByteArrayOutputStream(256);

	/**
	 * Send query request
	 */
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
		sendFrame(CommandFrames.buildWifiEndFrame(nextIndex));
	}

	@Override
	public boolean handleResponse(byte[] data) {
		// Packets shorter than the 4-byte header, or failing isValidResponse, are not consumed and
		// return false.
		if(isValidResponse(data) && data.length >= 4) {
			ByteBuffer dataBuffer = ByteBuffer.wrap(data);
			int dataMsgId = dataBuffer.get(0) & 0xFF; // MessageID
			// The length byte counts the 4 header bytes, so 20 gives 16 payload bytes; clamping to
			// the bytes actually received keeps the write in bounds, and zero or less writes
			// nothing.
			int dataValidLen = Math.min((dataBuffer.get(1) & 0xFF) - 4, data.length - 4); // length
			int dataIndex = dataBuffer.getShort(2) & 0xFFFF; // ID
			if(dataValidLen > 0) {
				wifiDataStream.write(data, 4, dataValidLen);
			}

			// Only a full 16-byte payload asks for more, so data that is an exact multiple of 16
			// ends with one extra short or empty packet.
			if(dataValidLen < 16) {// no more data
				flushWifiData();

				byte[] staInfoData = wifiDataStream.toByteArray();
				// The first four collected bytes are skipped; sep stops at the first zero or the
				// end, and end stops at the next zero after it.
				int begin = 4, sep = begin, end = 0;
				for(; sep < staInfoData.length && staInfoData[sep] != 0; sep++) {}
				for(end = sep + 1; end < staInfoData.length && staInfoData[end] != 0; end++) {}
				// A missing field yields an empty string; the bytes are decoded with the platform
				// default charset.
				String ssid = sep > begin ? new String(staInfoData, begin, sep - begin) : "";
				String password = end > (sep + 1) ? new String(staInfoData, sep + 1, end - sep - 1) : "";
				ZalvaNia beacon = getBeacon();
				if (beacon != null) {
					beacon.wifiSsid = ssid;
					beacon.wifiPassword = password;
				}
				if(listener != null) {
					listener.onComplete(this);
				}
			} else {// other packet
				// Asks for the following packet; returning true marks this one as consumed.
				nextIndex = dataIndex + 1;
				buildRequest();
			}
			return true;
		}
		return false;
	}

	@Override
	public String getDescription() {
		return "获取WIFI连接参数";
	}
}
