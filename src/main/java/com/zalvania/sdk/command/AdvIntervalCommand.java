/*
 * Asks the device for its two interval settings, reads them from the reply and stores them on the
 * attached beacon, if there is one.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;

import java.nio.ByteBuffer;

public class AdvIntervalCommand extends CharacteristicCommand {

    @Override
    public void sendRequest() {
        send(CommandFrames.buildQueryIntervals());
    }

    @Override
    public void onDataReceived(byte[] data) {
        // The window starts after the 2-byte prefix, so bytes 2-3 give advInterval and bytes 4-5
        // give aswInterval, read big-endian. A reply shorter than 20 bytes makes wrap throw
        // IndexOutOfBoundsException.
        ByteBuffer buff = ByteBuffer.wrap(data, 2, 18);
        // Masking with 0xFFFF keeps the short unsigned, in the range 0..65535: bytes 0xFF 0x38
        // give 65336 rather than -200.
        int advInterval = buff.getShort() & 0xFFFF;
        int aswInterval = buff.getShort() & 0xFFFF;

        log("advInterval: " + advInterval);
        log("aswInterval: " + aswInterval);

        ZalvaNia beacon = getBeacon();
        if (beacon != null) {
            beacon.setAdIntervalMillis(advInterval);
            beacon.setAswIntervalMillis(aswInterval);
        }
    }

    @Override
    public String getName() {
        return "获取广播频率";
    }

}
