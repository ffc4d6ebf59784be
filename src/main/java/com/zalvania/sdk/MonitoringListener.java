/*
 * Callback pair for region monitoring, giving the region and a list of beacons when it is entered
 * and when it is exited.
 */
package com.zalvania.sdk;

import java.util.List;

/**
 * 
 *  注册Region的RegionListener
 */
public interface MonitoringListener
{
	void onEnteredRegion(BRTRegion region, List<ZalvaNia> beacons);
  
    void onExitedRegion(BRTRegion region, List<ZalvaNia> beacons);
    
}
