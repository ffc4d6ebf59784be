/*
 * Coordinates beacon scanning for an app and reports what it sees. Ranging, monitoring, scan
 * periods and error-listener registration travel as Messenger messages to the bound
 * ZalvaNiaService, with replies routed to a ResultHandler; these calls need serviceMessenger to be
 * non-null. A second path starts BRTScanService directly for background monitoring and keeps the
 * region in preferences. saveBeacons folds each beacon's distance into a run-length string in a
 * local database and, after an hour of elapsed time or 4500 characters, posts all records as JSON
 * and clears them on a 200 reply.
 */
package com.zalvania.sdk;

import static com.zalvania.sdk.base.Preconditions.checkNotNull;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.zalvania.sdk.net.BRTHttpRequest;
import com.zalvania.sdk.receiver.ZalvaNiaReceiver;
import com.zalvania.sdk.service.ZalvaNiaService;
import com.zalvania.sdk.service.BRTScanService;
import com.zalvania.sdk.service.ScanPeriodData;
import com.zalvania.sdk.storage.BeaconDatabaseHelper;
import com.zalvania.sdk.storage.BeaconRecord;
import com.zalvania.sdk.utils.L;
import com.zalvania.sdk.utils.TimeUtils;
import com.zalvania.sdk.utils.TxPowerConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZalvaNiaManager {
	ExecutorService executor ;
	/**
	 * Preferences file shared by registerApp, getAppKey, saveAddress and the constructor;
	 * KEY_APPKEY and KEY_ADDRESS are its keys, and uploadRecords reads the address back under the
	 * literal "ADDRESS".
	 */
	public static final String NAME_SHAREDPREFERENCES = "BRTBEACONMANAGER";
	public static final String KEY_APPKEY = "APPKEY";
	public static final String KEY_ADDRESS = "ADDRESS";

	ServiceReadyCallback serviceReadyCallback;
	/**
	 * Static and set only by registerApp; buildDeviceInfo reads it, so registerApp must run before
	 * that call.
	 */
	static Context applicationcontext;
	private final BeaconServiceConnection serviceConnection;
	private final Messenger replyMessenger;
	/**
	 * Identifiers of ranged and monitored regions, one entry per identifier; disconnect walks both
	 * sets to stop each one before unbinding.
	 */
	private final Set<String> rangedRegionIds;
	private final Set<String> monitoredRegionIds;
	/**
	 * isConnected is true only while this is non-null; disconnect clears it.
	 */
	Messenger serviceMessenger;
	private final Context appContext;

	RangingListener rangingListener;
	MonitoringListener monitoringListener;
	ErrorListener errorListener;
	

	private BeaconDatabaseHelper database;
	/**
	 * Set at the start of an upload and reset on each handled outcome; saveBeacons checks it
	 * before triggering an upload.
	 */
	private boolean uploading = false;
	private boolean enableBrightBeacon ;
	/**
	 * Fallback start time for beacons with no stored start time; updated when ranging starts or
	 * stops and after a successful upload.
	 */
	private String lastScanTime = null;
	private String deviceId = null;
	static Handler handler = new ToastHandler();
	/**
	 * Static but assigned in every constructor call, so the most recently constructed manager
	 * supplies the location and address that uploadRecords puts in each record.
	 */
	private static SharedPreferences devInfoPrefs ;
	private static SharedPreferences appinfoPrefs ;

	/**
	 * Stores the context statically, runs KeyCheckTask on a fresh single-thread executor, then
	 * commits the key; the task runs concurrently, so it may start before the commit below
	 * completes.
	 */
	public static void registerApp(Context context,String appKey){
		applicationcontext = context;
		ExecutorService singleExecutor = Executors.newSingleThreadExecutor(); 
		singleExecutor.execute(new KeyCheckTask(context, appKey));
		
		SharedPreferences settings = context.getSharedPreferences(NAME_SHAREDPREFERENCES,Context.MODE_PRIVATE);
		Editor edit = settings.edit();
		edit.putString(KEY_APPKEY, appKey);
		edit.commit();
	}

	/**
	 * Returns null until registerApp has committed a key.
	 */
	public static String getAppKey(Context context){
		SharedPreferences settings = context.getSharedPreferences(NAME_SHAREDPREFERENCES,Context.MODE_PRIVATE);
		String appKey = settings.getString(KEY_APPKEY, null);
		return appKey;
	}


	/**
	 * Any profile state other than disconnected, including connecting, counts as connected;
	 * getDefaultAdapter returns null on devices without Bluetooth, and the resulting exception is
	 * caught, giving false.
	 */
	public boolean isBlueToothHeadsetConnected() {
		BluetoothAdapter mBluetoothAdapter = null;
		boolean isBT = false;
		try {
			mBluetoothAdapter  = BluetoothAdapter.getDefaultAdapter();
			isBT = mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) != BluetoothHeadset.STATE_DISCONNECTED;
		}    
		catch (Exception e) {
		}
		return isBT;
	}
	/**
	 * 3600 × 1000 × 1 = 3,600,000 ms, one hour of elapsed scanning before saveBeacons triggers an
	 * upload.
	 */
	final private long uploadIntervalMillis = 3600*1000*1;
	/**
	 * 1500 × 3 = 4500 characters; a distance string at least this long also triggers an upload.
	 */
	final private long maxDistancesLength = 1500*3;
	/**
	 * Opens the DB_ZALVANIA database, reads the device id sent with uploads, and builds the reply
	 * Messenger handed to the service with start requests; nothing is bound until connect.
	 */
	public ZalvaNiaManager(Context context) {
		this.appContext = checkNotNull(context);
		database = new BeaconDatabaseHelper(context,"DB_ZALVANIA");
		deviceId = TxPowerConverter.getDeviceId(context);
		serviceConnection = new BeaconServiceConnection(this);

		replyMessenger = new Messenger(new ResultHandler(this));
		rangedRegionIds = new HashSet<String>();
		monitoredRegionIds = new HashSet<String>();
		
		executor = Executors.newFixedThreadPool(5);
		
		devInfoPrefs = context.getSharedPreferences("DEVINFO", Context.MODE_PRIVATE);
		appinfoPrefs = context.getSharedPreferences(NAME_SHAREDPREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Builds "Android,<api>,<release>,<brand>,<model>," and appends
	 * "<label>,<versionCode>,<versionName>" when the package lookup succeeds, e.g.
	 * "Android,19,4.4.2,BrandX,ModelY,MyApp,7,1.3". If the lookup throws, the result ends with the
	 * trailing comma after the model.
	 */
	static String buildDeviceInfo() {
		StringBuffer deviceInfo = new StringBuffer();
		String SDK_VESION = Build.VERSION.SDK;
		String RELEASE_VESION = Build.VERSION.RELEASE;
		String PHONE_MODEL = Build.MODEL;
		String BRAND = Build.BRAND;

		deviceInfo.append("Android,");
		deviceInfo.append(SDK_VESION+",");
		deviceInfo.append(RELEASE_VESION+",");
		deviceInfo.append(BRAND+",");
		deviceInfo.append(PHONE_MODEL+",");


		//获取包管理器  
		PackageManager pm = applicationcontext.getPackageManager();  
		ApplicationInfo ai = null;
		PackageInfo pi = null;
		try {  
			ai = pm.getApplicationInfo(applicationcontext.getPackageName(), 0);  
			pi = pm.getPackageInfo(applicationcontext.getPackageName(), 0);
		} catch (NameNotFoundException e) {  
			e.printStackTrace();  
		}  

		if(ai != null){  
			// 获取应用程序名称  
			String appname = (String) pm.getApplicationLabel(ai);  
			int versioncode = pi.versionCode;

			String versionName = pi.versionName;
			deviceInfo.append(appname+",");
			deviceInfo.append(versioncode+",");
			deviceInfo.append(versionName);

		}

		return deviceInfo.toString();

	}

	/**
	 * Reports whether the device declares Bluetooth Low Energy support, whether or not the adapter
	 * is switched on.
	 */
	public boolean hasBluetoothle(){
		PackageManager pm = appContext.getPackageManager(); 
		return pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
	public void setEnableBrightBeacon(boolean b) {
		this.enableBrightBeacon = b;
	}

	/**
	 * False when checkPermissionsAndService fails, no BluetoothManager exists, getting the adapter
	 * throws, or the adapter is missing or off; true only for a present, enabled adapter.
	 */
	public boolean isBluetoothEnabled() {
		if(!checkPermissionsAndService()){
			L.e("AndroidManifest.xml does not contain android.permission.BLUETOOTH or android.permission.BLUETOOTH_ADMIN permissions. BeaconService may be also not declared in AndroidManifest.xml.");
			return false;
		}
		BluetoothAdapter bluetoothAdapter;
		try {
			BluetoothManager bluetoothManager = (BluetoothManager) appContext
					.getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				return false;
			}
			bluetoothAdapter = bluetoothManager.getAdapter();
		} catch (Exception e) {
			return false;
		}
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			return true;
		}
		return false;
	}

	/**
	 * True only when both BLUETOOTH and BLUETOOTH_ADMIN are granted and at least one manifest
	 * service resolves for an explicit ZalvaNiaService intent.
	 */
	public boolean checkPermissionsAndService(){
		PackageManager pckManager = appContext.getPackageManager();
		int bltPermission = pckManager.checkPermission(
				"android.permission.BLUETOOTH", 
				appContext.getPackageName());
		int bltAdminPermission = pckManager.checkPermission(
				"android.permission.BLUETOOTH_ADMIN", 
				appContext.getPackageName());

		List<ResolveInfo> services = pckManager.queryIntentServices(
				new Intent(appContext, ZalvaNiaService.class), PackageManager.MATCH_DEFAULT_ONLY);
		
		if (bltPermission == PackageManager.PERMISSION_GRANTED
				&&bltAdminPermission == PackageManager.PERMISSION_GRANTED
				&&services.size()>0) {
			return true;
		}
		return false;

	}

	/**
	 * A failed permission check only logs, so binding is still attempted. The callback is stored
	 * before binding; if already connected it is also invoked at once, and bindService is still
	 * called.
	 */
	public void connect(ServiceReadyCallback callback) {
		if(!checkPermissionsAndService()){
			L.e("AndroidManifest.xml does not contain android.permission.BLUETOOTH or android.permission.BLUETOOTH_ADMIN permissions. BeaconService may be also not declared in AndroidManifest.xml.");
		}

		serviceReadyCallback = checkNotNull(callback, "callback cannot be null");
		if (isConnected()) {
			callback.onServiceReady();
		}
		if (!appContext.bindService(new Intent(appContext, ZalvaNiaService.class), serviceConnection,
				Context.BIND_AUTO_CREATE)) {
			L.w("Could not bind service: make sure that"
					+ "com.zalvania.sdk.service.BeaconService is declared in AndroidManifest.xml");
		}
	}


	public void disconnect() {
		if (!isConnected()) {
			L.i("Not disconnecting because was not connected to service");
			return;
		}

		// Iterates a copy because sendStopRanging removes the id from rangedRegionIds; removing
		// from the HashSet while iterating it directly would throw
		// ConcurrentModificationException.
		Set<String> regions = new CopyOnWriteArraySet<String>(rangedRegionIds);
		for (String region : regions) {
			try {
				sendStopRanging(region);
			} catch (RemoteException e) {
				// Errors are logged per region so the remaining regions are still stopped and the
				// service is still unbound.
				L.e("Swallowing error while disconnect/stopRanging", e);
			}
		}
		regions = new CopyOnWriteArraySet<String>(monitoredRegionIds);
		for (String region : regions) {
			try {
				sendStopMonitoring(region);
			} catch (RemoteException e) {
				L.e("Swallowing error while disconnect/stopMonitoring", e);
			}
		}

		appContext.unbindService(serviceConnection);
		// Clearing the messenger makes isConnected false, so later ranging and monitoring calls
		// only log and return.
		serviceMessenger = null;
	}

	/**
	 * Starts BRTScanService for background scanning, separate from the bound service. A null
	 * region is replaced by one identified as the package name plus "brt_scanning_service_id" with
	 * no other fields. Region fields go to the BACKGROUNDSERVICE preferences with -1 for a missing
	 * major or minor, as in BRTRegion's parcel, and the MAC is stored uppercase, so "aabbccddeeff"
	 * becomes "AABBCCDDEEFF".
	 */
	public void startMonitoringForRegion(BRTRegion region){
		if(region==null)
			region = new BRTRegion(appContext.getPackageName()+"brt_scanning_service_id",null,null,null,null);
		SharedPreferences settings = appContext.getSharedPreferences("BACKGROUNDSERVICE",Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString("REGIN_RID", region.getIdentifier()==null?null:region.getIdentifier());
		editor.putString("REGIN_UUID", region.getUuid()==null?null:region.getUuid());
		editor.putString("REGIN_MAC", region.getMacAddress()==null?null:region.getMacAddress().replaceAll(":", "").toUpperCase());
		editor.putInt("REGIN_MAJOR", region.getMajor()==null?-1:region.getMajor());
		editor.putInt("REGIN_MINOR", region.getMinor()==null?-1:region.getMinor());
		editor.commit();
		// The region travels as a Parcelable extra together with the enablebb flag and TYPE_SCAN
		// set to 1.
		Intent startNextNeedIntent = new Intent(appContext, BRTScanService.class);
		startNextNeedIntent.putExtra("TYPE_REGION",region);
		startNextNeedIntent.putExtra("enablebb", this.enableBrightBeacon);
		startNextNeedIntent.putExtra("TYPE_SCAN", 1);
		appContext.startService(startNextNeedIntent);
	}

	/**
	 * Stops the scan service and commits ISBACKGROUND as false; any exception is printed, not
	 * rethrown.
	 */
	public void stopMonitoringForRegion(){
		Intent startNextNeedIntent = new Intent(appContext, BRTScanService.class);
		try {
			appContext.stopService(startNextNeedIntent);
			appContext.getSharedPreferences("BACKGROUNDSERVICE",Context.MODE_PRIVATE).edit().putBoolean("ISBACKGROUND", false).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Answers from whether the scan service is running, via ZalvaNiaReceiver, not from the bound
	 * connection.
	 */
	public boolean isMonitoringForRegion(){
		return ZalvaNiaReceiver.isScanServiceRunning(appContext);
	}

	public void setRangingListener(RangingListener listener){
		rangingListener = checkNotNull(listener, "listener cannot be null");
	}

	public void setMonitoringListener(MonitoringListener listener){
		monitoringListener = checkNotNull(listener, "listener cannot be null");
	}

	/**
	 * A null listener is accepted and clears the field, but nothing is unregistered at the
	 * service; a non-null one is registered immediately only while connected.
	 */
	public void setErrorListener(ErrorListener listener) {
		errorListener = listener;
		if (isConnected() && listener != null) {
			registerErrorListener();
		}
	}

	/**
	 * When connected the period is sent at once; otherwise it is only stored in
	 * foregroundScanPeriod and not sent by this method.
	 */
	public void setForegroundScanPeriod(long scanDuration, long pauseDuration) {
		if(isConnected())
			sendScanPeriod( new ScanPeriodData(scanDuration, pauseDuration),ZalvaNiaService.MSG_SET_FOREGROUND_SCAN_PERIOD);
		else
			foregroundScanPeriod = new ScanPeriodData(scanDuration, pauseDuration);
	}
	ScanPeriodData foregroundScanPeriod;
	ScanPeriodData backgroundScanPeriod;

	/**
	 * Same rule as setForegroundScanPeriod, using backgroundScanPeriod and the background message
	 * type.
	 */
	public void setBackgroundScanPeriod(long scanDuration, long pauseDuration) {
		if(isConnected())
			sendScanPeriod( new ScanPeriodData(scanDuration, pauseDuration),ZalvaNiaService.MSG_SET_BACKGROUND_SCAN_PERIOD);
		else
			backgroundScanPeriod = new ScanPeriodData(scanDuration, pauseDuration);
	}

	/**
	 * Needs a non-null serviceMessenger, and both callers check isConnected first. A
	 * RemoteException is logged and swallowed, unlike the ranging and monitoring sends, which
	 * rethrow it.
	 */
	final void sendScanPeriod(ScanPeriodData scan,int msgType) {
		Message msg = Message.obtain(null, msgType);
		Bundle bundle = msg.getData();
		bundle.putParcelable("scanPeriod",scan);
		try {
			serviceMessenger.send(msg);
		} catch (RemoteException e) {
			L.e("Error while setting scan periods: "+msgType);
		}
		
	}
	
	final void registerErrorListener() {
		Message msg = Message.obtain(null, ZalvaNiaService.MSG_REGISTER_ERROR_LISTENER);
		// replyTo lets the service send errors back through replyMessenger to the ResultHandler.
		msg.replyTo = replyMessenger;
		try {
			serviceMessenger.send(msg);
		} catch (RemoteException e) {
			L.e("Error while registering error listener");
		}
	}

	/**
	 * Returns with only a log line when not connected, so callers get no exception in that case.
	 * Ranging an identifier again is allowed: it is logged, kept once in the set, and the request
	 * is sent again.
	 */
	public void startRanging(BRTRegion region)
			throws RemoteException {
		if (!isConnected()) {
			L.i("Not starting ranging, not connected to service");
			return;
		}
		checkNotNull(region, "region cannot be null");
		if (rangedRegionIds.contains(region.getIdentifier())) {
			L.i("Region already ranged but that's OK: " + region);
		}
		rangedRegionIds.add(region.getIdentifier());
		Message msg = Message.obtain(null, ZalvaNiaService.MSG_START_RANGING);
		Bundle bundle = msg.getData();
		bundle.putParcelable("region",region);
		bundle.putBoolean("enablebb", this.enableBrightBeacon);
		msg.replyTo = replyMessenger;
		try {
			serviceMessenger.send(msg);
			// Recorded only after a successful send; saveBeacons uses it as the start time for
			// beacons that have none stored.
			lastScanTime = TimeUtils.currentTime();
		} catch (RemoteException e) {
			L.e("Error while starting ranging", e);
			throw e;
		}
	}


	public void stopRanging(BRTRegion region)
			throws RemoteException {
		if (!isConnected()) {
			L.i("Not stopping ranging, not connected to service");
			return;
		}
		checkNotNull(region, "region cannot be null");
		// Stops by identifier alone, so any region object with the same identifier stops the same
		// ranging.
		sendStopRanging(region.getIdentifier());
		lastScanTime = TimeUtils.currentTime();
	}

	private void sendStopRanging(String regionId) throws RemoteException {
		// The id is removed before sending, so it leaves the set even if the send then fails and
		// the exception is rethrown.
		rangedRegionIds.remove(regionId);

		Message msg = Message.obtain(null, ZalvaNiaService.MSG_STOP_RANGING);
		msg.getData().putString("regionId", regionId);
		try {
			serviceMessenger.send(msg);
		} catch (RemoteException e) {
			L.e("Error while stopping ranging", e);
			throw e;
		}
	}



	/**
	 * Same flow as startRanging, but without the enablebb flag and without updating lastScanTime.
	 */
	public void startMonitoring(BRTRegion region)
			throws RemoteException {
		if (!isConnected()) {
			L.i("Not starting monitoring, not connected to service");
			return;
		}

		checkNotNull(region, "region cannot be null");
		if (monitoredRegionIds.contains(region.getIdentifier())) {
			L.i("Region already monitored but that's OK: " + region);
		}
		monitoredRegionIds.add(region.getIdentifier());

		Message msg = Message.obtain(null, ZalvaNiaService.MSG_START_MONITORING);
		msg.getData().putParcelable("region", region);
		msg.replyTo = replyMessenger;
		try {
			serviceMessenger.send(msg);
		} catch (RemoteException e) {
			L.e("Error while starting monitoring", e);
			throw e;
		}
	}

	public void stopMonitoring(BRTRegion region)
			throws RemoteException {
		if (!isConnected()) {
			L.i("Not stopping monitoring, not connected to service");
			return;
		}
		checkNotNull(region, "region cannot be null");
		sendStopMonitoring(region.getIdentifier());
	}

	private void sendStopMonitoring(String regionId) throws RemoteException {
		// As in sendStopRanging, the id leaves the set before the send is attempted.
		monitoredRegionIds.remove(regionId);
		Message msg = Message.obtain(null, ZalvaNiaService.MSG_STOP_MONITORING);
		msg.getData().putString("regionId", regionId);
		try {
			serviceMessenger.send(msg);
		} catch (RemoteException e) {

			L.e("Error while stopping ranging");
			throw e;
		}
	}

	private boolean isConnected() {
		return serviceMessenger != null;
	}

	/**
	 * Synchronized with uploadRecords on this manager, so a triggered upload runs on the calling
	 * thread while other saves wait.
	 */
	synchronized void saveBeacons(List<ZalvaNia> beacons) {

		for (ZalvaNia beacon : beacons) {
			
			String eTime = TimeUtils.currentTime();
			
			String dis = database.queryDistances(beacon.getMacAddress());
			String sTime;
			// Uses the stored start time for this MAC, falling back to lastScanTime when that is
			// empty.
			if(TextUtils.isEmpty(sTime = database.queryStartTime(beacon.getMacAddress()))){
				sTime = this.lastScanTime;
			}
			

			long uTime = TimeUtils.toMillis(eTime) - TimeUtils.toMillis(sTime);
			// Two decimals with Locale.US keeps a dot separator, so stored strings and the NaN
			// test below do not depend on the device locale; a NaN estimate skips the beacon
			// without writing a record.
			String sNewDis = String.format(Locale.US, "%.2f", Utils.computeAccuracy(beacon));
			if("NaN".equals(sNewDis)){
				continue;
			}
			// The stored list is comma-terminated; it is trimmed and split into a prefix and a
			// last entry, so "1.20,3.45*3," gives prefix "1.20," and last "3.45*3". An empty list
			// gives an empty prefix and last entry, so a first reading of 0.87 becomes "0.87,".
			String trimmedDis = dis;
			if(dis.endsWith(",")){
				trimmedDis = dis.substring(0, dis.length()-1);
			}
			String lastDistance = trimmedDis.substring(trimmedDis.lastIndexOf(",")+1, trimmedDis.length());
			String prefix = trimmedDis.substring(0, trimmedDis.lastIndexOf(",")+1);
			// repeated distances are stored as "value*count"
			if(lastDistance!=null&&lastDistance.length()>sNewDis.length()&&lastDistance.startsWith(sNewDis)){
				String oldCount = lastDistance.substring(lastDistance.indexOf("*")+ 1,lastDistance.length());
				String oldDistance = lastDistance.substring(0,lastDistance.lastIndexOf("*")+ 1);
				int count = Integer.parseInt(oldCount);
				count++;
				dis = prefix+oldDistance+count+",";
			}else{
				if(sNewDis.equals(lastDistance)){
					dis = prefix+lastDistance+"*2"+",";
				}else
					dis += sNewDis+",";
			}
			ContentValues values = new ContentValues();
			values.put("macaddr", beacon.getMacAddress());
			values.put("distances", dis);
			values.put("etime", eTime);
			values.put("stime", sTime);
			values.put("utime", String.valueOf(uTime));
			values.put("temperature", String.valueOf(beacon.getTemperature()));
			// Battery readings above 100 are stored as 100.
			values.put("electricity", String.valueOf(beacon.getBattery()>100?100:beacon.getBattery()));
			values.put("hardwareType", beacon.getHardwareType());

			database.insert(values);

				// Either trigger uploads every stored record, not only this beacon's, and the
				// upload runs synchronously; a list of 4500 or more characters triggers it even
				// within the hour.
				if(!uploading&&uTime>=uploadIntervalMillis){
					uploadRecords(database.listAll());
				} else if(!uploading&&dis!=null&&dis.length()>=maxDistancesLength){
					uploadRecords(database.listAll());
				}
		}

	}

	/**
	 * Returns without touching uploading when the network is unavailable or there are no records.
	 */
	private synchronized void uploadRecords(List<BeaconRecord> records) {
		if(!TimeUtils.isNetworkAvailable(appContext)){
			L.w("check the network or permission (android.permission.ACCESS_NETWORK_STATE and android.permission.ACCESS_WIFI_STATE and android.permission.INTERNET)");
			return;
		}
		if (records==null||records.size() <= 0 ) { 
			return ;
		} 

		uploading = true;

		BRTHttpRequest client = new BRTHttpRequest(appContext);

		List<NameValuePair> params = new ArrayList<NameValuePair>(); 


		params.add(new BasicNameValuePair("deviceID", deviceId));


		JSONArray list = new JSONArray();
		JSONObject node;
		for (BeaconRecord r : records) {
			String d = r.getDistances();
			// Drops the trailing comma of the stored list, so "1.20,3.45*4," is sent as
			// "1.20,3.45*4".
			if(!TextUtils.isEmpty(d)){
			d = d.substring(0, d.length()-1);
			}
			node = new JSONObject();
			// If a put throws, the exception is printed and the partly filled node is still added
			// to the list.
			try {
				node.put("macAddr", r.getMacAddr().replaceAll(":", "").toLowerCase());
				node.put("startTime", r.getStartTime());
				node.put("endTime", r.getEndTime());
				node.put("useTime", r.getUseTime());
				node.put("distances", d);
				node.put("temperature", r.getTemperature());
				node.put("electricity", r.getElectricity());
				// Location comes from the DEVINFO preferences with "0" as default, and the address
				// from what saveAddress stored, with an empty default.
				node.put("lng", devInfoPrefs.getString("lon", "0"));
				node.put("lat", devInfoPrefs.getString("lat", "0"));
				node.put("addr", appinfoPrefs.getString("ADDRESS", ""));
				node.put("hardwareType", r.getHardwareType());
				node.put("sdkPlatform", "2");
				node.put("sdkVersion","v3.2.0");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			list.put(node);
		}
		// All records go as one JSON array in the "list" form field next to deviceID.
		params.add(new BasicNameValuePair("list", list.toString())); 

		String json = client.requestPost("http://sdk.example:8183/rest/analyse/batchInsert", params);
		

		JSONObject jsonResult;
		try {
			if (json!=null) {
				if(!TextUtils.isEmpty(json)){
					jsonResult = new JSONObject(json);
					// Only a reply whose code is 200 deletes every stored record and restarts
					// lastScanTime, so the next elapsed-time window begins now; any other code, a
					// null or empty body, or malformed JSON keeps the records for a later attempt
					// and resets uploading.
					if(jsonResult.getInt("code") == 200){
						database.deleteAll();
						lastScanTime = TimeUtils.currentTime();
						uploading = false;
						L.i("batchInsert successful.");
					}else{
						uploading = false;
						L.w("batchInsert failed.");
					}
				}else{
					uploading = false;
					L.w("batchInsert failed.");
				}
			}else{
				uploading = false;
				L.w("batchInsert failed.");
			}

		} catch (JSONException e) {
			L.w("batchInsert exception.");

			e.printStackTrace();
			uploading = false;
		}
	}

	/**
	 * Looks up the address of the current network location and stores it
	 * under {@link #KEY_ADDRESS}.
	 */
	static void saveAddress(Context context, BRTHttpRequest client) {
		// Asks a public lookup service for the network location; a null or empty reply leaves the
		// stored address unchanged.
		String json = client.requestGet("http://int.dpool.sina.com.cn/iplookup/iplookup.php?format=json&qq-pf-to=pcqq.c2c", null);
		if (TextUtils.isEmpty(json)) {
			return;
		}
		try {
			JSONObject result = new JSONObject(json);
			String country = "";
			String province = "";
			String city = "";
			String district = "";
			// Missing or null fields count as empty and the parts are joined without separators,
			// so a reply lacking district stores country, province and city run together.
			if (!result.isNull("country")) {
				country = result.getString("country");
			}
			if (!result.isNull("province")) {
				province = result.getString("province");
			}
			if (!result.isNull("city")) {
				city = result.getString("city");
			}
			if (!result.isNull("district")) {
				district = result.getString("district");
			}
			Editor editor = context.getSharedPreferences(NAME_SHAREDPREFERENCES, Context.MODE_PRIVATE).edit();
			editor.putString(KEY_ADDRESS, country + province + city + district);
			editor.commit();
		} catch (JSONException e) {
			// Malformed JSON is printed and nothing is stored.
			e.printStackTrace();
		}
	}
}
