package com.zalvania.sdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

import com.zalvania.sdk.utils.L;

final class BeaconServiceConnection implements ServiceConnection {
    final ZalvaNiaManager beaconManager;

    BeaconServiceConnection(final ZalvaNiaManager manager) {
        this.beaconManager = manager;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        this.beaconManager.serviceMessenger = new Messenger(service);
        if (this.beaconManager.errorListener != null) {
          this.beaconManager.registerErrorListener();
        }
        if (this.beaconManager.rangingRegion != null) {
          this.beaconManager.sendRegionRequest(this.beaconManager.rangingRegion, 9);
          this.beaconManager.onRangingRequestSent();
        }
        if (this.beaconManager.monitoringRegion != null) {
          this.beaconManager.sendRegionRequest(this.beaconManager.monitoringRegion, 10);
          this.beaconManager.onMonitoringRequestSent();
        }
        if (this.beaconManager.serviceReadyCallback != null) {
          this.beaconManager.serviceReadyCallback.onServiceReady();
          this.beaconManager.onServiceReadyNotified();
        }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
          L.e(new StringBuilder("Service disconnected, crashed? ").append(name).toString());
          this.beaconManager.serviceMessenger = null;
    }
}
