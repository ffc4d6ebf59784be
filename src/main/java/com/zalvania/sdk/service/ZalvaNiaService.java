/*
 * Bound Android service that runs Bluetooth LE scanning for the regions clients ask to range or
 * monitor. Clients reach it through the Messenger returned by onBind. Requests are kept in
 * rangingRequests and monitoringRequests, and scanning runs while either list is non-empty. Each
 * started scan posts a stop task to a background HandlerThread after the current scan period, and
 * cancelScanTasks clears both pending tasks. onCreate must run first, since it creates the
 * adapter, tasks, thread and handler that the other methods use.
 */
package com.zalvania.sdk.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.base.Preconditions;
import com.zalvania.sdk.utils.L;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * 
 * Beacon scanning and management service
 * 
 */
public class ZalvaNiaService extends Service {

	public static final int MSG_START_RANGING = 1;

	public static final int MSG_STOP_RANGING = 2;

	public static final int MSG_RANGING_RESPONSE = 3;

	public static final int MSG_START_MONITORING = 4;

	public static final int MSG_STOP_MONITORING = 5;

	public static final int MSG_MONITORING_RESPONSE = 6;

	public static final int MSG_REGISTER_ERROR_LISTENER = 7;

	public static final int MSG_ERROR_RESPONSE = 8;

	public static final int MSG_SET_FOREGROUND_SCAN_PERIOD = 9;

	public static final int MSG_SET_BACKGROUND_SCAN_PERIOD = 10;

	/**
	 * Sent as the "errorId" entry of an MSG_ERROR_RESPONSE message to clientMessenger when the
	 * adapter refuses to start an LE scan.
	 */
	public static final int ERROR_COULD_NOT_START_LOW_ENERGY_SCANNING = -1;

	static final long DEFAULT_RANGE_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(5);

	private final Messenger messenger = new Messenger(
			new ServiceMessageHandler(this));

	BluetoothAdapter.LeScanCallback leScanCallback = new BeaconLeScanCallback(
			this);

	/**
	 * Cleared whenever both request lists become empty or Bluetooth turns off.
	 */
	final ConcurrentHashMap<ZalvaNia, Long> beaconTimestamps = new ConcurrentHashMap<ZalvaNia, Long>();

	final List<RegionClient> rangingRequests = new ArrayList<RegionClient>();

	final List<MonitoredRegion> monitoringRequests = new ArrayList<MonitoredRegion>();

	BluetoothAdapter bluetoothAdapter;

	private HandlerThread scanThread;

	Handler scanHandler;

	/**
	 * Ranging uses the foreground timing of a 1000 ms scan with no wait. With only monitoring
	 * requests, the background timing of a 5000 ms scan and a 25000 ms wait applies.
	 */
	ScanPeriodData foregroundScanPeriod = new ScanPeriodData(
			TimeUnit.SECONDS.toMillis(1), TimeUnit.SECONDS.toMillis(0));

	ScanPeriodData backgroundScanPeriod = new ScanPeriodData(
			TimeUnit.SECONDS.toMillis(5), TimeUnit.SECONDS.toMillis(25));

	Runnable scanStopTask;

	Runnable scanStartTask;

	/**
	 * Set only after startLeScan succeeds and cleared in stopScanning, so startScanning never
	 * registers a second scan while one runs.
	 */
	private boolean scanInProgress;

	boolean sdkStarted;

	Messenger clientMessenger;

	private BroadcastReceiver bluetoothStateReceiver;

