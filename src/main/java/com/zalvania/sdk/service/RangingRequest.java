/*
 * Tracks the beacons seen for one client region, mapping each to its last sighting time. Scan
 * cycles merge in new sightings with updateFrom, drop old ones with expireOld and report the
 * survivors with sortedBeacons, ordered by accuracy. The messenger is where results for this
 * region are sent.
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

class RangingRequest
{
  private static final Comparator<ZalvaNia> ACCURACY_ORDER = new AccuracyComparator();
  final BRTRegion region;
  final Messenger messenger;
  /**
   * A ConcurrentHashMap lets the iterator remove entries in expireOld while other code reads the
   * map.
   */
  private final ConcurrentHashMap<ZalvaNia, Long> seen;

  RangingRequest(BRTRegion region, Messenger messenger)
  {
    this.region = region;
    this.messenger = messenger;
    this.seen = new ConcurrentHashMap<>();
  }

  /**
   * Returns a fresh list copied from the keys, so callers can hold it without seeing later
   * updates. An empty map gives an empty list.
   */
  public final Collection<ZalvaNia> sortedBeacons()
  {
    ArrayList<ZalvaNia> beacons = new ArrayList<>(this.seen.keySet());
    Collections.sort(beacons, ACCURACY_ORDER);
    return beacons;
  }

  public final void updateFrom(Map<ZalvaNia, Long> seen){
	  Iterator<Map.Entry<ZalvaNia, Long>> iterator = seen.entrySet().iterator();
	  while (iterator.hasNext())
	  {
	      Map.Entry<ZalvaNia, Long> entry = iterator.next();
	      // Only beacons inside this request's region are copied, and the rest of the shared map
	      // is ignored.
	      if (Utils.isBeaconInRegion(entry.getKey(), this.region))
	      {
	        // A put alone on an existing key keeps the old key object and swaps only the value.
	        // Removing first makes the newly scanned ZalvaNia instance replace the stored one.
	        this.seen.remove(entry.getKey());
	        this.seen.put(entry.getKey(), entry.getValue());
	      }
	  }
  }

  public final void expireOld(long time)
  {
	  Iterator<Map.Entry<ZalvaNia, Long>> iterator = this.seen.entrySet().iterator();
	  Map.Entry<ZalvaNia, Long> entry;
	  while (iterator.hasNext())
	  {
	         entry = iterator.next();

	         // The test is strictly greater, so an entry exactly EXPIRATION_MILLIS old survives
	         // this pass. MonitoringRequest.exitIfStale instead uses >=.
	         if (time- entry.getValue() > ZalvaNiaService.EXPIRATION_MILLIS)
				{
					L.v("Not seen lately: " + entry.getKey());
					iterator.remove();
				}
	  }
  }
}
