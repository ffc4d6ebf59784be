package com.zalvania.sdk.connection;

/**
 * GATT
 * 
 */
public interface BRTGattConnectionCallback {

	/**
	 * 蓝牙已经连上
	 */
	public void onConnected();

	/**
	 * 服务发现完毕
	 * 
	 * @param success
	 */
	public void onServicesDiscovered(boolean success, int status);

	/**
	 * 蓝牙已经断开
	 */
	public void onDisConnected(int status);

}
