/*
 * Holds one client's region and reply Messenger, plus two maps from beacon to last-seen time. The
 * seen map is filled by transferBeacons each cycle, and expireBeacons moves stale entries from it
 * into the lost map. Update tasks call transferBeacons, then expireBeacons, then read both maps
 * through getRangedBeacons and getLostBeacons, which return new lists.
 */
package com.zalvania.sdk.service;

import android.os.Messenger;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BRTRegion;
import com.zalvania.sdk.Utils;
import com.zalvania.sdk.utils.L;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class RegionClient {
    /**
     * One shared instance for all clients; sorts by RSSI with the strongest signal first.
     */
    private static final Comparator<ZalvaNia> rssiOrder = new RssiComparator();
    final ConcurrentHashMap<ZalvaNia, Long> lostBeacons;
    final Messenger messenger;
    final BRTRegion region;
    private final ConcurrentHashMap<ZalvaNia, Long> seenBeacons;

    RegionClient(BRTRegion region, Messenger messenger) {
        this.region = region;
        this.messenger = messenger;
        this.seenBeacons = new ConcurrentHashMap<ZalvaNia, Long>();
        this.lostBeacons = new ConcurrentHashMap<ZalvaNia, Long>();
    }

    /**
     * Returns a fresh sorted list each call, so callers can keep it while the map keeps changing.
     */
    public final Collection<ZalvaNia> getRangedBeacons() {
        ArrayList<ZalvaNia> beacons = new ArrayList<ZalvaNia>(this.seenBeacons.keySet());
        Collections.sort(beacons, rssiOrder);
        return beacons;
    }

    public final Collection<ZalvaNia> getLostBeacons() {
        return new ArrayList<ZalvaNia>(this.lostBeacons.keySet());
    }

    /**
     * Matching beacons stay in the caller's map, so every client whose region matches a beacon
     * gets it.
     */
    public final void transferBeacons(Map<ZalvaNia, Long> map) {
        Iterator<Map.Entry<ZalvaNia, Long>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ZalvaNia, Long> entry = it.next();
            if (Utils.isBeaconInRegion(entry.getKey(), this.region)) {
                // Removing first makes the map keep the incoming key object; a plain put on an
                // equal key would keep the old object and only replace the timestamp.
                this.seenBeacons.remove(entry.getKey());
                this.seenBeacons.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public final void expireBeacons(long now) {
        Iterator<Map.Entry<ZalvaNia, Long>> it = this.seenBeacons.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ZalvaNia, Long> entry = it.next();
            // The compare is strictly greater: with a delay D, a beacon seen at 1000 stays at now
            // = 1000 + D and moves to lost at 1000 + D + 1.
            if (now - entry.getValue() > ZalvaNiaService.DEFAULT_RANGE_DELAY_MILLIS) {
                L.v("Not seen lately: " + entry.getKey());
                it.remove();
                // It is moved to lost and leaves seen; a monitored region clears lost when it is
                // entered again.
                this.seenBeacons.remove(entry.getKey());
                this.lostBeacons.remove(entry.getKey());
                // The lost entry keeps the beacon's last-seen time, not the time it expired.
                this.lostBeacons.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
