/*
 * On each broadcast, posts the service's shared scanCycleTask to the service handler, ending the
 * current scan period there.
 */
package com.zalvania.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class RestartScanReceiver extends BroadcastReceiver
{
  final ZalvaNiaService service;

  RestartScanReceiver(ZalvaNiaService service)
  {
    this.service = service;
  }

  public final void onReceive(Context context, Intent intent)
  {
    this.service.handler.post(this.service.scanCycleTask);
  }
}
