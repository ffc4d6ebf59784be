/*
 * Orders beacons by RSSI, highest first (e.g. -50 before -80), by swapping the arguments to
 * Double.compare.
 */
package com.zalvania.sdk.service;

import com.zalvania.sdk.ZalvaNia;

import java.util.Comparator;

final class RssiComparator implements Comparator<ZalvaNia> {
    RssiComparator() {
    }

    @Override
    public final int compare(ZalvaNia beacon, ZalvaNia other) {
        return Double.compare(other.getRssi(), beacon.getRssi());
    }
}
