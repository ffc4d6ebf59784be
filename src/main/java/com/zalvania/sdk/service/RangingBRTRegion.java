/*
 * Tracks, for one region and the Messenger that asked to range it, which beacons are currently in
 * range and which have gone quiet. processFoundBeacons takes each scan cycle's sightings, keeps
 * those inside the region with their timestamps and clears them from the exited set;
 * removeNotSeenBeacons then ages the kept entries against the cycle time. getBeacons and
 * getBeaconsExited return snapshot lists, so callers never hold the live concurrent maps.
 */
package com.zalvania.sdk.service;

import android.os.Messenger;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BRTRegion;
import com.zalvania.sdk.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class RangingBRTRegion {

    /**
     * Sorts by RSSI, strongest first: the arguments are swapped, so a beacon at -50 dBm comes
     * before one at -70 dBm.
     */
    private static final Comparator<ZalvaNia> BEACON_RSSI_COMPARATOR = new Comparator<ZalvaNia>() {
        @Override
        public int compare(ZalvaNia lhs, ZalvaNia rhs) {
            return Double.compare(rhs.getRssi(), lhs.getRssi());
        }
    };
    final BRTRegion region;
    final Messenger replyTo;

    /**
     * Keys are beacons; values are the millisecond times they were last seen in a scan cycle,
     * compared later against scanCycleTime.
     */
    private final ConcurrentHashMap<ZalvaNia, Long> beacons;
    private final ConcurrentHashMap<ZalvaNia, Long> beaconsExited;

    RangingBRTRegion(BRTRegion region, Messenger replyTo) {
        this.region = region;
        this.replyTo = replyTo;
        this.beacons = new ConcurrentHashMap<ZalvaNia, Long>();
        this.beaconsExited = new ConcurrentHashMap<ZalvaNia, Long>();
    }

    public final Collection<ZalvaNia> getBeacons() {
        ArrayList<ZalvaNia> clone = new ArrayList<ZalvaNia>(beacons.keySet());
        Collections.sort(clone, BEACON_RSSI_COMPARATOR);
        return clone;
    }

    public final Collection<ZalvaNia> getBeaconsExited() {
        ArrayList<ZalvaNia> clone = new ArrayList<ZalvaNia>(beaconsExited.keySet());
        return clone;
    }

    public final void processFoundBeacons(Map<ZalvaNia, Long> beaconsFoundInScanCycle) {
        Iterator<Map.Entry<ZalvaNia, Long>> foundIterator = beaconsFoundInScanCycle.entrySet().iterator();
        while (foundIterator.hasNext()) {
            Map.Entry<ZalvaNia, Long> beaconFound = foundIterator.next();
            if (Utils.isBeaconInRegion(beaconFound.getKey(), region)) {
                // Removes the match from the caller's map, so that map is left holding only the
                // sightings this region did not take.
                foundIterator.remove();
                // Removing before putting makes the newly found key object replace the stored one;
                // a plain put on an equal key would keep the old key and only update the time.
                beacons.remove(beaconFound.getKey());
                beacons.put(beaconFound.getKey(), beaconFound.getValue());
                // Seen again, so no longer exited.
                beaconsExited.remove(beaconFound.getKey());
            }
        }
    }

    public final void removeNotSeenBeacons(long scanCycleTime) {
        Iterator<Map.Entry<ZalvaNia, Long>> existingIterator = beacons.entrySet().iterator();
        while (existingIterator.hasNext()) {
            Map.Entry<ZalvaNia, Long> beacon = existingIterator.next();
            Long delta = scanCycleTime - beacon.getValue();
            if (delta > ZalvaNiaService.EXPIRATION_MILLIS) {
                // An expired beacon is copied into the exited set on every call while it stays in
                // the live set, but is dropped from the live set only when delta also exceeds
                // 10,000 ms; last seen at 1000 with a cycle at 12000 gives delta 11000, so it is
                // removed and recorded as exited.
                if (delta > 10 * 1000)
                    existingIterator.remove();
                beaconsExited.remove(beacon.getKey());
                beaconsExited.put(beacon.getKey(), beacon.getValue());
            }
        }
    }
}
