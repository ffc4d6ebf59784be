/*
 * Sorts strongest signal first: the arguments are swapped, so -50 precedes -80.
 */
package com.zalvania.sdk;

import java.util.Comparator;

final class RssiComparator implements Comparator<ZalvaNia> {

    @Override
    public int compare(ZalvaNia b1,ZalvaNia b2) {
        return Double.compare(b2.getRssi(), b1.getRssi());
    }
}
