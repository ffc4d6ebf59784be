package com.zalvania.sdk.service;

import android.os.Messenger;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BRTRegion;
import com.zalvania.sdk.Utils;
import com.zalvania.sdk.utils.L;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds beacons in one region with their last-seen times, and the messenger for results.
 */
class RangingRequest
{
  private static final Comparator<ZalvaNia> ACCURACY_ORDER = new AccuracyComparator();
  final BRTRegion region;
  final Messenger messenger;
  private final ConcurrentHashMap<ZalvaNia, Long> seen;

  RangingRequest(BRTRegion region, Messenger messenger)
  {
    this.region = region;
    this.messenger = messenger;
    this.seen = new ConcurrentHashMap();
  }

  public final Collection<ZalvaNia> sortedBeacons()
  {
    // Copies the keys so sorting does not touch the live map.
    ArrayList localArrayList = new ArrayList(((AbstractMap)this.seen).keySet());
    Collections.sort(localArrayList, ACCURACY_ORDER);
    return localArrayList;
  }

  public final void updateFrom(Map<ZalvaNia, Long> seen){
	  Iterator localEntryIterator = seen.entrySet().iterator();
	  while (localEntryIterator.hasNext())
	  {
	      Map.Entry localEntry = (Map.Entry)localEntryIterator.next();
	      if (Utils.isBeaconInRegion((ZalvaNia)localEntry.getKey(), this.region))
	      {
	        // Removing first makes the incoming key object replace the stored one, not just its
	        // time.
	        this.seen.remove(localEntry.getKey());
	        this.seen.put((ZalvaNia)localEntry.getKey(), (Long)localEntry.getValue());
	      }
	  }
  }

  /**
   * Removing during iteration is allowed because the map is concurrent.
   */
  public final void expireOld(long time)
  {
	  Iterator localIterator =this.seen.entrySet().iterator();
	  Map.Entry localEntry;
	  while (localIterator.hasNext())
	  {
	         localEntry = (Map.Entry)localIterator.next();

	         // Strictly greater here, while exitIfStale uses >=, so a beacon exactly
	         // EXPIRATION_MILLIS old stays listed.
	         if (time- (Long)localEntry.getValue() > ZalvaNiaService.EXPIRATION_MILLIS)
				{
					L.v("Not seen lately: " + localEntry.getKey());
					localIterator.remove();
				}
	  }
  }
}
