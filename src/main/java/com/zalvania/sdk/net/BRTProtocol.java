/*
 * Holds the server's endpoint URLs as constants, each built by appending a path to Host. Changing
 * Host therefore redirects every endpoint at once.
 */
package com.zalvania.sdk.net;

/**
 * 
 * 网络请求地址
 * 
 */
public class BRTProtocol {

	/** 服务器地址 */
	public static final String Host = "http://api.sdkvendor.example:8183/";

	public static final String checkKey = Host + "rest/analyse/checkKey";
	public static final String batchInsert = Host + "rest/analyse/batchInsert";
	public static final String insertDeviceInfo = Host
			+ "rest/analyse/insertDeviceInfo";
	public static final String updateDeviceInfo = Host
			+ "rest/analyse/updateDeviceInfo";
	/** 固件版本 */
	public static final String hardwareType = Host
			+ "rest/version/deviceVersion";

}
