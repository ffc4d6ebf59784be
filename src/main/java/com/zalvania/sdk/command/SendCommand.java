/*
 * Sends a text message to the device as a sequence of frames and collects the reply payload. start
 * rebuilds the frames with code 0x80 and clears the reply buffer. send writes one frame per call.
 * handleResponse sends the next frame after each echo, or, once all frames are out, gathers reply
 * bytes. notifyFinish decodes them as UTF-8 for the listener.
 */
package com.zalvania.sdk.command;

import android.text.TextUtils;

import com.zalvania.sdk.ble.BleGatt;
import com.zalvania.sdk.callback.ZalvaNiaCommandCB2Listener;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;

public class SendCommand extends CharacteristicCommand {

	private LinkedList<byte[]> chunks = new LinkedList<byte[]>();
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
	private String sendData;
	private String name;
	private ZalvaNiaCommandCB2Listener listener;

	public SendCommand(String sendData,String name, ZalvaNiaCommandCB2Listener listener) {
		this.sendData = sendData;
		this.name = name;
		this.listener = listener;
	}

	@Override
	public void start(BleGatt bleGatt){
		chunks.clear();
		chunks.addAll(CommandFrames.buildMessageFrames(0x80, this.sendData));
		buffer.reset();
		super.start(bleGatt);
	}

	@Override
	public void send() {
		if (chunks.isEmpty()) {
			return;
		}
		byte[] code = chunks.removeFirst();
		if (chunks.isEmpty()) {
			// The last frame waits up to 60 s, since the device's answer follows it; earlier
			// frames wait 5 s for an echo.
			setTimeout(60000L);
		} else {
			setTimeout(5000L);
		}
		writeData(code);
	}

	@Override
	public boolean handleResponse(byte[] data) {
		// A reply whose first byte differs from the frame just written is left for other handlers.
		if (data[0] != lastWritten[0]) {
			return false;
		}
		int dataTotalSize = data[1] & 0xFF;
		// Byte 1 is the reply length. A value above 20 is reported as an error code; for example,
		// 0x1E gives error 30.
		if (dataTotalSize > 20) {
			cancelTimeout();
			if (callback != null){
				callback.onError(this,0, "命令返回错误码: " + dataTotalSize);
			}
			return false;
		}
		if (chunks.isEmpty()) {
			if (dataTotalSize > 4) {
				// Payload starts at offset 4, so a length of 12 appends 8 bytes. A length of
				// exactly 20 keeps waiting for more frames.
				buffer.write(data, 4, dataTotalSize - 4);
			}
			if (dataTotalSize < 20) {
				cancelTimeout();
				if (callback != null) {
					callback.onSuccess(this);
				}
			}
		} else {
			cancelTimeout();
			send();
		}
		return true;
	}

	@Override
	public String getDescription() {
		return TextUtils.isEmpty(name) ? "" : name;
	}

	public void notifyFinish(){
		try {
			String result = new String(buffer.toByteArray(),"UTF-8");
			listener.onFinish(this.sendData,result);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
