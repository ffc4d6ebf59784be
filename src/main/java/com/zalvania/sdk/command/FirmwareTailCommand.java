/*
 * Writes the firmware trailer and tells the update listener that the update has finished. The
 * trailer frame comes from the same CommandFrames.buildFirmwareHead builder as the header, fed
 * with getTailData instead.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.FirmwareData;
import com.zalvania.sdk.callback.ZalvaNiaFirmWareUpdateListener;

/**
 * 写入固件尾
 */
public class FirmwareTailCommand extends CharacteristicCommand {

    private final FirmwareData wareData;
    private final ZalvaNiaFirmWareUpdateListener listener;

    /**
     * Unlike FirmwareHeadCommand, this constructor sets no timeout and does not override
     * onTimeout.
     */
    public FirmwareTailCommand(FirmwareData wareData, ZalvaNiaFirmWareUpdateListener listener) {
        this.wareData = wareData;
        this.listener = listener;
    }

    @Override
    public void sendRequest() {
        log("写入固件尾开始!");
        send(CommandFrames.buildFirmwareHead(wareData.getTailData()));
    }

    @Override
    public boolean handleResponse(byte[] data) {
        // onFinish fires only for a reply that the base class accepts.
        boolean handled = super.handleResponse(data);
        if (handled && listener != null) listener.onFinish();
        return handled;
    }

    @Override
    public String getName() {
        return "写入固件尾";
    }
}
