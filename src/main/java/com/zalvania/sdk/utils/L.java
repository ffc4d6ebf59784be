/*
 * Forwards each message to android.util.Log under the single tag ZalvaNiaSDK, one method per log
 * level, so all of the SDK's output can be filtered by that tag.
 */
package com.zalvania.sdk.utils;

import android.util.Log;

/**
 * The SDK's log, under one tag.
 */
public final class L {
	private static final String TAG = "ZalvaNiaSDK";

	private L() {
	}

	public static void v(String msg) {
		Log.v(TAG, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String msg, Throwable e) {
		Log.e(TAG, msg, e);
	}

	public static void wtf(String msg) {
		Log.wtf(TAG, msg);
	}

	public static void wtf(String msg, Throwable e) {
		Log.wtf(TAG, msg, e);
	}
}
