/*
 * Callback for region events, passing the beacon, its region and an int action.
 */
package com.zalvania.sdk.callback;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BRTRegion;

/**
 * 蓝牙区域监听器回调接口
 *
 */
public interface ZalvaNiaMonitorListener {
	public void onRegion(ZalvaNia beacon, BRTRegion region, int action);
}
