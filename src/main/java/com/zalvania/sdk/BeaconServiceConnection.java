/*
 * Bridges the bound beacon service to ZalvaNiaManager. On connection it stores a Messenger for the
 * service, then replays the settings the manager held while unbound. On disconnection it drops the
 * messenger.
 */
package com.zalvania.sdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

import com.zalvania.sdk.service.ZalvaNiaService;
import com.zalvania.sdk.utils.L;

final class BeaconServiceConnection implements ServiceConnection {
    final ZalvaNiaManager beaconManager;

    BeaconServiceConnection(final ZalvaNiaManager manager) {
        this.beaconManager = manager;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        // Assigned first, so every step below runs with the service messenger already in place.
        this.beaconManager.serviceMessenger = new Messenger(service);
        if (this.beaconManager.errorListener != null) {
          this.beaconManager.registerErrorListener();
        }
        if (this.beaconManager.foregroundScanPeriod != null) {
          this.beaconManager.sendScanPeriod(this.beaconManager.foregroundScanPeriod, ZalvaNiaService.MSG_SET_FOREGROUND_SCAN_PERIOD);
          // Cleared after sending so that a later reconnection does not resend a stale period; the
          // background period below follows the same rule.
          this.beaconManager.foregroundScanPeriod = null;
        }
        if (this.beaconManager.backgroundScanPeriod != null) {
          this.beaconManager.sendScanPeriod(this.beaconManager.backgroundScanPeriod, ZalvaNiaService.MSG_SET_BACKGROUND_SCAN_PERIOD);
          this.beaconManager.backgroundScanPeriod = null;
        }
        if (this.beaconManager.serviceReadyCallback != null) {
          // One-shot: the ready callback fires once and is then cleared.
          this.beaconManager.serviceReadyCallback.onServiceReady();
          this.beaconManager.serviceReadyCallback = null;
        }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
          L.e("Service disconnected, crashed? " + name);
          this.beaconManager.serviceMessenger = null;
    }
}
