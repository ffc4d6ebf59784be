/*
 * Reads the Wi-Fi access point settings, which the device returns over several frames. Each
 * sendRequest asks for the frame numbered by index. handleResponse appends the payload of each
 * valid frame and, while that payload is a full 16 bytes, asks for the frame after the one just
 * received. A shorter payload ends the transfer: the collected bytes are split into four setting
 * bytes plus NUL-terminated SSID and password strings, which are copied onto the beacon. If the
 * beacon is missing, or isSupport(1024) is false, start posts message 3 to the handler instead.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.ble.BleGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * wifi热点设置
 */
public class WifiConfigReadCommand extends CharacteristicCommand {

    /**
     * Number of the frame to request next, taken from the last reply's sequence number plus one.
     */
    private int index = 0;
    /**
     * Collects the payloads of every frame until the short final one arrives.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream(256);
    private int enable;//ap广播使能
    private int channel;    //AP 信道
    private int secMode;        //AP加密模式
    private int encryptType;  //加密算法

    @Override
    public void start(BleGatt bleGatt) {
        ZalvaNia beacon = getBeacon();
        if (beacon == null || !beacon.isSupport(1024)) {
            handler.sendMessage(handler.obtainMessage(3));
            return;
        }
        super.start(bleGatt);
    }

    @Override
    public void sendRequest() {
        send(CommandFrames.buildWifiFinishFrame(index));
    }

    @Override
    public boolean handleResponse(byte[] data) {
        if (isValidResponse(data)) {
            ByteBuffer responseData = ByteBuffer.wrap(data);
            int cmd = responseData.get(0) & 0xFF;
            // Byte 1 also counts the 4-byte header, so a value of 20 means a full 16-byte payload.
            int len = (responseData.get(1) & 0xFF) - 4;//数据长度
            int index = responseData.getShort(2) & 0xFFFF;
            if (len > 0) {
                buffer.write(data, 4, len);
            }
            if (len < 16) {

                cancelTimeout();

                byte[] infoData = buffer.toByteArray();
                // Bytes 0-3 hold the enable, channel, security mode and encryption type. The SSID
                // starts at byte 4 and ends at the first 0, and the password runs from the byte
                // after that 0 up to the next 0 or the end. For example, 01 06 03 04 'lab' 00 'pw'
                // 00 gives the SSID lab and the password pw.
                int ssidEnd = 4, passEnd = 4, ssidBegin = 4;
                for (; ssidEnd < infoData.length; ssidEnd++) {
                    if (infoData[ssidEnd] == 0)
                        break;
                }
                for (passEnd = ssidEnd + 1; passEnd < infoData.length; passEnd++) {
                    if (infoData[passEnd] == 0)
                        break;
                }
                enable = infoData[0];
                channel = infoData[1];
                secMode = infoData[2];
                encryptType = infoData[3];

                // If a field ends right where it starts, as with a 0 at byte 4, the result is an
                // empty string rather than null.
                String ssid = ssidEnd > ssidBegin ? new String(infoData, ssidBegin, ssidEnd - ssidBegin) : "";
                String pass = passEnd > ssidEnd + 1 ? new String(infoData, ssidEnd + 1, passEnd - ssidEnd - 1) : "";

                ZalvaNia beacon = getBeacon();

                if (beacon != null) {
                    beacon.apSsid = ssid;
                    beacon.apPassword = pass;
                    beacon.apEnable = enable;
                    beacon.apChannel = channel;
                    beacon.apSecMode = secMode;
                    beacon.apEncrypType = encryptType;

                }


                if (callback != null) callback.onSuccess(this);

            } else {
                // The next request follows the sequence number carried in the reply, not a local
                // counter.
                this.index = index + 1;
                sendRequest();
            }
            return true;
        }
        return false;
    }

    @Override
    public String getName() {
        return "获取WIFI热点配置";
    }
}
