/*
 * Asks for the measured power and stores byte 2 of the reply on the beacon.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;

import java.nio.ByteBuffer;

public class MeasuredPowerCommand extends CharacteristicCommand {

    @Override
    public void sendRequest() {
        send(CommandFrames.buildQueryMeasuredPower());
    }

    @Override
    public void onDataReceived(byte[] data) {
        // A reply shorter than 20 bytes makes wrap throw IndexOutOfBoundsException.
        ByteBuffer buff = ByteBuffer.wrap(data, 2, 18);
        // The byte stays signed, unlike the masked shorts in the other commands, so 0xC5 becomes
        // -59.
        int msPower = buff.get();
        log("msPower: " + msPower);
        ZalvaNia beacon = getBeacon();
        if (beacon != null) {
            beacon.setMeasuredPower(msPower);
        }
    }

    @Override
    public String getName() {
        return "获取测量功率";
    }
}
