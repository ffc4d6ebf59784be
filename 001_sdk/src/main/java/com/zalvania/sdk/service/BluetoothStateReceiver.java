/*
 * Listens for Bluetooth adapter state broadcasts and moves the reaction onto the service handler,
 * posting BluetoothOffTask or BluetoothOnTask. Scan state therefore changes only on that handler's
 * thread.
 */
package com.zalvania.sdk.service;

import android.bluetooth.BluetoothAdapter;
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
    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))
    {
      // The default of -1 matches no adapter state, so an intent without the extra is ignored.
      int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
      // Transitional states are ignored.
      if (state == BluetoothAdapter.STATE_OFF)
      {
        // The return stops the ON check from being evaluated once OFF has matched.
        this.service.handler.post(new BluetoothOffTask(this));
        return;
      }
      if (state == BluetoothAdapter.STATE_ON)
      {
        this.service.handler.post(new BluetoothOnTask(this));
      }
    }
  }
}
