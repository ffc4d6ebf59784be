package com.zalvania.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Messenger;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BRTRegion;
import com.zalvania.sdk.Utils;
import com.zalvania.sdk.utils.L;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Background scanning: scans by itself with ZalvaNiaService's scan cycle and broadcasts the beacons
 * of its region as "com.zalvania.sdk.message.scan" with the list under "DATA_LIST". Scanning pauses
 * when the screen goes off and resumes on "com.zalvania.sdk.message.present" (sent by
 * ZalvaNiaReceiver when the user unlocks).
 */
public class BRTScanService extends ZalvaNiaService {
	public static final String TAG = BRTScanService.class.getName();
	BRTRegion region;
	ArrayList<ZalvaNia> beacons;
	private SharedPreferences preferences;
	boolean started=false;
	Runnable scanPauseTask;
	Runnable scanResumeTask;
	private BroadcastReceiver scanPauseReceiver;
	private BroadcastReceiver scanResumeReceiver;
	/**
	 * Bound clients talk to the service through this Messenger. Its handler holds this service.
	 */
	private final Messenger scanMessenger = new Messenger(new ScanServiceMessageHandler(this));

	@Override
	public IBinder onBind(Intent intent) {
		return scanMessenger.getBinder();
	}

	@Override
	public void onCreate() {
		L.d("BRTScanService:onCreate()");
        // ZalvaNiaReceiver reads this file. Once the flag is set, boot and unlock broadcasts
        // restart scanning, and nothing in this class clears it, not even onDestroy.
        preferences = getSharedPreferences("BACKGROUNDSERVICE", Context.MODE_PRIVATE);
        // Marks the service as running in the background; commit writes synchronously.
        preferences.edit().putBoolean("ISBACKGROUND", true).commit();
		super.onCreate();
		scanStopTask = new ScanUpdateTask(this);
		scanStartTask = new ScanServiceStartTask(this);
		leScanCallback = new ScanLeScanCallback(this);
		// The pause and resume tasks share one Bluetooth state receiver.
		BluetoothStateReceiver stateReceiver = new BluetoothStateReceiver(this);
		scanPauseTask = new BluetoothOffTask(stateReceiver);
		scanResumeTask = new BluetoothOnTask(stateReceiver);
		scanPauseReceiver = new ScanPauseReceiver(this);
		scanResumeReceiver = new ScanResumeReceiver(this);
		// Both receivers are unregistered in onDestroy. Unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		registerReceiver(scanPauseReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		registerReceiver(scanResumeReceiver, new IntentFilter("com.zalvania.sdk.message.present"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int type=0;
		if(intent!= null){
			// With missing extras, type is 0 and region is null. A null region lets
			// deliverRangedBeacons pass every beacon.
			type=intent.getIntExtra("TYPE_SCAN", 0);
			region=(BRTRegion) intent.getParcelableExtra("TYPE_REGION");
		}else{
			// A null intent yields a region with only an identifier and no other fields, and type
			// stays 0, so ranging starts.
			region=new BRTRegion(getApplicationContext().getPackageName() + "brt_scanning_service_id",null,null,null,null);
		}
		// Types other than 0 and 1 start nothing.
		switch(type){
		case 0:
		case 1:
		{
			// Guards against a second start when the service receives repeated start commands;
			// started is set only through onRangingStarted.
			if(!started){
				scanHandler.post(new RangingStartTask(this, intent != null ? intent : new Intent()));
			}
			break;
		}
		}
		// START_STICKY passed here is ignored by the superclass, which returns its own default;
		// the service is restarted with a null intent, which the null branch above handles.
		return super.onStartCommand(intent, START_STICKY, startId);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(scanPauseReceiver);
		unregisterReceiver(scanResumeReceiver);
		started=false;
		L.i("BRTScanService.onDestory()");
		super.onDestroy();
	}

	// Replaces the cached beacon list with the beacons of the region and broadcasts it to scan
	// listeners.
	void deliverRangedBeacons(Collection<ZalvaNia> list) {
		Intent intent = new Intent();
		intent.setAction("com.zalvania.sdk.message.scan");
		if (beacons != null) {
			beacons.clear();
		}
		// A fresh list is always allocated, so the broadcast extra never shares the list passed
		// in.
		beacons = new ArrayList<>();
		for (ZalvaNia beacon : list) {
			// A null region accepts every beacon.
			if (region == null || Utils.isBeaconInRegion(beacon, region)) {
				beacons.add(beacon);
			}
		}
		intent.putParcelableArrayListExtra("DATA_LIST", beacons);
		sendBroadcast(intent);
	}

	/**
	 * Called once ranging has started. started is reset only in onDestroy.
	 */
	void onRangingStarted() {
		started = true;
	}
}
