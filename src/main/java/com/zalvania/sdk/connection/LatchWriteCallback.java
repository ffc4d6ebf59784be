/*
 * Write callback that counts a shared latch down once for each outcome. Failures first add to the
 * connection's writeErrorCount and append one line to writeErrorMessages.
 */
package com.zalvania.sdk.connection;

import com.zalvania.sdk.BRTThrowable;

import java.util.concurrent.CountDownLatch;

final class LatchWriteCallback
  implements WriteCallback
{
  final ZalvaNiaConnection connection;
  private CountDownLatch latch = null;

  public LatchWriteCallback(ZalvaNiaConnection connection, CountDownLatch latch)
  {
    this.connection = connection;
    this.latch = latch;
  }

  public final void onError(BRTThrowable error)
  {
    this.connection.writeErrorCount++;
    this.connection.writeErrorMessages += error.getError() + "\n";
    // The error is recorded before the countdown, so a thread released by await sees the updated
    // count and messages.
    this.latch.countDown();
  }

  public final void onSuccess()
  {
    this.latch.countDown();
  }
}
