/*
 * Orders beacons ascending by major, then minor: (1,5) versus (1,3) ties on major, so (1,3) sorts
 * first.
 */
package com.zalvania.sdk;

import java.util.Comparator;

final class MajorMinorComparator implements Comparator<ZalvaNia> {

    @Override
    public int compare(final ZalvaNia b1, final ZalvaNia b2) {
        int result = Double.compare(b1.getMajor(), b2.getMajor());
        if (result == 0) {
            result = Double.compare(b1.getMinor(), b2.getMinor());
        }
        return result;
    }
}
