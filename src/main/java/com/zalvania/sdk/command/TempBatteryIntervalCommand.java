/*
 * Asks for the battery and temperature reporting intervals. It reads them as unsigned big-endian
 * shorts at bytes 2-3 and 4-5 of the reply and stores both on the beacon.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;

import java.nio.ByteBuffer;

public class TempBatteryIntervalCommand extends CharacteristicCommand {

    @Override
    public void sendRequest() {
        send(CommandFrames.buildQueryBatteryTempIntervals());
    }

    @Override
    public void onDataReceived(byte[] data) {
        // wrap with length 18 needs a reply of at least 20 bytes, otherwise it throws
        // IndexOutOfBoundsException.
        ByteBuffer buff = ByteBuffer.wrap(data, 2, 18);
        int batteryIntervalMillis = buff.getShort() & 0xFFFF;
        int temperatureIntervalMillis = buff.getShort() & 0xFFFF;
        log("batteryIntervalMillis:" + batteryIntervalMillis + ", temperatureIntervalMillis:"
                + temperatureIntervalMillis);
        ZalvaNia beacon = getBeacon();
        if (beacon != null) {
            beacon.setBatteryIntervalMillis(batteryIntervalMillis);
            beacon.setTemperatureIntervalMillis(temperatureIntervalMillis);
        }
    }

    @Override
    public String getName() {
        return "获取温感电量间隔";
    }
}
