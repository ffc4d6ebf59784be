/*
 * Dispatches the beacon service's replies to ZalvaNiaManager's listeners by message code: ranging
 * results, region enter or exit events and error ids. Each reply is dropped unread when its
 * listener is null, and unknown codes are only logged.
 */
package com.zalvania.sdk;

import android.os.Handler;
import android.os.Message;

import com.zalvania.sdk.service.MonitoringResult;
import com.zalvania.sdk.service.RangingResult;
import com.zalvania.sdk.service.ZalvaNiaService;
import com.zalvania.sdk.utils.L;

final class ResultHandler extends Handler {
    final ZalvaNiaManager beaconManager;

    ResultHandler(final ZalvaNiaManager manager) {
        this.beaconManager = manager;
    }

    @Override
    public final void handleMessage(final Message message) {
        switch (message.what) {            
            case ZalvaNiaService.MSG_RANGING_RESPONSE:
                if (this.beaconManager.rangingListener != null) {
                    // The class loader must be set before getParcelable, otherwise the Bundle
                    // cannot unparcel the SDK's RangingResult class.
                    message.getData().setClassLoader(RangingResult.class.getClassLoader());
                    final RangingResult r = (RangingResult) message.getData().getParcelable("rangingResult");
                    this.beaconManager.rangingListener.onBeaconsDiscovered(r);
                    // The listener runs on this handler's thread first; saving the beacons is then
                    // handed to the manager's executor.
                    this.beaconManager.executor.execute(new RangingRunnable(this, r));
                }
                return;
            case ZalvaNiaService.MSG_MONITORING_RESPONSE:
                if (this.beaconManager.monitoringListener != null) {
                    message.getData().setClassLoader(MonitoringResult.class.getClassLoader());
                    final MonitoringResult result = (MonitoringResult) message.getData().getParcelable("monitoringResult");
                    // Any state other than INSIDE is reported as an exit.
                    if (result.state == RegionState.INSIDE) {
                        this.beaconManager.monitoringListener.onEnteredRegion(result.region, result.beacons);
                    } else {
                        this.beaconManager.monitoringListener.onExitedRegion(result.region, result.beacons);
                    }
                }
                return;
            case ZalvaNiaService.MSG_ERROR_RESPONSE:
                if (this.beaconManager.errorListener != null) {
                    // getInt yields 0 if the bundle has no errorId.
                    this.beaconManager.errorListener.onError(message.getData().getInt("errorId"));
                }
                return;           
            default:
                L.d("Unknown message: " + message);
                break;
        }
    }
}
