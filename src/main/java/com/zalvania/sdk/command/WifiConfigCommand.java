/*
 * Sends a WiFi hotspot configuration as a list of 0x42 frames built once in the constructor.
 * Frames go out one at a time, and each waits for a valid response. handleResponse advances
 * frameIndex and calls sendRequest until the list is used up. It then records ssid and enable on
 * the beacon and notifies the listener.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.ble.BleGatt;

import java.util.List;

/**
 * 配置WiFi热点功能
 * @hide
 */
public class WifiConfigCommand extends CharacteristicCommand {
    private final int enable;
    private final int channel;
    private final int secMode;
    private final int encryptType;
    private final String ssid;
    private final String psw;
    private List<byte[]> frames;
    /**
     * Position of the frame awaiting acknowledgement; start resets it to 0. It reaches
     * frames.size() after the last acknowledgement.
     */
    private int frameIndex = 0;

    public WifiConfigCommand(int enable,int channel,int secMode,int encrypType,String ssid,String psw) {
        this.enable = enable;
        this.channel = channel;
        this.secMode = secMode;
        this.encryptType = encrypType;
        this.ssid = ssid;
        this.psw = psw;
        this.frames = CommandFrames.buildWifiConfigFrames(enable, channel, secMode, encrypType, ssid, psw);
    }

    @Override
    public void start(BleGatt bleGatt) {
        ZalvaNia beacon = getBeacon();
        // Without the 1024 capability nothing is sent, and message 3 is posted to the handler
        // instead.
        if (beacon != null && beacon.isSupport(1024)) {
            frameIndex = 0;
            // The timeout is cleared here because sendRequest arms its own 40000 ms timeout before
            // each frame.
            setTimeout(0L);
            super.start(bleGatt);
        } else {
            // 设备不支持热点功能, 直接按超时处理
            handler.sendMessage(handler.obtainMessage(3));
        }
    }

    @Override
    public void sendRequest() {
        if (frameIndex < frames.size()) {
            final byte[] codes = frames.get(frameIndex);

            if (frameIndex == frames.size() - 1) {
                setTimeout(40000L);
            } else {
                setTimeout(40000L);
            }
            startTimeout();
            send(codes);
        }
    }

    @Override
    public boolean handleResponse(byte[] data) {
        if (isValidResponse(data)) {
            cancelTimeout();
            // A valid reply to any frame but the last triggers the next frame directly, inside
            // this callback.
            this.frameIndex++;
            if (frameIndex < frames.size()) {
                sendRequest();
            } else {
                ZalvaNia beacon = getBeacon();
                if (beacon != null) {
                    beacon.apSsid = ssid;
                    beacon.apEnable = enable;
                }
                if (listener != null) {
                    listener.onComplete(this);
                }
            }
            return true;
        } else {
            return false;
        }

    }

    @Override
    public String getName() {
        return "设置WIFI热点配置";
    }
}
