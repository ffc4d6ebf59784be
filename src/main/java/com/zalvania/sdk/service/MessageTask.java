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
    // 3, 6 and 8 are outgoing or unused codes and only logged here.
    switch (this.what)
    {
    case 3:
    case 6:
    case 8:
    default:
      L.d("Unknown message: what=" + this.what + " obj=" + this.payload);
      return;
    case 1:
      // Payload must be a BRTRegion; any other type throws ClassCastException.
      RangingRequest localRangingRequest = new RangingRequest((BRTRegion)this.payload, this.replyTo);
      this.handler.service.startRanging(localRangingRequest);
      return;
    case 2:
      // Stop requests carry a String identifier, not a region.
      String str2 = (String)this.payload;
      this.handler.service.stopRanging(str2);
      return;
    case 4:
      MonitoringRequest localMonitoringRequest = new MonitoringRequest((BRTRegion)this.payload, this.replyTo);
      this.handler.service.startMonitoring(localMonitoringRequest);
      return;
    case 5:
      String str1 = (String)this.payload;
      this.handler.service.stopMonitoring(str1);
      return;
    case 7:
      // Replaces any earlier registered messenger.
      this.handler.service.registeredMessenger = this.replyTo;
      return;
    case 9:
      // Logs the previous period, before it is replaced.
      L.d("Setting foreground scan period: " + this.handler.service.foregroundScanPeriod);
      this.handler.service.foregroundScanPeriod = ((ScanPeriodData)this.payload);
      return;
    // Case 10 falls out of the switch into the background-period update below.
    case 10:
    }
    L.d("Setting background scan period: " + this.handler.service.backgroundScanPeriod);
    this.handler.service.backgroundScanPeriod = ((ScanPeriodData)this.payload);
  }
}