	@Override
	public void onCreate() {
		super.onCreate();

		L.i("Creating service");

		bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE))
				.getAdapter();
		// Created once so cancelScanTasks can remove them, since removeCallbacks matches the same
		// Runnable instance.
		scanStopTask = new BeaconUpdateTask(this);
		scanStartTask = new ScanStartTask(this);
		scanThread = new HandlerThread("BeaconServiceThread",
				android.os.Process.THREAD_PRIORITY_BACKGROUND);
		scanThread.start();
		scanHandler = new Handler(scanThread.getLooper());
		bluetoothStateReceiver = new ServiceStateReceiver(this);
		// Registered only after scanHandler exists, because the receiver posts to it.
		registerReceiver(bluetoothStateReceiver, new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	@Override
	public void onDestroy() {
		L.i("Service destroyed");
		unregisterReceiver(bluetoothStateReceiver);
		if (bluetoothAdapter != null) {
			stopScanning();
		}
		cancelScanTasks();
		scanThread.quit();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	void startRanging(RegionClient client) {
		L.v("Start ranging: " + client.region);
		Preconditions.checkNotNull(bluetoothAdapter,
				"Bluetooth adapter cannot be null");
		// Relies on RegionClient's equals to skip a request already present. startScanning is
		// still called, and it returns early while a scan runs.
		if (!rangingRequests.contains(client)) {
			rangingRequests.add(client);
		}
		startScanning();
	}

	void stopRanging(String id) {
		L.v("Stopping ranging: " + id);
		// Every request whose region identifier equals id is removed, and id must not be null.
		Iterator<RegionClient> iter = rangingRequests.iterator();
		while (iter.hasNext()) {
			if (id.equals(iter.next().region.getIdentifier()))
				iter.remove();
		}
		if (rangingRequests.isEmpty() && monitoringRequests.isEmpty()) {
			cancelScanTasks();
			stopScanning();
			beaconTimestamps.clear();
		}
	}

	public void startMonitoring(MonitoredRegion region) {
		L.v("Starting monitoring: " + region.region);
		Preconditions.checkNotNull(bluetoothAdapter,
				"Bluetooth adapter cannot be null");
		// Added without a duplicate check, unlike ranging. stopMonitoring removes every entry with
		// the matching identifier.
		monitoringRequests.add(region);
		startScanning();
	}

	public void stopMonitoring(String id) {
		L.v("Stopping monitoring: " + id);
		Iterator<MonitoredRegion> iter = monitoringRequests.iterator();
		while (iter.hasNext()) {
			if (id.equals(iter.next().region.getIdentifier()))
				iter.remove();
		}
		if (monitoringRequests.isEmpty() && rangingRequests.isEmpty()) {
			cancelScanTasks();
			stopScanning();
			beaconTimestamps.clear();
		}
	}

	final void startScanning() {
		if (scanInProgress) {
			L.d("Scanning already in progress, not starting one more");
			return;
		}
		if (monitoringRequests.isEmpty() && rangingRequests.isEmpty()) {
			L.d("Not starting scanning, no monitored on ranged regions");
			return;
		}
		if (!bluetoothAdapter.isEnabled()) {
			L.d("Bluetooth is disabled, not starting scanning");
			return;
		}
		if (leScanCallback == null)
			leScanCallback = new BeaconLeScanCallback(this);
		// On failure scanInProgress stays false, so a later startScanning call tries again. The
		// error reaches the client only if clientMessenger has been set.
		if (!bluetoothAdapter.startLeScan(leScanCallback)) {
			L.wtf("Bluetooth adapter did not start le scan");
			if (clientMessenger != null) {
				Message message = Message.obtain(null, MSG_ERROR_RESPONSE);
				message.getData().putInt("errorId", ERROR_COULD_NOT_START_LOW_ENERGY_SCANNING);
				try {
					clientMessenger.send(message);
				} catch (RemoteException e) {
					L.e("Error while reporting message, funny right?", e);
				}
			}
		} else {
			scanInProgress = true;
			// Pending stop and start tasks are removed first, so only this scan's stop task is
			// queued.
			cancelScanTasks();
			// Stop is due after 1000 ms while any ranging request exists, otherwise after 5000 ms.
			scheduleScan(true,
					!rangingRequests.isEmpty() ? foregroundScanPeriod.scanPeriodMillis
							: backgroundScanPeriod.scanPeriodMillis);
		}
	}

	final void stopScanning() {
		try {
			// The flag is cleared before stopLeScan, so it is reset even if that call throws.
			scanInProgress = false;
			if (leScanCallback == null)
				leScanCallback = new BeaconLeScanCallback(this);
			bluetoothAdapter.stopLeScan(leScanCallback);
		} catch (Exception e) {
			L.wtf("BluetoothAdapter throws unexpected exception", e);
		}
	}

	/**
	 * Posts the stop task when stop is true and the start task when it is false, both after
	 * delayMillis.
	 */
	final void scheduleScan(boolean stop, long delayMillis) {
		if (stop)
			scanHandler.postDelayed(scanStopTask, delayMillis);
		else
			scanHandler.postDelayed(scanStartTask, delayMillis);
	}

	final void cancelScanTasks() {
		scanHandler.removeCallbacks(scanStopTask);
		scanHandler.removeCallbacks(scanStartTask);
	}

	// Wait time between scans: foreground period while ranging, background otherwise
	long currentWaitTimeMillis() {
		// For example, ranging gives 0 ms, and monitoring alone gives 25000 ms.
		if (!rangingRequests.isEmpty()) {
			return foregroundScanPeriod.waitTimeMillis;
		}
		return backgroundScanPeriod.waitTimeMillis;
	}

	void scheduleScanStart(long delayMillis) {
		scheduleScan(false, delayMillis);
	}

	/** Scan bookkeeping belongs on the scan thread, or the scan callback's binder thread. */
	static void checkThread() {
		// Only logs a warning, and the work continues on whatever thread called it.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			L.w("Scan work running on the main thread");
		}
	}
}
