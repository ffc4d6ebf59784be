/*
 * Streams the firmware body one frame at a time. start builds the first frame from
 * FirmwareData.getNextChunk. Each reply that passes isValidResponse either reports completion, or
 * reports progress and then sends the next chunk under a fresh timeout. FirmwareData holds the
 * sent and total packet counts that drive both the progress figures and the stop test.
 */
package com.zalvania.sdk.command;

import com.zalvania.sdk.FirmwareData;
import com.zalvania.sdk.ble.BleGatt;
import com.zalvania.sdk.callback.ZalvaNiaFirmWareUpdateListener;

/**
 * 写入固件数据
 */
public class FirmwareWriteCommand extends CharacteristicCommand {

    /**
     * Frame currently in flight; sendRequest sends whatever this holds, and it is replaced after
     * each acknowledged chunk.
     */
    private byte[] bytes = null;
    private final FirmwareData wareData;
    private final ZalvaNiaFirmWareUpdateListener listener;

    public FirmwareWriteCommand(FirmwareData wareData, ZalvaNiaFirmWareUpdateListener listener) {
        this.wareData = wareData;
        this.listener = listener;
    }

    @Override
    public void start(BleGatt bleGatt) {
        log("固件数据写入开始！");
        // The first chunk is taken here, before the base start, so sendRequest has a frame ready.
        bytes = CommandFrames.buildFirmwareData(wareData.getNextChunk());
        super.start(bleGatt);
    }

    @Override
    public void sendRequest() {
        send(bytes);
    }

    @Override
    public boolean handleResponse(byte[] data) {
        if (isValidResponse(data)) {
            cancelTimeout();
            // isComplete is checked after the reply arrives, so a true result means the chunk just
            // acknowledged was the last. Progress then reads total of total, for example 120 of
            // 120.
            if (wareData.isComplete()) {
                log("固件数据写入完成！");
                if (listener != null)
                    listener.onProgress(wareData.getTotalPackets(), wareData.getTotalPackets());
                if (callback != null) callback.onSuccess(this);
            } else {
                if (listener != null)
                    listener.onProgress(wareData.getSentPackets(), wareData.getTotalPackets());
                // The timeout was cancelled above and is restarted before the next chunk is sent.
                bytes = CommandFrames.buildFirmwareData(wareData.getNextChunk());
                startTimeout();
                sendRequest();
            }
            return true;
        }
        // An invalid reply returns false and leaves the timeout and the chunk position as they
        // were.
        return false;
    }

    @Override
    public String getName() {
        return "写入固件数据";
    }
}
