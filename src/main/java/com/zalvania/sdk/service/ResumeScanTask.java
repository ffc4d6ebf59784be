/*
 * Runs on the service handler and restarts scanning after a wait period, with no other checks.
 */
package com.zalvania.sdk.service;

final class ResumeScanTask
  implements Runnable
{
  final ResumeScanReceiver receiver;

  ResumeScanTask(ResumeScanReceiver receiver)
  {
    this.receiver = receiver;
  }

  public final void run()
  {
    this.receiver.service.startScanning();
  }
}
