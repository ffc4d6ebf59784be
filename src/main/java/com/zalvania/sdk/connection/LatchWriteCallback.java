package com.zalvania.sdk.connection;

import com.zalvania.sdk.BRTThrowable;

import java.util.concurrent.CountDownLatch;

final class LatchWriteCallback
  implements WriteCallback
{
  final ZalvaNiaConnection connection;
  private CountDownLatch latch = null;

  public LatchWriteCallback(ZalvaNiaConnection paramZalvaNiaConnection, CountDownLatch paramCountDownLatch)
  {
    this.connection = paramZalvaNiaConnection;
    this.latch = paramCountDownLatch;
  }

  public final void onError(BRTThrowable paramBRTThrowable)
  {
    this.connection.writeErrorCount = this.connection.writeErrorCount + 1;
    ZalvaNiaConnection localZalvaNiaConnection = this.connection;
    String str = this.connection.writeErrorMessages;
    localZalvaNiaConnection.writeErrorMessages = (str + paramBRTThrowable.getError() + "\n");
    this.latch.countDown();
  }

  public final void onSuccess()
  {
    this.latch.countDown();
  }
}
