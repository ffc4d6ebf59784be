/*
 * Runs a bound Android service that scans for Bluetooth LE beacons in repeating cycles and reports
 * ranging results and region enter and exit events to clients over Messenger. Client requests
 * arrive on IncomingHandler and are reposted to a background handler thread, where scan results,
 * Bluetooth state changes and the cycle tasks also run. Each cycle starts an LE scan and collects
 * beacons into beaconsFoundInScanCycle for the scan period. AfterScanCycleTask then stops the
 * scan, updates every region, sends replies, and restarts scanning either at once or after a wait.
 * Any ranged region selects the foreground timing; otherwise the background timing applies.
 */
package com.zalvania.sdk.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BRTRegion;
import com.zalvania.sdk.Utils;
import com.zalvania.sdk.base.Preconditions;
import com.zalvania.sdk.utils.BRTBeacons;
import com.zalvania.sdk.utils.L;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class ZalvaNiaService extends Service {

	/**
	 * Message codes shared with clients: 1, 2, 4, 5, 7, 9 and 10 are requests handled by
	 * IncomingHandler, while 3, 6 and 8 are the what values of replies this service sends back.
	 */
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
	 * Sent as the errorId of an MSG_ERROR_RESPONSE when startLeScan returns false.
	 */
	public static final int ERROR_COULD_NOT_START_LOW_ENERGY_SCANNING = -1;

	static final long EXPIRATION_MILLIS = TimeUnit.SECONDS.toMillis(3);

	/**
	 * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
	 * creates the service.
	 */
	private final Messenger messenger = new Messenger(new IncomingHandler());

	/**
	 * The same instance goes to startLeScan and stopLeScan; the stop call only matches the running
	 * scan through this callback.
	 */
	private LeScanCallback leScanCallback = new InternalLeScanCallback();

	/**
	 * Beacons seen in the current cycle, mapped to when they were last seen; cleared at the end of
	 * each cycle, when the last region is removed, and when Bluetooth turns off.
	 */
	private final ConcurrentHashMap<ZalvaNia, Long> beaconsFoundInScanCycle = new ConcurrentHashMap<ZalvaNia, Long>();
	/**
	 * A non-empty rangedRegions switches the timing to foregroundScanPeriod.
	 */
	private final List<RangingBRTRegion> rangedRegions = new ArrayList<RangingBRTRegion>();
	private final List<MonitoringBRTRegion> monitoredRegions = new ArrayList<MonitoringBRTRegion>();

	private BluetoothAdapter adapter;
	/**
	 * True between a successful startLeScan and the next stopScanning; it keeps a second scan from
	 * being started.
	 */
	private boolean scanning;

	/**
	 * Both tasks are posted on handler and are cancelled together by removeAfterScanCycleCallback.
	 */
	private Runnable delayTask;
	private Runnable afterScanCycleTask;

	private Handler handler;
	private HandlerThread handlerThread;
	private ScanPeriodData foregroundScanPeriod;
	private ScanPeriodData backgroundScanPeriod;


	/**
	 * Messenger of the last client that sent MSG_REGISTER_ERROR_LISTENER; sendError does nothing
	 * while it is null.
	 */
	private Messenger errorReplyTo;

	private BroadcastReceiver bluetoothBroadcastReceiver;
	/**
	 * Set true in onDestroy, so scan results and queued ProcessBeacon tasks that arrive afterwards
	 * are dropped.
	 */
	private boolean isFinish=false;

	/**
	 * Set from the enablebb flag of the latest MSG_START_RANGING; when true, only beacons flagged
	 * as bright enter the cycle map.
	 */
	private boolean isBrightBeacon=false;

	/**
	 * Defaults: the foreground period scans 1000 ms with no wait, so scans run back to back; the
	 * background period scans 1000 ms and then waits 1000 ms.
	 */
	public ZalvaNiaService() {
		foregroundScanPeriod = new ScanPeriodData(TimeUnit.SECONDS.toMillis(1), TimeUnit.SECONDS.toMillis(0));
		backgroundScanPeriod = new ScanPeriodData(TimeUnit.SECONDS.toMillis(1), TimeUnit.SECONDS.toMillis(1));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		L.i("Creating service");
		isFinish=false;
		BluetoothManager bluetoothManager = (BluetoothManager)
				getSystemService(Context.BLUETOOTH_SERVICE);
		// May be null; startScanning and stopScanning then return early, and startRanging and
		// startMonitoring reject the request through Preconditions.
		adapter = bluetoothManager.getAdapter();


		// Scan work runs on a dedicated handler thread
		afterScanCycleTask = new AfterScanCycleTask();
		delayTask = new DelayTask();
		handlerThread = new HandlerThread("BeaconServiceThread");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());


		bluetoothBroadcastReceiver = createBluetoothBroadcastReceiver();
		// Bluetooth on and off broadcasts pause and resume the scan cycle; onDestroy unregisters
		// this receiver.
		registerReceiver(bluetoothBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	@Override
	public void onDestroy() {
		L.i("Service destroyed");

		unregisterReceiver(bluetoothBroadcastReceiver);

		if (adapter != null) {
			stopScanning();
		}

		// Pending cycle tasks are cancelled before the thread quits, so no cycle restarts the
		// scan.
		removeAfterScanCycleCallback();
		handlerThread.quit();
		isFinish=true;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	private void startRanging(RangingBRTRegion rangingRegion) {
		L.v("Start ranging: " + rangingRegion.region);
		Preconditions.checkNotNull(adapter, "Bluetooth adapter cannot be null");
		// A region equal to one already ranged is not added twice, but scanning is still
		// requested; startScanning ignores the call while a scan runs.
		if (!rangedRegions.contains(rangingRegion)) {
			rangedRegions.add(rangingRegion);
		}
		startScanning();
	}

	private void stopRanging(String regionId) {
		L.v("Stopping ranging: " + regionId);
		// Removes every entry with the given identifier, not just the first.
		for (Iterator<RangingBRTRegion> iterator = rangedRegions.iterator(); iterator.hasNext();) {
			RangingBRTRegion rangingRegion = iterator.next();
			if (regionId.equals(rangingRegion.region.getIdentifier())) {
				iterator.remove();
			}
		}
		// The cycle is torn down only when neither list has regions left: pending tasks are
		// cancelled, the scan stops and collected beacons are discarded, so a later start begins
		// with an empty map.
		if (rangedRegions.isEmpty() && monitoredRegions.isEmpty()) {
			removeAfterScanCycleCallback();
			stopScanning();
			beaconsFoundInScanCycle.clear();
		}
	}

	public void startMonitoring(MonitoringBRTRegion monitoringRegion) {
		L.v("Starting monitoring: " + monitoringRegion.region);
		Preconditions.checkNotNull(adapter, "Bluetooth adapter cannot be null");
		monitoredRegions.add(monitoringRegion);
		startScanning();
	}

	public void stopMonitoring(String regionId) {
		L.v("Stopping monitoring: " + regionId);
		for (Iterator<MonitoringBRTRegion> iterator = monitoredRegions.iterator(); iterator.hasNext();) {
			MonitoringBRTRegion monitoringRegion = iterator.next();
			if (regionId.equals(monitoringRegion.region.getIdentifier())) {
				iterator.remove();
			}
		}
		if (monitoredRegions.isEmpty() && rangedRegions.isEmpty()) {
			removeAfterScanCycleCallback();
			stopScanning();
			beaconsFoundInScanCycle.clear();
		}
	}

	/**
	 * Starts one scan period. Each guard returns without scheduling anything, so while Bluetooth
	 * is off or no region exists the cycle stays idle until a new start request or the STATE_ON
	 * broadcast calls this again.
	 */
	private void startScanning() {
		if (scanning) {
			L.d("Scanning already in progress, not starting one more");
			return;
		}

		if (monitoredRegions.isEmpty() && rangedRegions.isEmpty()) {
			L.d("Not starting scanning, no monitored on ranged regions");
			return;
		}
		if( adapter==null){
			return;
		}
		if (!adapter.isEnabled()) {
			L.d("Bluetooth is disabled, not starting scanning");
			return;
		}

		if (leScanCallback == null) {
			leScanCallback = new InternalLeScanCallback();
		}

		boolean success = adapter.startLeScan(leScanCallback);
		// On failure the error is reported and no task is posted.
		if (!success) {
			L.wtf("Bluetooth adapter did not start le scan");
			sendError(ERROR_COULD_NOT_START_LOW_ENERGY_SCANNING);
			return;
		}
		scanning = true;
		// Clearing pending tasks before posting leaves exactly one afterScanCycleTask to end this
		// period; with a ranged region the scan stops 1000 ms later by default.
		removeAfterScanCycleCallback();
		setAlarm(true, scanPeriodTimeMillis());
	}

	private void stopScanning() {
		try{
			// scanning is cleared before the adapter call, so a later startScanning can proceed
			// even if stopLeScan throws; any exception here is only logged.
			scanning = false;
			if (leScanCallback == null) {
				leScanCallback = new InternalLeScanCallback();
			}

			if( adapter==null){
				return;
			}
			adapter.stopLeScan(leScanCallback);
		}catch(Exception e){
			L.wtf("BluetoothAdapter throws unexpected exception", e);
		}

	}

	/**
	 * The id travels under the bundle key errorId; a RemoteException from a departed client is
	 * only logged.
	 */
	private void sendError(Integer errorId) {
		if (errorReplyTo != null) {
			Message errorMsg = Message.obtain(null, MSG_ERROR_RESPONSE);
			errorMsg.getData().putInt("errorId", errorId);
			try {
				errorReplyTo.send(errorMsg);
			} catch (RemoteException e) {
				L.e("Error while reporting message, funny right?", e);
			}
		}
	}

	/**
	 * Evaluated on every call, so the period follows regions added or removed between cycles.
	 */
	private long scanPeriodTimeMillis() {
		if (!rangedRegions.isEmpty()) {
			return foregroundScanPeriod.scanPeriodMillis;
		} else {
			return backgroundScanPeriod.scanPeriodMillis;
		}
	}

	private long scanWaitTimeMillis() {
		if (!rangedRegions.isEmpty()) {
			return foregroundScanPeriod.waitTimeMillis;
		} else {
			return backgroundScanPeriod.waitTimeMillis;
		}
	}

	/**
	 * afterScan true posts the end-of-period task; false posts DelayTask, which starts the next
	 * period.
	 */
	private void setAlarm(boolean afterScan, long delayMillis) {
		if(afterScan)
			handler.postDelayed(afterScanCycleTask, delayMillis);
		else{
			handler.postDelayed(delayTask, delayMillis);
		}
	}

	private class DelayTask implements Runnable{

		@Override
		public void run() {
			startScanning();
		}
	}

	private class AfterScanCycleTask implements Runnable {

		private void processRanging() {
			// Every ranged region receives the whole cycle map and does its own filtering.
			for(RangingBRTRegion rangedRegion : rangedRegions) {
				rangedRegion.processFoundBeacons(beaconsFoundInScanCycle);
			}
		}

		private List<MonitoringBRTRegion> matchingMonitoredRegions(ZalvaNia beacon) {
			List<MonitoringBRTRegion> results = new ArrayList<MonitoringBRTRegion>();
			for(MonitoringBRTRegion monitoredRegion : monitoredRegions) {
				if (Utils.isBeaconInRegion(beacon, monitoredRegion.region)) {
					results.add(monitoredRegion);
				}
			}
			return results;
		}

		private void removeNotSeenBeacons(long currentTimeMillis) {
			for(RangingBRTRegion rangedRegion : rangedRegions) {
				rangedRegion.removeNotSeenBeacons(currentTimeMillis);
			}
			for(MonitoringBRTRegion monitoredRegion : monitoredRegions) {
				monitoredRegion.removeNotSeenBeacons(currentTimeMillis);
			}
		}
		private List<MonitoringBRTRegion> findEnteredRegions(long currentTimeMillis) {
			List<MonitoringBRTRegion> didEnterRegions = new ArrayList<MonitoringBRTRegion>();
			// For each beacon of the cycle, every monitored region containing it gets
			// processFoundBeacons and markAsSeen; a region counts as entered when markAsSeen
			// returns true.
			for(Map.Entry<ZalvaNia, Long> entry : beaconsFoundInScanCycle.entrySet()) {
				for(MonitoringBRTRegion monitoringRegion : matchingMonitoredRegions(entry.getKey())) {
					monitoringRegion.processFoundBeacons(beaconsFoundInScanCycle);
					if (monitoringRegion.markAsSeen(currentTimeMillis)) {
						didEnterRegions.add(monitoringRegion);
					}
				}
			}
			return didEnterRegions;
		}

		private List<MonitoringBRTRegion> findExitedRegions(long currentTimeMillis) {
			List<MonitoringBRTRegion> didExitMonitors = new ArrayList<MonitoringBRTRegion>();
			for(MonitoringBRTRegion monitoredRegion : monitoredRegions) {
				// Uses the same timestamp as the entry check, so both decisions refer to one
				// moment.
				if (monitoredRegion.didJustExit(currentTimeMillis)) {
					didExitMonitors.add(monitoredRegion);
				}
			}
			return didExitMonitors;
		}

		private void invokeCallbacks(List<MonitoringBRTRegion> enteredMonitors,
				List<MonitoringBRTRegion> exitedMonitors) {

			// Every ranged region gets a reply each cycle, even when this cycle found no beacon
			// for it.
			for(RangingBRTRegion rangingRegion : rangedRegions) {
				try {
					Message rangingResponseMsg = Message.obtain(null, MSG_RANGING_RESPONSE);
					rangingResponseMsg.getData().putParcelable("rangingResult",
							new RangingResult(rangingRegion.region, rangingRegion.getBeacons()));
					rangingRegion.replyTo.send(rangingResponseMsg);
				} catch (RemoteException e) {
					L.e("Error while delivering responses", e);
				}
			}

			for(MonitoringBRTRegion didEnterMonitor : enteredMonitors) {
				Message monitoringResponseMsg = Message.obtain(null, MSG_MONITORING_RESPONSE);
				monitoringResponseMsg.getData().putParcelable("monitoringResult",
						new MonitoringResult(didEnterMonitor.region, BRTRegion.State.INSIDE,
								didEnterMonitor.getBeacons()));

				try {
					didEnterMonitor.replyTo.send(monitoringResponseMsg);
				} catch (RemoteException e) {
					L.e("Error while delivering responses", e);
				}
			}

			// Exit replies carry getBeaconsExited rather than getBeacons.
			for(MonitoringBRTRegion didExiteMonitor : exitedMonitors) {
				Message monitoringResponseMsg = Message.obtain(null, MSG_MONITORING_RESPONSE);
				monitoringResponseMsg.getData().putParcelable("monitoringResult",
						new MonitoringResult(didExiteMonitor.region, BRTRegion.State.OUTSIDE,
								didExiteMonitor.getBeaconsExited()));

				try {
					didExiteMonitor.replyTo.send(monitoringResponseMsg);
				} catch (RemoteException e) {
					L.e("Error while delivering responses", e);
				}
			}
		}

		@Override
		public void run() {
			// One timestamp is shared by the entry, exit and expiry steps of this cycle.
			long now = System.currentTimeMillis();
			// Results already queued on handler run after this task and land in the next cycle's
			// map.
			stopScanning();

			processRanging();

			// Entry and exit are computed before removeNotSeenBeacons and the clear, because entry
			// reads the cycle map.
			List<MonitoringBRTRegion> enteredRegions = findEnteredRegions(now);
			List<MonitoringBRTRegion> exitedRegions = findExitedRegions(now);

			removeNotSeenBeacons(now);
			// Cleared before replies go out, so the next period starts empty.
			beaconsFoundInScanCycle.clear();

			invokeCallbacks(enteredRegions, exitedRegions);

			// A zero wait, the foreground default, restarts scanning immediately; otherwise
			// DelayTask restarts it after the wait, for example 1000 ms in background mode.
			if(scanWaitTimeMillis() == 0)
				startScanning();
			else
				setAlarm(false, scanWaitTimeMillis());
		}
	}

	private class IncomingHandler extends Handler {

		public void handleMessage(Message msg) {

			// what, data and replyTo are copied out because the Message is recycled once
			// handleMessage returns; the request itself runs later on the handler thread, in
			// arrival order.
			final int what = msg.what;
			final Bundle bundle = msg.getData();
			final Messenger replyTo = msg.replyTo;
			handler.post(new Runnable() {

				public void run() {
					switch (what) {
					case MSG_START_RANGING: {

						// The class loader must be set before getParcelable, so the BRTRegion
						// parcel can be rebuilt.
						bundle.setClassLoader(BRTRegion.class.getClassLoader());

						RangingBRTRegion rangingRegion = new RangingBRTRegion(bundle.<BRTRegion>getParcelable("region"), replyTo);

						// The flag applies to all ranging and the latest request wins; a missing
						// key reads as false.
						isBrightBeacon=bundle.getBoolean("enablebb");

						startRanging(rangingRegion);
						break;
					}
					case MSG_STOP_RANGING: {
						String rangingRegionId = bundle.getString("regionId");
						stopRanging(rangingRegionId);
						break;
					}

					case MSG_REGISTER_ERROR_LISTENER: {
						// Replaces any earlier listener, so only one client receives errors.
						errorReplyTo = replyTo;
						break;
					}

					case MSG_SET_FOREGROUND_SCAN_PERIOD: {
						bundle.setClassLoader(ScanPeriodData.class.getClassLoader());
						// Takes effect the next time a period or wait is scheduled; a task already
						// posted keeps its old delay.
						foregroundScanPeriod = bundle.getParcelable("scanPeriod");
						L.d("Setting foreground scan period: " + foregroundScanPeriod);
						break;
					}

					case MSG_SET_BACKGROUND_SCAN_PERIOD: {
						bundle.setClassLoader(ScanPeriodData.class.getClassLoader());
						backgroundScanPeriod = bundle.getParcelable("scanPeriod");
						L.d("Setting background scan period: " + backgroundScanPeriod);
						break;
					}

					case MSG_START_MONITORING: {
						bundle.setClassLoader(BRTRegion.class.getClassLoader());
						MonitoringBRTRegion monitoringRegion = new MonitoringBRTRegion(bundle.<BRTRegion>getParcelable("region"), replyTo);
						startMonitoring(monitoringRegion);
						break;
					}

					case MSG_STOP_MONITORING: {
						String monitoredRegionId = bundle.getString("regionId");
						stopMonitoring(monitoredRegionId);
						break;
					}

					default:
						L.d("Unknown message: what=" + what + " bundle=" + bundle);
					}
				}

			});
		}
	}

	private class InternalLeScanCallback implements LeScanCallback {

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			if (isFinish) return;
			final long now = System.currentTimeMillis();
			// Parsing happens here, and the beacon is handed to the handler thread, where the
			// cycle map and region lists are used; records that do not parse are dropped.
			final ZalvaNia beacon = Utils.beaconFromLeScan(device, rssi, scanRecord);
			if (beacon == null) {
				return;
			}
			handler.post(new ProcessBeacon(beacon,scanRecord,rssi,device.getAddress(),now));
		}
	}

	private class ProcessBeacon implements Runnable {

		ZalvaNia beacon;
		byte[] scanRecord;
		String mac;
		int rssi;
		long now;

		public ProcessBeacon(ZalvaNia beacon, byte[] scanRecord, int rssi, String mac, long now) {
			this.beacon = beacon;
			this.scanRecord = scanRecord;
			this.mac = mac;
			this.rssi = rssi;
			this.now = now;
		}

		@Override
		public void run() {
			if (isFinish) return;
			// Device-name or Ali advertisements never add a beacon on their own. They only update
			// a beacon already in this cycle whose MAC matches, ignoring colons and case, by
			// setting its rssi and marking it bright; without a match the record is dropped.
			if ((BRTBeacons.isDeviceNameAd(scanRecord)||BRTBeacons.isAliAd(scanRecord))) {
				boolean isFilter = false;
				for (ZalvaNia zalvaNia : beaconsFoundInScanCycle.keySet()) {
					if (zalvaNia.getMacAddress().replaceAll(":","").toLowerCase().equals(beacon.getMacAddress().replaceAll(":","").toLowerCase())) {
						// Reusing the stored key keeps one map entry per device; the put below
						// then refreshes its time.
						beacon = zalvaNia;
						beacon.setRssi(rssi);
						beacon.setBrightBeacon(true);
						isFilter = true;
						break;
					}
				}
				if (!isFilter) {
					return;
				}
			}
			// With enablebb on, beacons never marked bright are skipped.
			if (isBrightBeacon && !beacon.isBrightBeacon()) {
				return;
			}
			beacon.setMillsTime(now);
			beaconsFoundInScanCycle.put(beacon, now);
		}
	}

	private BroadcastReceiver createBluetoothBroadcastReceiver() {

		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {

					// With -1 as the default, a missing state matches neither branch; intermediate
					// states such as turning on are ignored.
					int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
					if (state == BluetoothAdapter.STATE_OFF) {
						// Region lists are kept, so turning Bluetooth back on can resume the
						// cycle.
						handler.post(new Runnable() {

							@Override
							public void run() {
								L.i("Bluetooth is OFF: stopping scanning");
								removeAfterScanCycleCallback();
								stopScanning();
								beaconsFoundInScanCycle.clear();
							}
						});
					} else if (state == BluetoothAdapter.STATE_ON) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								// Resumes only while some region is still registered;
								// startScanning repeats this check.
								if (!monitoredRegions.isEmpty() || !rangedRegions.isEmpty()) {
									L.i(String.format("Bluetooth is ON: resuming scanning (monitoring: %d ranging:%d)", monitoredRegions.size(), rangedRegions.size()));
									startScanning();
								}
							}
						});
					}
				}
			}
		};
	}

	private void removeAfterScanCycleCallback() {
		// Cancels both the end-of-period and restart tasks, so no posted work ends or restarts a
		// scan.
		handler.removeCallbacks(afterScanCycleTask);
		handler.removeCallbacks(delayTask);
	}
}
