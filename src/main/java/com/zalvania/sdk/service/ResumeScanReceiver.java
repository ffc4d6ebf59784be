/*
 * On each broadcast, posts a new ResumeScanTask to the service handler, so scanning restarts on
 * the service thread.
 */
package com.zalvania.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ResumeScanReceiver extends BroadcastReceiver
{
  final ZalvaNiaService service;

  ResumeScanReceiver(ZalvaNiaService service)
  {
    this.service = service;
  }

  public final void onReceive(Context context, Intent intent)
  {
    this.service.handler.post(new ResumeScanTask(this));
  }
}
