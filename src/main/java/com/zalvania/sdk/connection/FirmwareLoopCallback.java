/*
 * Write callback for each firmware data block: success hands control back to the connection to
 * send the next block. Failure reports a fixed message to the progress callback, if one was given.
 */
package com.zalvania.sdk.connection;

import com.zalvania.sdk.BRTThrowable;

final class FirmwareLoopCallback
  implements WriteCallback
{
  final ZalvaNiaConnection connection;
  private final UpdateProgressCallback callback;

  FirmwareLoopCallback(ZalvaNiaConnection connection, UpdateProgressCallback callback)
  {
    this.connection = connection;
    this.callback = callback;
  }

  public final void onError(BRTThrowable error)
  {
    if (this.callback != null)
      this.callback.onError("写入固件(循环)异常");
  }

  public final void onSuccess()
  {
    this.connection.onBlockWritten(this.callback);
  }
}
