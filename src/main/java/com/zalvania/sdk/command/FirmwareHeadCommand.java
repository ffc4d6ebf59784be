/*
 * Writes the firmware header frame built from FirmwareData.getHeadData. If the command times out,
 * it reports an error with code -5 to the update listener.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.BRTThrowable;
import com.zalvania.sdk.FirmwareData;
import com.zalvania.sdk.callback.ZalvaNiaFirmWareUpdateListener;

/**
 * 写入固件头
 */
public class FirmwareHeadCommand extends CharacteristicCommand {

    private final FirmwareData wareData;
    private final ZalvaNiaFirmWareUpdateListener listener;

    public FirmwareHeadCommand(FirmwareData wareData, ZalvaNiaFirmWareUpdateListener listener) {
        this.wareData = wareData;
        this.listener = listener;
        // The 10-second timeout (10000 ms) is set at construction, before the command is started.
        setTimeout(10000);
    }

    @Override
    public void sendRequest() {
        log("写入固件头开始!");
        send(CommandFrames.buildFirmwareHead(wareData.getHeadData()));
    }

    @Override
    public boolean onTimeout() {
        // The listener is told about the timeout first. The base class result is still returned,
        // so the base timeout handling runs unchanged.
        if (listener != null)
            listener.onError(new BRTThrowable(getName() + " 执行超时！",
                    -5));
        return super.onTimeout();
    }

    @Override
    public String getName() {
        return "写入固件头";
    }
}
