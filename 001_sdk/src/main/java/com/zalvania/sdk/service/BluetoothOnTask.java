/*
 * Runs on the service handler when Bluetooth turns on, and restarts scanning only while at least
 * one monitoring or ranging request is still registered.
 */
package com.zalvania.sdk.service;

import com.zalvania.sdk.utils.L;

final class BluetoothOnTask
  implements Runnable
{
  final BluetoothStateReceiver receiver;

  BluetoothOnTask(BluetoothStateReceiver receiver)
  {
    this.receiver = receiver;
  }

  public final void run()
  {
    // With both request sets empty, nothing happens and scanning stays stopped until a client asks
    // again.
    if ((!this.receiver.service.monitoringRequests.isEmpty()) || (!this.receiver.service.rangingRequests.isEmpty()))
    {
      L.i(String.format("Bluetooth is ON: resuming scanning (monitoring: %d ranging:%d)", this.receiver.service.monitoringRequests.size(), this.receiver.service.rangingRequests.size()));
      this.receiver.service.startScanning();
    }
  }
}
