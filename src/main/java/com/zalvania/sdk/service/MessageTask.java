/*
 * Applies one client request code to the service on its handler thread. Start requests wrap the
 * region payload and the reply messenger in a RangingRequest or a MonitoringRequest. Stop requests
 * pass a String payload to the service. Registering an error listener stores the reply messenger,
 * and the two scan-period codes replace the matching ScanPeriodData. Every cast assumes the
 * payload type that belongs to the code, and a mismatch throws ClassCastException on the handler
 * thread.
 */
package com.zalvania.sdk.service;

import android.os.Messenger;

import com.zalvania.sdk.BRTRegion;
import com.zalvania.sdk.utils.L;

final class MessageTask
  implements Runnable
{
  final MessageHandler handler;
  private final Object payload;
  private final Messenger replyTo;
  private final int what;

  MessageTask(MessageHandler handler, int what, Object payload, Messenger messenger)
  {
    this.handler = handler;
    this.what = what;
    this.payload = payload;
    this.replyTo = messenger;
  }

  public final void run()
  {
    // Responses and error replies are outgoing codes and only logged here.
    switch (this.what)
    {
    case ZalvaNiaService.MSG_RANGING_RESPONSE:
    case ZalvaNiaService.MSG_MONITORING_RESPONSE:
    case ZalvaNiaService.MSG_ERROR_RESPONSE:
    default:
      L.d("Unknown message: what=" + this.what + " obj=" + this.payload);
      return;
    case ZalvaNiaService.MSG_START_RANGING:
      // The replyTo messenger is kept on the request, and every later result for this region is
      // sent through it.
      this.handler.service.startRanging(new RangingRequest((BRTRegion)this.payload, this.replyTo));
      return;
    case ZalvaNiaService.MSG_STOP_RANGING:
      this.handler.service.stopRanging((String)this.payload);
      return;
    case ZalvaNiaService.MSG_START_MONITORING:
      this.handler.service.startMonitoring(new MonitoringRequest((BRTRegion)this.payload, this.replyTo));
      return;
    case ZalvaNiaService.MSG_STOP_MONITORING:
      this.handler.service.stopMonitoring((String)this.payload);
      return;
    case ZalvaNiaService.MSG_REGISTER_ERROR_LISTENER:
      // Only one listener is held, so each registration replaces the previous one.
      this.handler.service.registeredMessenger = this.replyTo;
      return;
    case ZalvaNiaService.MSG_SET_FOREGROUND_SCAN_PERIOD:
      L.d("Setting foreground scan period: " + this.handler.service.foregroundScanPeriod);
      // The new period is picked up wherever the service reads foregroundScanPeriod, such as
      // currentWaitTimeMillis.
      this.handler.service.foregroundScanPeriod = (ScanPeriodData)this.payload;
      return;
    // The background period falls out of the switch into the update below.
    case ZalvaNiaService.MSG_SET_BACKGROUND_SCAN_PERIOD:
    }
    L.d("Setting background scan period: " + this.handler.service.backgroundScanPeriod);
    this.handler.service.backgroundScanPeriod = (ScanPeriodData)this.payload;
  }
}
