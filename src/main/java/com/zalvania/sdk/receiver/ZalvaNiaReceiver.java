/*
 * Restarts the background beacon scan after boot or screen unlock. Both broadcasts go through
 * startScanIfBackground, which acts only when the "ISBACKGROUND" preference is true and
 * BRTScanService is not already listed as running. In that case it rebuilds the saved region from
 * the "BACKGROUNDSERVICE" preferences and starts the service with it. An unlock also sends a
 * "present" broadcast.
 */
package com.zalvania.sdk.receiver;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zalvania.sdk.BRTRegion;
import com.zalvania.sdk.service.BRTScanService;

import java.util.List;

public class ZalvaNiaReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			startScanIfBackground(context);
		} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
			startScanIfBackground(context);
			Intent ris = new Intent();
			// On unlock it also broadcasts "com.zalvania.sdk.message.present", after any scan
			// service start has been requested.
			ris.setAction("com.zalvania.sdk.message.present");
			context.sendBroadcast(ris);
		}
	}

	private static void startScanIfBackground(Context context) {
		SharedPreferences boot_sp = context.getSharedPreferences(
				"BACKGROUNDSERVICE", Context.MODE_PRIVATE);
		// Defaults to false, so nothing starts until that flag has been stored as true.
		boolean isBackgroundService = boot_sp.getBoolean("ISBACKGROUND", false);
		if (!isBackgroundService) {
			return;
		}
		boolean isBRTScanServiceRuning = isScanServiceRunning(context);
		if (!isBRTScanServiceRuning) {
			Intent ristart = new Intent(context, BRTScanService.class);

			String rid;
			String uuid;
			Integer major;
			Integer minor;
			String mac;

			SharedPreferences sp = context.getSharedPreferences(
					"BACKGROUNDSERVICE", Context.MODE_PRIVATE);
			rid = sp.getString("REGIN_RID", "rid");
			uuid = sp.getString("REGIN_UUID", null);
			mac = sp.getString("REGIN_MAC", null);
			// -1 is the stored marker for no value and becomes null below, so a saved major or
			// minor of -1 cannot be told apart from none.
			major = sp.getInt("REGIN_MAJOR", -1);
			minor = sp.getInt("REGIN_MINOR", -1);
			if (major == -1) {
				major = null;
			}
			if (minor == -1) {
				minor = null;
			}
			BRTRegion region = new BRTRegion(rid, uuid, mac, major, minor);
			ristart.putExtra("TYPE_REGION", region);
			ristart.putExtra("TYPE_SCAN", 1);
			context.startService(ristart);
		}
	}

	/**
	 * Checks at most 30 running services returned by ActivityManager and matches the full class
	 * name of BRTScanService, so an entry beyond those 30 is not seen.
	 */
	public static boolean isScanServiceRunning(Context context) {

		boolean isRunning = false;

		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		List<RunningServiceInfo> runningServices = am
				.getRunningServices(30);

		for (RunningServiceInfo serviceInfo : runningServices) {

			ComponentName componentName = serviceInfo.service;

			String serviceName = componentName.getClassName();

			if (serviceName
					.equals("com.zalvania.sdk.service.BRTScanService")) {
				isRunning = true;
			}
		}
		return isRunning;
	}

}
