package com.zalvania.sdk.service;

import com.zalvania.sdk.ZalvaNia;

import java.util.Comparator;

/**
 * Sorts by descending RSSI: -50 comes before -70.
 */
final class RssiComparator implements Comparator {
    RssiComparator() {
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        ZalvaNia beacon = (ZalvaNia) obj;
        // The arguments are swapped to reverse the natural order.
        return Double.compare(((ZalvaNia) obj2).getRssi(), beacon.getRssi());
    }
}
