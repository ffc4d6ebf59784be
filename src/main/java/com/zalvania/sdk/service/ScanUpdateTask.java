/*
 * Runs at the end of each BRTScanService scan cycle. It stops the scan and copies the cycle's
 * beacons into every ranging client and into the monitored regions they match. It then updates
 * entry, exit and expiry state, clears the shared map and passes each ranging client's sorted
 * beacons to service.deliverRangedBeacons. Last, it restarts scanning at once or after the current
 * wait; no monitoring result is sent to clients from here.
 */
package com.zalvania.sdk.service;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ScanUpdateTask implements Runnable {
    final BRTScanService service;

    ScanUpdateTask(BRTScanService brtScanService) {
        this.service = brtScanService;
    }

    private List<MonitoredRegion> regionsContaining(ZalvaNia beacon) {
        List<MonitoredRegion> result = new ArrayList<MonitoredRegion>();
        for (MonitoredRegion monitoredRegion : this.service.monitoringRequests) {
            if (Utils.isBeaconInRegion(beacon, monitoredRegion.region)) {
                result.add(monitoredRegion);
            }
        }
        return result;
    }

    private void updateTimeouts(long now) {
        for (RegionClient regionClient : this.service.rangingRequests) {
            regionClient.expireBeacons(now);
        }
        for (MonitoredRegion monitoredRegion : this.service.monitoringRequests) {
            monitoredRegion.expireBeacons(now);
        }
    }

    private List<MonitoredRegion> collectExited(long now) {
        List<MonitoredRegion> result = new ArrayList<MonitoredRegion>();
        for (MonitoredRegion monitoredRegion : this.service.monitoringRequests) {
            if (monitoredRegion.shouldExit(now)) {
                result.add(monitoredRegion);
            }
        }
        return result;
    }

    private void notifyRanging() {
        for (RegionClient regionClient : this.service.rangingRequests) {
            // Called once per ranging client, even when that client's list is empty.
            this.service.deliverRangedBeacons(regionClient.getRangedBeacons());
        }
    }

    @Override
    public final void run() {
        BRTScanService.checkThread();
        long currentTimeMillis = System.currentTimeMillis();
        this.service.stopScanning();
        // transferBeacons leaves the shared map as it is, so each region gets every beacon that it
        // matches.
        for (RegionClient regionClient : this.service.rangingRequests) {
            regionClient.transferBeacons(this.service.beaconTimestamps);
        }
        List<MonitoredRegion> entered = new ArrayList<MonitoredRegion>();
        for (Map.Entry<ZalvaNia, Long> entry : this.service.beaconTimestamps.entrySet()) {
            for (MonitoredRegion monitoredRegion : regionsContaining(entry.getKey())) {
                monitoredRegion.transferBeacons(this.service.beaconTimestamps);
                // Only the outside-to-inside change returns true, so a region matched by several
                // beacons is marked once per cycle.
                if (monitoredRegion.markEntered(currentTimeMillis)) {
                    entered.add(monitoredRegion);
                }
            }
        }
        // Called for its effect: regions last seen DEFAULT_RANGE_DELAY_MILLIS or more ago leave
        // the inside state, so a later sighting reports them as entered again.
        collectExited(currentTimeMillis);
        updateTimeouts(currentTimeMillis);
        // The cycle's beacons are dropped before the next scan.
        this.service.beaconTimestamps.clear();
        notifyRanging();
        // A zero wait starts the next scan at once; any other value schedules the start after that
        // delay.
        if (this.service.currentWaitTimeMillis() == 0L) {
            this.service.startScanning();
        } else {
            this.service.scheduleScanStart(this.service.currentWaitTimeMillis());
        }
    }
}
