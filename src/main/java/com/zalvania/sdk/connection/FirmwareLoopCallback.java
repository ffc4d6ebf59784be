package com.zalvania.sdk.connection;

import com.zalvania.sdk.BRTThrowable;

final class FirmwareLoopCallback
  implements WriteCallback
{
  final ZalvaNiaConnection connection;
  private final UpdateProgressCallback callback;

  FirmwareLoopCallback(ZalvaNiaConnection paramZalvaNiaConnection, UpdateProgressCallback paramUpdateProgressCallback)
  {
    this.connection = paramZalvaNiaConnection;
    this.callback = paramUpdateProgressCallback;
  }

  public final void onError(BRTThrowable paramBRTThrowable)
  {
    if (this.callback != null)
      this.callback.onError("写入固件(循环)异常");
  }

  public final void onSuccess()
  {
    this.connection.onBlockWritten(this.callback);
  }
}
