/*
 * Runs beacon scanning as an Android service and rebroadcasts the results. onCreate builds the
 * manager with a 1000/15000 foreground scan period. Each start intent chooses ranging (TYPE_SCAN
 * 1) or monitoring (2) by attaching a listener and then connecting. onDestroy stops ranging for
 * the stored region and disconnects.
 */
package com.zalvania.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.ZalvaNiaManager;
import com.zalvania.sdk.BRTRegion;
import com.zalvania.sdk.utils.L;

import java.util.ArrayList;
import java.util.List;

public class ZalvaNiaBackgroundService extends Service {

	ZalvaNiaManager beaconManager;
	BRTRegion region;
	ArrayList<ZalvaNia> beacons;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public void onCreate() {
		L.i("ZalvaNiaBackgroundService.onCreate()");

		beaconManager = new ZalvaNiaManager(getApplicationContext());
		beaconManager.setForegroundScanPeriod(1000, 15000);

		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent, so no scan type is known and nothing is set up.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		// A missing extra yields 0, which matches no case, so no scan starts.
		int scanType = intent.getIntExtra("TYPE_SCAN", 0);
		region = (BRTRegion) intent.getParcelableExtra("TYPE_REGION");
		// 1 = ranging, 2 = monitoring
		switch (scanType) {
		case 1:
			beaconManager.setRangingListener(new RangingHandler(this));
			beaconManager.connect(new RangingConnectCallback(this));
			break;
		case 2:
			beaconManager.setMonitoringListener(new MonitoringHandler(this));
			beaconManager.connect(new MonitoringConnectCallback(this));
			break;
		}

		return super.onStartCommand(intent, START_STICKY, startId);
	}

	@Override
	public void onDestroy() {
		try {
			// Uses the region from the latest start intent.
			beaconManager.stopRanging(region);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		beaconManager.disconnect();
		L.i("ZalvaNiaBackgroundService.onDestory()");
		super.onDestroy();
	}

	// Broadcasts the latest scanned beacons to registered receivers.
	void broadcastBeacons(List<ZalvaNia> list) {
		Intent intent = new Intent();
		intent.setAction("com.zalvania.sdk.message.scan");
		if (beacons != null) {
			beacons.clear();
		}
		// The copy is an ArrayList because putParcelableArrayListExtra requires one.
		beacons = new ArrayList<>();
		beacons.addAll(list);
		intent.putParcelableArrayListExtra("DATA_LIST", beacons);
		sendBroadcast(intent);
	}
}
