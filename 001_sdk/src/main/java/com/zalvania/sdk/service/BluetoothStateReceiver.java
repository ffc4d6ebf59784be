package com.zalvania.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BluetoothStateReceiver extends BroadcastReceiver
{
  final ZalvaNiaService service;

  BluetoothStateReceiver(ZalvaNiaService service)
  {
    this.service = service;
  }

  public final void onReceive(Context context, Intent intent)
  {
    // Only adapter state changes are handled; the state extra defaults to -1, which matches
    // neither branch.
    if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(intent.getAction()))
    {
      int i = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
      // 10 and 12 are the adapter's OFF and ON states; transitional states are ignored.
      if (i == 10)
      {
        // Work is posted to the service handler so scan state is only touched on its thread.
        this.service.handler.post(new BluetoothOffTask(this));
        return;
      }
      if (i == 12)
      {
        this.service.handler.post(new BluetoothOnTask(this));
      }
    }
  }
}
