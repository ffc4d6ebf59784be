/*
 * Asks for the primary major and minor values. It decodes them as unsigned big-endian shorts at
 * bytes 2-3 and 4-5 of the reply and stores them on the beacon.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;

import java.nio.ByteBuffer;

public class MajorMinorCommand extends CharacteristicCommand {

    @Override
    public void sendRequest() {
        send(CommandFrames.buildQueryMajorMinor());
    }

    @Override
    public void onDataReceived(byte[] data) {
        ByteBuffer buff = ByteBuffer.wrap(data, 2, data.length - 2);
        // For example, bytes 0x27 0x10 decode to 10000.
        int major = buff.getShort() & 0xFFFF;
        int minor = buff.getShort() & 0xFFFF;
        log("major:" + major + ", minor:" + minor);
        ZalvaNia beacon = getBeacon();
        if (beacon != null) {
            beacon.setMajor(major);
            beacon.setMinor(minor);
        }
    }

    @Override
    public String getName() {
        return "获取Major_Minor";
    }
}
