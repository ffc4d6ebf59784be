/*
 * Writes advInterval and aswInterval to the device as one 0x11 frame. Once a valid response
 * arrives, it copies the same two values onto the cached beacon.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;

/**
 * 配置广播间隔
 * @hide
 */
public class AdvIntervalWriter extends CharacteristicCommand {
    private final int advInterval;
    private final int aswInterval;

    public AdvIntervalWriter(int advInterval, int aswInterval) {
        this.advInterval = advInterval;
        this.aswInterval = aswInterval;
    }

    @Override
    public void sendRequest() {
        send(CommandFrames.buildIntervals(advInterval, aswInterval));
    }

    @Override
    public void onDataReceived(byte[] data) {
        ZalvaNia beacon = getBeacon();
        if (beacon != null) {
            // These are the requested values, not values parsed from the reply; data is not read.
            beacon.setAdIntervalMillis(advInterval);
            beacon.setAswIntervalMillis(aswInterval);
        }
    }

    @Override
    public String getName() {
        return "设置广播频率";
    }
}
