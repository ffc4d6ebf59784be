/*
 * Takes client messages and reposts each one as a MessageTask on the service handler, copying
 * what, obj and replyTo out before the Message is recycled after dispatch.
 */
package com.zalvania.sdk.service;

import android.os.Handler;
import android.os.Message;

final class MessageHandler extends Handler
{
  final ZalvaNiaService service;

  MessageHandler(ZalvaNiaService service)
  {
    this.service = service;
  }

  public final void handleMessage(Message message)
  {
    this.service.handler.post(new MessageTask(this, message.what, message.obj, message.replyTo));
  }
}
