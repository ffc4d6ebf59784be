package com.zalvania.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.ZalvaNiaManager;
import com.zalvania.sdk.BRTRegion;
import com.zalvania.sdk.utils.L;

import java.util.ArrayList;
import java.util.List;

public class BRTScanningService extends Service {
	public static final String TAG = BRTScanningService.class.getName();
	ZalvaNiaManager beaconManager;
	BRTRegion region;
	ArrayList<ZalvaNia> beacons;
	private SharedPreferences preferences;
	boolean started=false;
	

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		L.d("BRTScanningService:onCreate()");
		getApplication();
        preferences = getSharedPreferences("BACKGROUNDSERVICE", Context.MODE_PRIVATE);
        // Marks the service as running in the background; commit writes synchronously.
        preferences.edit().putBoolean("ISBACKGROUND", true).commit();
		beaconManager = new ZalvaNiaManager(getApplicationContext());
		super.onCreate();
	}
	
	private void startRanging(){
		beaconManager.setRangingListener(new ScanningRangingListener(this));
		beaconManager.connect(new ScanningConnectCallback(this));
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int type=0;
		if(intent!= null){
			type=intent.getIntExtra("TYPE_SCAN", 0);
			region=(BRTRegion) intent.getParcelableExtra("TYPE_REGION");
		}else{
			// A null intent yields a region with only an identifier and no other fields, and type
			// stays 0, so ranging starts.
			region=new BRTRegion(getApplicationContext().getPackageName() + "brt_scanning_service_id",null,null,null,null);
		}
		switch(type){
		case 0:
		{
			// Guards against a second connect when the service receives repeated start commands;
			// started is set only through markStarted.
			if(!started){
				startRanging();
			}
			break;
		}
		case 1:
		{
			if(!started){
				startRanging();
			}
			break;
		}
		case 2:
		{
			if(!started){
				startMonitoring();
			}
			break;
		}
		}
		// START_STICKY passed here is ignored by the superclass, which returns its own default;
		// the service is restarted with a null intent, which the null branch above handles.
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	private void startMonitoring() {
		beaconManager.setMonitoringListener(new ScanningMonitoringListener(this));
		beaconManager.connect(new ScanningMonitorConnectCallback(this));
	}

	@Override
	public void onDestroy() {
		try {
			// Ranging and monitoring are both stopped because the service does not record which
			// mode it started.
			beaconManager.stopRanging(region);
			beaconManager.stopMonitoring(region);
			started=false;
		} catch (RemoteException e) {
			L.d("ZalvaNiaManager disconnect Exception:" + e.getMessage());
			e.printStackTrace();
		}
		beaconManager.disconnect();
		L.i("BRTScanningService.onDestory()");
		super.onDestroy();
	}

	// Replaces the cached beacon list and broadcasts it to scan listeners.
	static void broadcastBeacons(BRTScanningService service, List<ZalvaNia> list) {
		Intent intent = new Intent();
		intent.setAction("com.zalvania.sdk.message.scan");
		if (service.beacons != null) {
			service.beacons.clear();
		}
		// A fresh list is always allocated, so the broadcast extra never shares the list passed
		// in.
		service.beacons = new ArrayList<>();
		service.beacons.addAll(list);
		intent.putParcelableArrayListExtra("DATA_LIST", service.beacons);
		service.sendBroadcast(intent);
	}

	static void markStarted(BRTScanningService service) {
		service.started = true;
	}
}
