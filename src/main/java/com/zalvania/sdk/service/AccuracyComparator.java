package com.zalvania.sdk.service;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.Utils;

import java.util.Comparator;

final class AccuracyComparator
  implements Comparator
{
  public final int compare(Object paramObject1, Object paramObject2)
  {
    double d1 = Utils.computeAccuracy((ZalvaNia)paramObject1);
    double d2 = Utils.computeAccuracy((ZalvaNia)paramObject2);
    // Ascending, so beacons with the smallest computed accuracy come first.
    return Double.compare(d1, d2);
  }
}
