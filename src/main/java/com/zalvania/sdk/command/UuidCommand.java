/*
 * Asks for the primary device UUID and stores the 16 bytes after the 2-byte prefix as a 32-digit
 * lowercase hex string without dashes.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;

import java.nio.ByteBuffer;

import org.apache.commons.codec.binary.Hex;

public class UuidCommand extends CharacteristicCommand {

    @Override
    public void sendRequest() {
        send(CommandFrames.buildQueryUuid());
    }

    @Override
    public void onDataReceived(byte[] data) {
        // A reply shorter than 18 bytes makes wrap throw IndexOutOfBoundsException.
        ByteBuffer buff = ByteBuffer.wrap(data, 2, 16);
        byte[] temp = new byte[16];
        buff.get(temp);
        String uuid = String.valueOf(Hex.encodeHex(temp));
        log("uuid: " + uuid);
        ZalvaNia beacon = getBeacon();
        if (beacon != null) {
            beacon.setUuid(uuid);
        }
    }

    @Override
    public String getName() {
        return "获取设备UUID";
    }
}
