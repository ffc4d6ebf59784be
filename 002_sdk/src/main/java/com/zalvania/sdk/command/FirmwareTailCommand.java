package com.zalvania.sdk.command;

import com.zalvania.sdk.FirmwareData;
import com.zalvania.sdk.callback.ZalvaNiaFirmWareUpdateListener;

/**
 * 写入固件尾
 */
public class FirmwareTailCommand extends CharacteristicCommand {

    private final FirmwareData wareData;
    private final ZalvaNiaFirmWareUpdateListener listener;

    public FirmwareTailCommand(FirmwareData wareData, ZalvaNiaFirmWareUpdateListener listener) {
        this.wareData = wareData;
        this.listener = listener;
    }

    @Override
    public void sendRequest() {
        log("写入固件尾开始!");
        // Sends the tail data taken from wareData.
        send(CommandFrames.buildIBeaconData(wareData.getTailData()));
    }

    @Override
    public boolean handleResponse(byte[] data) {
        // onFinish fires on any response, before the base class checks it.
        if (listener != null) listener.onFinish();
        return super.handleResponse(data);
    }

    @Override
    public String getName() {
        return "写入固件尾";
    }
}
