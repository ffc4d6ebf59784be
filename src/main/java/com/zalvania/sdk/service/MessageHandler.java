package com.zalvania.sdk.service;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

/**
 * Receives client messages and reposts them to the service handler as MessageTask runs.
 */
final class MessageHandler extends Handler
{
  final ZalvaNiaService service;

  private MessageHandler(ZalvaNiaService service)
  {
    this.service = service;
  }

  public final void handleMessage(Message message)
  {
    int i = message.what;
    Object localObject = message.obj;
    Messenger localMessenger = message.replyTo;
    // Fields are copied out because the Message is recycled after handleMessage returns.
    this.service.handler.post(new MessageTask(this, i, localObject, localMessenger));
  }

  MessageHandler(ZalvaNiaService service, byte paramByte)
  {
    this(service);
  }
}
