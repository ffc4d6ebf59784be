/*
 * Sends the 0x00,0x02 frame from buildStatusQuery, and the constructor allows 60000 ms for the
 * reply.
 */
package com.zalvania.sdk.command;

/**
 * 复位蓝牙固件指令
 * @hide
 */
public class FirmwareVersionReader extends CharacteristicCommand {

    public FirmwareVersionReader() {
        setTimeout(60000L);
    }

    @Override
    public void sendRequest() {
        send(CommandFrames.buildStatusQuery());
    }

    @Override
    public String getName() {
        return "复位蓝牙固件";
    }
}
