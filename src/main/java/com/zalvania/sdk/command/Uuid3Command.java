/*
 * Reads a third 16-byte UUID through the iBeacon UUID query, turns it into 32 lowercase hex digits
 * with Commons Codec and stores it as uuid3. If the beacon is missing, or isSupport(2048) is
 * false, start posts message 3 to the handler instead of sending the query.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.ble.BleGatt;

import java.nio.ByteBuffer;

import org.apache.commons.codec.binary.Hex;

public class Uuid3Command extends CharacteristicCommand {

    @Override
    public void start(BleGatt bleGatt) {
        ZalvaNia beacon = getBeacon();
        if (beacon == null || !beacon.isSupport(2048)) {
            handler.sendMessage(handler.obtainMessage(3));
            return;
        }
        super.start(bleGatt);
    }

    @Override
    public void sendRequest() {
        send(CommandFrames.buildQueryIBeaconUuid());
    }

    @Override
    public void onDataReceived(byte[] data) {
        // Copies bytes 2 to 17; a reply shorter than 18 bytes makes wrap throw
        // IndexOutOfBoundsException.
        ByteBuffer buff = ByteBuffer.wrap(data, 2, 16);
        byte[] temp = new byte[16];
        buff.get(temp);
        // encodeHex gives lowercase digits with no dashes, so bytes 0xAB 0x01 become ab01.
        String uuid = String.valueOf(Hex.encodeHex(temp));
        log("uuid3: " + uuid);
        ZalvaNia beacon = getBeacon();
        if (beacon != null) {
            beacon.setUuid3(uuid);
        }
    }

    @Override
    public String getName() {
        return "获取设备UUID3";
    }
}
