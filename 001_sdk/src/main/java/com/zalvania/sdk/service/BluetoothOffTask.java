/*
 * Runs on the service handler when Bluetooth turns off: it cancels the scheduled scans, stops the
 * current scan and drops all beacons collected so far.
 */
package com.zalvania.sdk.service;

import com.zalvania.sdk.utils.L;

final class BluetoothOffTask
  implements Runnable
{
  final BluetoothStateReceiver receiver;

  BluetoothOffTask(BluetoothStateReceiver receiver)
  {
    this.receiver = receiver;
  }

  public final void run()
  {
    L.i("Bluetooth is OFF: stopping scanning");
    this.receiver.service.cancelScheduledScans();
    this.receiver.service.stopScanning();
    // Clearing foundBeacons keeps sightings made before the shutdown out of the next scan cycle.
    this.receiver.service.foundBeacons.clear();
  }
}
