/*
 * Asks for the hardware type and firmware number. It reads them as unsigned big-endian shorts at
 * bytes 2-3 and 4-5 of the reply and stores both on the beacon.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.ZalvaNia;

import java.nio.ByteBuffer;

/**
 * 获取设备的类型
 */
public class DeviceTypeCommand extends CharacteristicCommand {

    @Override
    public void sendRequest() {
        send(CommandFrames.buildQueryDeviceType());
    }

    @Override
    public void onDataReceived(byte[] data) {

        // A reply shorter than 6 bytes makes the second getShort throw BufferUnderflowException.
        ByteBuffer buff = ByteBuffer.wrap(data, 2, data.length - 2);
        int hardwareType = buff.getShort() & 0xFFFF;
        int firmwareNum = buff.getShort() & 0xFFFF;
        log("hardwareType:" + hardwareType + ", firmwareNum:" + firmwareNum);
        ZalvaNia beacon = getBeacon();
        if (beacon != null) {
            beacon.setHardwareType(hardwareType);
            beacon.setFirmwareNum(firmwareNum);
        }
    }

    @Override
    public String getName() {
        return "获取设备类型";
    }
}
