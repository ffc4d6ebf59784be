/*
 * Adds entry and exit tracking on top of RegionClient's seen and lost beacon maps.
 */
package com.zalvania.sdk.service;

import android.os.Messenger;

import com.zalvania.sdk.BRTRegion;

final class MonitoredRegion extends RegionClient {
    /**
     * Holds -1 when the region has not been seen since creation or since its last exit.
     */
    private long lastSeenTime;
    private boolean inside = false;

    public MonitoredRegion(BRTRegion region, Messenger messenger) {
        super(region, messenger);
        this.lastSeenTime = -1;
    }

    /**
     * Returns true only on the change from outside to inside, and clears the beacons lost during
     * the previous visit.
     */
    public final boolean markEntered(long now) {
        this.lastSeenTime = now;
        if (this.inside) {
            return false;
        }
        this.inside = true;
        this.lostBeacons.clear();
        return true;
    }

    public final boolean shouldExit(long now) {
        // Exits when inside and either never seen or last seen at least DEFAULT_RANGE_DELAY_MILLIS
        // ago.
        if (this.inside && !(this.lastSeenTime != -1 && now - this.lastSeenTime < ZalvaNiaService.DEFAULT_RANGE_DELAY_MILLIS)) {
            this.lastSeenTime = -1;
            this.inside = false;
            return true;
        }
        return false;
    }
}
