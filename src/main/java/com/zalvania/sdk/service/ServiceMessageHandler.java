/*
 * Passes each incoming Message to ZalvaNiaService's scan handler as a ServiceCommandTask. It
 * copies what, data and replyTo first, because the Message is recycled once handleMessage returns.
 */
package com.zalvania.sdk.service;

import android.os.Handler;
import android.os.Message;

final class ServiceMessageHandler extends Handler {
    final ZalvaNiaService service;

    ServiceMessageHandler(ZalvaNiaService zalvaNiaService) {
        this.service = zalvaNiaService;
    }

    @Override
    public final void handleMessage(Message message) {
        this.service.scanHandler.post(
                new ServiceCommandTask(
                        this,
                        message.what,
                        message.getData(),
                        message.replyTo));
    }
}
