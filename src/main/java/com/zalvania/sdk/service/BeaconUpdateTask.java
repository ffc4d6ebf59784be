/*
 * Runs at the end of each scan cycle. It stops the scan and copies the beacons gathered in
 * ZalvaNiaService.beaconTimestamps into every ranging client and into each monitored region they
 * fall in. It then works out which monitored regions were entered or exited, ages out stale
 * beacons and sends the results to clients through their Messengers. Finally it clears the shared
 * map and restarts scanning, either at once or after the current wait time.
 */
package com.zalvania.sdk.service;

import android.os.Message;
import android.os.RemoteException;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.RegionState;
import com.zalvania.sdk.Utils;
import com.zalvania.sdk.utils.L;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class BeaconUpdateTask implements Runnable {
    final ZalvaNiaService service;

    BeaconUpdateTask(ZalvaNiaService zalvaNiaService) {
        this.service = zalvaNiaService;
    }

    /**
     * Returns every monitoring request whose region matches the beacon, or an empty list if none
     * does.
     */
    private List<MonitoredRegion> regionsContaining(ZalvaNia beacon) {
        List<MonitoredRegion> result = new ArrayList<MonitoredRegion>();
        for (MonitoredRegion monitoredRegion : this.service.monitoringRequests) {
            if (Utils.isBeaconInRegion(beacon, monitoredRegion.region)) {
                result.add(monitoredRegion);
            }
        }
        return result;
    }

    /**
     * Moves beacons unseen for longer than ZalvaNiaService.DEFAULT_RANGE_DELAY_MILLIS from each
     * client's seen map to its lost map.
     */
    private void updateTimeouts(long now) {
        for (RegionClient regionClient : this.service.rangingRequests) {
            regionClient.expireBeacons(now);
        }
        for (MonitoredRegion monitoredRegion : this.service.monitoringRequests) {
            monitoredRegion.expireBeacons(now);
        }
    }

    /**
     * shouldExit also resets each region it reports, so a second call in the same cycle reports no
     * region twice.
     */
    private List<MonitoredRegion> collectExited(long now) {
        List<MonitoredRegion> result = new ArrayList<MonitoredRegion>();
        for (MonitoredRegion monitoredRegion : this.service.monitoringRequests) {
            if (monitoredRegion.shouldExit(now)) {
                result.add(monitoredRegion);
            }
        }
        return result;
    }

    /**
     * Every ranging client gets a message each cycle, even when its sorted list is empty; entered
     * regions report their seen beacons and exited ones their lost beacons. A RemoteException from
     * one client is logged and the loop moves on to the next.
     */
    private void deliverResults(List<MonitoredRegion> entered, List<MonitoredRegion> exited) {
        for (RegionClient regionClient : this.service.rangingRequests) {
            try {
                // A ranging result here; below, a monitoring result for both enter and exit.
                Message message = Message.obtain(null, ZalvaNiaService.MSG_RANGING_RESPONSE);
                message.getData().putParcelable("rangingResult", new RangingResult(regionClient.region, regionClient.getRangedBeacons()));
                regionClient.messenger.send(message);
            } catch (RemoteException e) {
                L.e("Error while delivering responses", e);
            }
        }
        for (MonitoredRegion monitoredRegion : entered) {
            Message message = Message.obtain(null, ZalvaNiaService.MSG_MONITORING_RESPONSE);
            message.getData().putParcelable("monitoringResult",
                    new MonitoringResult(monitoredRegion.region, RegionState.INSIDE, monitoredRegion.getRangedBeacons()));
            try {
                monitoredRegion.messenger.send(message);
            } catch (RemoteException e) {
                L.e("Error while delivering responses", e);
            }
        }
        for (MonitoredRegion monitoredRegion : exited) {
            Message message = Message.obtain(null, ZalvaNiaService.MSG_MONITORING_RESPONSE);
            message.getData().putParcelable("monitoringResult",
                    new MonitoringResult(monitoredRegion.region, RegionState.OUTSIDE, monitoredRegion.getLostBeacons()));
            try {
                monitoredRegion.messenger.send(message);
            } catch (RemoteException e) {
                L.e("Error while delivering responses", e);
            }
        }
    }

    @Override
    public final void run() {
        ZalvaNiaService.checkThread();
        long currentTimeMillis = System.currentTimeMillis();
        this.service.stopScanning();
        // transferBeacons leaves beaconTimestamps as it is, so each region gets every beacon that
        // it matches.
        for (RegionClient regionClient : this.service.rangingRequests) {
            regionClient.transferBeacons(this.service.beaconTimestamps);
        }
        List<MonitoredRegion> entered = new ArrayList<MonitoredRegion>();
        // Any beacon of this cycle can mark a monitored region entered.
        for (Map.Entry<ZalvaNia, Long> entry : this.service.beaconTimestamps.entrySet()) {
            for (MonitoredRegion monitoredRegion : regionsContaining(entry.getKey())) {
                // Repeated for each matching beacon; later calls only overwrite the same entries
                // with the same timestamps.
                monitoredRegion.transferBeacons(this.service.beaconTimestamps);
                // markEntered refreshes lastSeenTime every time but returns true only on the
                // outside-to-inside change, so a region matched by three beacons is added to
                // entered once.
                if (monitoredRegion.markEntered(currentTimeMillis)) {
                    entered.add(monitoredRegion);
                }
            }
        }
        // Runs after markEntered: a region seen in this cycle has lastSeenTime equal to now and
        // stays inside, while one last seen at 1000 exits once now - 1000 reaches
        // DEFAULT_RANGE_DELAY_MILLIS.
        List<MonitoredRegion> exited = collectExited(currentTimeMillis);
        updateTimeouts(currentTimeMillis);
        // The cycle's beacons are dropped so the next cycle starts empty.
        this.service.beaconTimestamps.clear();
        // Sent after updateTimeouts, so an exit message already carries the beacons moved to lost
        // in this cycle.
        deliverResults(entered, exited);
        // A zero wait restarts scanning at once; any other value, e.g. 5000, schedules the start
        // that many milliseconds later.
        if (this.service.currentWaitTimeMillis() == 0L) {
            this.service.startScanning();
        } else {
            this.service.scheduleScanStart(this.service.currentWaitTimeMillis());
        }
    }
}
