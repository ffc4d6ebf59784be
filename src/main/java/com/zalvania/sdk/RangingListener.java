package com.zalvania.sdk;

import com.zalvania.sdk.service.RangingResult;

/**
 * 
 *  注册Region的RegionRangingListener
 */
public interface RangingListener
{
	/**
	 * Method to be called when a region is being ranged and data is available
	 * for at least one Beacon
	 * @param rangingResult 测距结果
	 */
	void onBeaconsDiscovered(final RangingResult rangingResult);
}
