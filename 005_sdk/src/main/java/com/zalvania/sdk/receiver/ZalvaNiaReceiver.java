/*
 * Starts the background scan service after the device boots or the user unlocks it. It starts the
 * service only when a saved preference enables background scanning and the service is not already
 * running. The region is rebuilt from values saved in the "BACKGROUNDSERVICE" preferences.
 * Unlocking also sends a second broadcast with its own action.
 */
package com.zalvania.sdk.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zalvania.sdk.BRTRegion;
import com.zalvania.sdk.service.BRTScanService;

import java.util.List;

/**
 * 
 * 后台检查服务(系统重新开机和解锁时开启服务)
 * 
 */
public class ZalvaNiaReceiver extends BroadcastReceiver {

	public static final String BRTSCANACTION = "com.zalvania.sdk.receiver.BRTSCANACTION";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {// 开机
			startService(context);
		} else if (Intent.ACTION_USER_PRESENT.equals(action)) {// 解锁
			startService(context);
			// This broadcast goes out on every unlock, even when startService returned early
			// without starting anything.
			Intent intent2 = new Intent();
			intent2.setAction("com.zalvania.sdk.message.present");
			context.sendBroadcast(intent2);
		}
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	private void startService(Context context) {
		// "ISBACKGROUND" defaults to false, so nothing starts until that flag has been saved as
		// true.
		if (!isBackground(context)) {
			return;
		}
		if (!isServiceRun(context)) {
			// 开启服务
			Intent serviceIntent = new Intent(context, BRTScanService.class);
			SharedPreferences sharedPreferences = context
					.getSharedPreferences("BACKGROUNDSERVICE",
							Context.MODE_PRIVATE);
			String rid = sharedPreferences.getString(
					"REGIN_RID", "rid");
			String uuid = sharedPreferences.getString(
					"REGIN_UUID", null);
			String bluetoothAddress = sharedPreferences.getString(
					"REGIN_MAC", null);
			Integer major = sharedPreferences.getInt(
					"REGIN_MAJOR", -1);
			Integer minor = sharedPreferences.getInt(
					"REGIN_MINOR", -1);
			// A stored -1, or an absent key read as -1, becomes null. For example, a missing
			// REGIN_MINOR gives the region a null minor.
			if (major == -1)
				major = null;
			if (minor == -1)
				minor = null;
			BRTRegion region = new BRTRegion(rid, uuid, bluetoothAddress,
					major, minor);
			serviceIntent.putExtra("TYPE_REGION", region);
			serviceIntent.putExtra("TYPE_SCAN", 1);
			context.startService(serviceIntent);
			context = null;
		}
	}

	/**
	 * 是否需要后台启动服务
	 * 
	 * @param context
	 * @return
	 */
	private boolean isBackground(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"BACKGROUNDSERVICE", Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean("ISBACKGROUND", false);
	}

	/**
	 * 判断服务是否在运行
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isServiceRun(Context context) {
		boolean isRun = false;
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 30 running services are checked, so a scan service outside that list
		// reads as not running.
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(30);
		for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
			// Services are matched by their fully qualified class name written as a literal, so
			// moving or renaming BRTScanService needs this string changed too.
			if (serviceInfo.service.getClassName().equals(
					"com.zalvania.sdk.service.BRTScanService")) {
				isRun = true;
				break;
			}
		}
		return isRun;
	}
}
