package com.zalvania.sdk.callback;

import com.zalvania.sdk.BRTThrowable;

/**
 * 广播设备开启监听接口
 *
 */
public interface ZalvaNiaAdvertiseListener {

	/**
	 * 开启成功
	 */
	public void onStartSuccess();

	/**
	 * 开启广播遇到错误
	 * 
	 * @param throwable
	 *            BRTThrowable
	 */
	public void onStartFailure(BRTThrowable throwable);

}
