/*
 * Reads a second major/minor pair through the Eddystone major/minor query and stores it as major2
 * and minor2. start proceeds only when a beacon is attached and isSupport(2048) holds. Otherwise
 * it posts message 3 to the handler and skips the base start, so no request is sent.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.ble.BleGatt;

import java.nio.ByteBuffer;

public class MajorMinor2Command extends CharacteristicCommand {

    @Override
    public void start(BleGatt bleGatt) {
        ZalvaNia beacon = getBeacon();
        if (beacon == null || !beacon.isSupport(2048)) {
            // This branch is also taken when no beacon is attached.
            handler.sendMessage(handler.obtainMessage(3));
            return;
        }
        super.start(bleGatt);
    }

    @Override
    public void sendRequest() {
        send(CommandFrames.buildQueryEddyMajorMinor());
    }

    @Override
    public void onDataReceived(byte[] data) {
        ByteBuffer buff = ByteBuffer.wrap(data, 2, data.length - 2);
        // Both values are unsigned big-endian shorts at bytes 2-3 and 4-5, so each lies in
        // 0..65535.
        int major = buff.getShort() & 0xFFFF;
        int minor = buff.getShort() & 0xFFFF;
        log("major2:" + major + ", minor2:" + minor);
        ZalvaNia beacon = getBeacon();
        if (beacon != null) {
            beacon.setMajor2(major);
            beacon.setMinor2(minor);
        }
    }

    @Override
    public String getName() {
        return "获取Major_Minor2";
    }
}
