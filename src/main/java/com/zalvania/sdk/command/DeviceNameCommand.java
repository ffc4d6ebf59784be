/*
 * Asks for the device name and stores it on the beacon after passing it through Util.MatchCode.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.utils.Util;

public class DeviceNameCommand extends CharacteristicCommand {

    @Override
    public void sendRequest() {
        send(CommandFrames.buildQueryName());
    }

    @Override
    public void onDataReceived(byte[] data) {
        // Keeps the bytes between the 2-byte prefix and the last 2 bytes, so a 20-byte reply
        // yields at most 16 characters. trim also removes NUL padding, since it strips every char
        // up to U+0020.
        String deviceName = new String(data, 2, data.length - 4).trim();
        log("deviceName:" + deviceName);
        ZalvaNia beacon = getBeacon();
        if (beacon != null) {
            beacon.setName(Util.MatchCode(deviceName));
        }
    }

    @Override
    public String getName() {
        return "获取设备名称";
    }
}
