/*
 * Sorts beacons in ascending order of Utils.computeAccuracy, so the beacon with the smaller
 * computed value comes first in ranging results.
 */
package com.zalvania.sdk.service;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.Utils;

import java.util.Comparator;

final class AccuracyComparator
  implements Comparator<ZalvaNia>
{
  public final int compare(ZalvaNia beacon, ZalvaNia other)
  {
    return Double.compare(Utils.computeAccuracy(beacon), Utils.computeAccuracy(other));
  }
}
