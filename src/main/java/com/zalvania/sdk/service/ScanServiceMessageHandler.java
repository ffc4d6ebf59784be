/*
 * Passes each incoming Message to BRTScanService's scan handler as a ScanCommandTask. It copies
 * what, data and replyTo first, because the Message is recycled once handleMessage returns.
 */
package com.zalvania.sdk.service;

import android.os.Handler;
import android.os.Message;

final class ScanServiceMessageHandler extends Handler {
    final BRTScanService service;

    ScanServiceMessageHandler(BRTScanService brtScanService) {
        this.service = brtScanService;
    }

    @Override
    public final void handleMessage(Message message) {
        this.service.scanHandler.post(
                new ScanCommandTask(
                        this,
                        message.what,
                        message.getData(),
                        message.replyTo));
    }
}
