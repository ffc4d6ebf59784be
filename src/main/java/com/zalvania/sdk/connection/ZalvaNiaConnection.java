/*
 * Manages one GATT connection to a beacon: it authenticates by writing an app key, reads every
 * cached characteristic, writes configuration values and streams firmware in numbered blocks.
 * connect() schedules DelayedConnectTask. After services are discovered, handleServicesDiscovered
 * fills pendingReads and writes the key, readNextCharacteristic drains the queue, and
 * handleAuthenticated reports success. Each write method registers its callback in
 * characteristicCache before calling writeCharacteristic. Longer jobs (config, firmware,
 * device-info upload) run one at a time on a single-thread executor. The helper tasks and
 * callbacks built here receive this connection, and the package-visible fields below are the state
 * they share.
 */
package com.zalvania.sdk.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.ZalvaNiaConfig;
import com.zalvania.sdk.ZalvaNiaManager;
import com.zalvania.sdk.ZalvaNiaPower;
import com.zalvania.sdk.BRTThrowable;
import com.zalvania.sdk.Hardware;
import com.zalvania.sdk.Utils;
import com.zalvania.sdk.net.BRTHttpRequest;
import com.zalvania.sdk.utils.L;
import com.zalvania.sdk.utils.PowerConverter;
import com.zalvania.sdk.utils.TimeUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a connection to an Beacon that handles reads, writes and
 * notifications.
 */
public class ZalvaNiaConnection {
	/**
	 * Maps both the beacon service and the firmware service to the same characteristicCache, so a
	 * lookup under either UUID reaches one shared cache.
	 */
	private final Map<UUID, CharacteristicCache> serviceMap;
	final CharacteristicCache characteristicCache;
	final BluetoothDevice bluetoothDevice;
	final ConnectionCallback connectionCallback;

	final Context context;
	private BluetoothAdapter bluetoothAdapter;
	final Handler handler;
	final Runnable timeoutTask;

	BluetoothGattCallback gattCallback;
	BluetoothGatt gatt;

	ZalvaNia beacon;

	/**
	 * Read by isConnected(), which guards every public read, write and firmware step; while false,
	 * those calls fail with code -2 or return early.
	 */
	boolean connected;
	/**
	 * Cleared by connect(); readNextCharacteristic sets it once every queued characteristic has
	 * been taken.
	 */
	boolean didReadCharacteristics;
	boolean didServicesDiscovered;
	/**
	 * Characteristics still to read after authentication; refilled from the cache by
	 * handleServicesDiscovered and drained one at a time by readNextCharacteristic.
	 */
	LinkedList<BluetoothGattCharacteristic> pendingReads;
	/**
	 * Keeps notifyConnectionError to at most one report per connect() call; connect() clears it
	 * again.
	 */
	private boolean authErrorReported = false;

	/**
	 * Single thread, so ApplyConfigTask, FirmwareUpdateTask and DeviceInfoUploader run one at a
	 * time in submission order and never overlap.
	 */
	private ExecutorService executor;
	SharedPreferences addressPrefs;
	SharedPreferences locationPrefs;

	private Hardware hardware;

	String appKey = null;
	int protocolVersion = 4;
	/**
	 * Firmware payload bytes per block; blockBuffer is two index bytes plus this many data bytes.
	 */
	int blockSize = 16;
	int firmwareLength = 0;

	/**
	 * Block counters and the read position in firmwareData, advanced together by onBlockWritten.
	 */
	int blockTotal = 0;
	int blockIndex = 0;

	int byteOffset = 0;
	byte[] blockBuffer;

	/**
	 * Cleared by setBeaconCharacteristic before each configuration run is queued.
	 */
	int writeErrorCount = 0;
	String writeErrorMessages = "";

	// 硬件类型
	int hardwareType = 1;

	// 软硬件版本号
	int firmwareNum = 1;

	// 新固件数据
	byte[] firmwareData = null;

	/**
	 * Both cleared by onConfigApplied when a configuration run ends.
	 */
	LatchWriteCallback latchCallback = null;

	CountDownLatch writeLatch = null;

	long connectTime = 0L;

	/**
	 * Creates an BeaconConnection.
	 */
	public ZalvaNiaConnection(Context context, ZalvaNia zalvaNia,
			ConnectionCallback connectionCallback) {
		this.context = context;
		this.appKey = ZalvaNiaManager.getAppKey(context);
		this.beacon = zalvaNia;
		// With no beacon the device stays null, and connect() then reports error -3 instead of
		// connecting.
		BluetoothDevice bluetoothDevice = null;
		if (zalvaNia != null) {
			bluetoothAdapter = ((BluetoothManager) context
					.getSystemService(Context.BLUETOOTH_SERVICE))
					.getAdapter();
			// getRemoteDevice only accepts hardware addresses with uppercase hex letters, hence
			// the toUpperCase.
			bluetoothDevice = bluetoothAdapter.getRemoteDevice(zalvaNia
					.getMacAddress().toUpperCase());
		}
		this.bluetoothDevice = bluetoothDevice;
		this.pendingReads = new LinkedList<BluetoothGattCharacteristic>();
		this.handler = new Handler();
		this.connectionCallback = connectionCallback;
		this.gattCallback = new BeaconGattCallback(this);
		this.timeoutTask = new AuthTimeoutTask(this);
		this.characteristicCache = new CharacteristicCache();
		// Both service UUIDs are registered against the same cache, so characteristics from either
		// service can be found by UUID alone.
		serviceMap = new UuidServiceMap(this);
		serviceMap.put(GattUuids.beaconService, characteristicCache);
		serviceMap.put(GattUuids.firmwareService, characteristicCache);

		this.executor = Executors.newSingleThreadExecutor();
		this.addressPrefs = context.getSharedPreferences(
				"BRTBEACONMANAGER", Context.MODE_PRIVATE);
		this.locationPrefs = context.getSharedPreferences(
				"DEVINFO", Context.MODE_PRIVATE);
	}

	/**
	 * 连接到设备
	 */
	public void connect() {
		L.d("Trying to connect to GATT");
		// Resetting these lets a reconnect repeat discovery and the reads, and report one new
		// error.
		didReadCharacteristics = false;
		didServicesDiscovered = false;
		authErrorReported = false;
		if (bluetoothDevice == null) {
			notifyConnectionError(new BRTThrowable("the device is null", -3));
		} else
		{
			// The connect attempt is not made here; DelayedConnectTask runs 500 ms later on the
			// calling thread's looper, so this method returns right away.
			new Handler().postDelayed(new DelayedConnectTask(this), 500);
		}
	}

	/**
	 * 断开连接
	 */
	public void close() {
		if (gatt != null) {
			// gatt is set to null after closing, so later writes fail their gatt == null checks
			// with code -3 instead of using a closed object.
			try {
				gatt.disconnect();
				gatt.close();
				gatt = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Removing the pending auth timeout stops it from firing after the connection is gone.
		handler.removeCallbacks(timeoutTask);
	}
	
	/**
	 * 判断连接状态
	 * @return true 连接 false 断开
	 */
	public boolean isConnected(){
		return connected;
	}

	/**
	 * 设置appkey
	 * 
	 * @param appKey
	 */
	public void setAppKey(String appKey) {
		// Only a key whose trimmed length is exactly 32 is stored; any other input leaves the
		// previous key unchanged.
		if (appKey == null || "".equals(appKey)) {
			L.w("The appkey can not be null");
			return;
		} else if (appKey.trim().length() != 32) {
			L.w("The appkey length can not be less than 32");
			return;
		}
		this.appKey = appKey;
	}

	/**
	 * Asynchronously writes specified beacon configuration characteristics to
	 * the beacon. Callback result will be returned in
	 * {@link WriteCallback}.
	 */
	public void setBeaconCharacteristic(ZalvaNiaConfig config,
			final WriteCallback callback) {
		// Errors go to the callback before anything is queued: -2 when not connected, -3 when
		// config is null.
		if (!isConnected()) {
			L.w("Not connected to beacon");
			if (callback != null) {
				callback.onError(new BRTThrowable("Not connected to beacon",
						-2));
			}
			return;
		} else if (config == null) {
			L.w("ZalvaNiaConfig can not be null");
			if (callback != null) {
				callback.onError(new BRTThrowable("ZalvaNiaConfig can not be null",-3));
			}
			return;
		}
		// The error totals are reset on the calling thread before ApplyConfigTask is queued, so
		// each run starts from zero.
		writeErrorCount = 0;
		writeErrorMessages = "";
		executor.execute(new ApplyConfigTask(this, config, callback));
	}

	final void notifyConnectionError(BRTThrowable throwable) {
		// A second error in the same connect cycle is dropped, so the callback hears about only
		// the first failure.
		if (authErrorReported) {
			return;
		}
		authErrorReported = true;
		handler.removeCallbacks(timeoutTask);
		connectionCallback.onAuthenticationError(throwable);
	}

	/** Called once a configuration has been applied: no write is in flight any more. */
	final void onConfigApplied() {
		writeLatch = null;
		latchCallback = null;
	}

	/**
	 * Runs once readNextCharacteristic finds the read queue empty. It cancels the auth timeout,
	 * hands the listener a BeaconCharacteristics view of the cache, then queues the device-info
	 * upload behind any queued task.
	 */
	final void handleAuthenticated() {
		L.i("Authenticated to beacon");
		handler.removeCallbacks(timeoutTask);
		connectionCallback.onAuthenticated(new BeaconCharacteristics(
				characteristicCache));
		this.executor.execute(new DeviceInfoUploader(this));
	}

	/**
	 * 获取硬件信息
	 * 
	 * @return Hardware 硬件
	 */
	public Hardware checkHardware() {
		// hardwareNew starts as true. The object is returned unchanged when disconnected, offline,
		// when the server reply is empty, or when the server version is not newer.
		hardware = new Hardware();
		hardware.setHardwareNew(true);
		if (!isConnected()) {
			L.w("Not connected to beacon. Discarding checkHardware.");
			return hardware;
		}
		// 获取固件版本号
		byte[] fwbytes = characteristicCache
				.getValue(GattUuids.firmwareInfo);
		if (fwbytes != null && !"".equals(fwbytes)) {
			// Byte 0 gives the hardware type; bytes 1 and 2 form a big-endian version, e.g. 0x01,
			// 0x2C gives 0x012C = 300.
			hardwareType = fwbytes[0];
			firmwareNum = (fwbytes[1] << 8) & 0xFF00 | fwbytes[2] & 0xFF;
		} else {
			L.d("固件版本为null");
		}
		if (!TimeUtils.isNetworkAvailable(context)) {
			L.d("网络异常，无法获取远程最新固件信息");
			hardware.setHasNetWork(false);
			return hardware;
		}
		hardware.setHasNetWork(true);
		BRTHttpRequest post = new BRTHttpRequest(context);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("hardwareType", String
				.valueOf(hardwareType)));
		// For hardware types below 3 the stored version is halved before it is sent, e.g. 300
		// becomes 150. The comparison below uses the same rule.
		params.add(new BasicNameValuePair("firmwareNum", String
				.valueOf(hardwareType<3 ? firmwareNum/2 : firmwareNum)));
		String fwresult = post.requestPost("http://sdk.vendor.example:8183/rest/version/deviceVersion",
				params);
		if (fwresult == null || TextUtils.isEmpty(fwresult)) {
			return hardware;
		}
		JSONObject json = null;
		int firm_num = 1;// 最新固件版本号
		String fwbUrl = null;// B 程序下载文件地址
		String fwaUrl = null;// A 程序下载文件地址
		// Fields absent from the reply keep their defaults (version 1, null URLs); if parsing
		// fails, the values read before the failure are kept.
		try {
			json = new JSONObject(fwresult);
			if (!json.isNull("firmwareNum")) {
				firm_num = json.getInt("firmwareNum");
			}
			if (!json.isNull("firmwareBUrl")) {
				fwbUrl = json.getString("firmwareBUrl");
			}
			if (!json.isNull("firmwareAUrl")) {
				fwaUrl = json.getString("firmwareAUrl");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Only a strictly greater server version marks the hardware as not new and fills in the
		// type, new version and both download URLs.
		if(firm_num > (hardwareType<3 ? firmwareNum/2 : firmwareNum)){
			hardware.setHardwareNew(false);
			hardware.setHardwareType(hardwareType);
			hardware.setFirmwareNum(firm_num);
			hardware.setFirmwareAUrl(fwaUrl);
			hardware.setFirmwareBUrl(fwbUrl);
			return hardware;
		}
		return hardware;
	}

	/**
	 * 升级硬件
	 * 
	 * @param callback
	 */
	public void updateHardware(final UpdateProgressCallback callback) {
		if (!isConnected()) {
			L.w("Not connected to beacon. Discarding updateHardware.");
			if (callback != null) {
				callback.onError("连接已断开,请先连接.");
			}
			return;
		}
		// FirmwareUpdateTask runs on the executor, so it waits behind any configuration run
		// already queued.
		executor.execute(new FirmwareUpdateTask(this,callback));
	}

	/**
	 * Writes block to beacon.
	 * 
	 * @param data
	 *            the data to be sent
	 */
	final void writeBlock(byte[] data, UpdateProgressCallback callback) {
		// The loop callback is built first, so both guard failures reach the caller through the
		// same error path as a failed write.
		WriteCallback wcb = new FirmwareLoopCallback(this, callback);
		if (!isConnected()) {
			L.w("Not connected to beacon. Discarding writeBlock.");
			wcb.onError(new BRTThrowable("Not connected to beacon", -2));
			return;
		} else if (!characteristicCache
				.hasCharacteristic(GattUuids.firmwareStatus)) {
			L.w("the uuid  is null :" + GattUuids.firmwareStatus);
			wcb.onError(new BRTThrowable("The uuid "
					+ GattUuids.firmwareStatus + " is null", -3));
			return;
		}
		// The callback is registered against the firmware status characteristic before the write,
		// so the asynchronous write result can find it.
		BluetoothGattCharacteristic gattChar = characteristicCache
				.registerWriteCallback(GattUuids.firmwareStatus, wcb);
		gattChar.setValue(data);
		gatt.writeCharacteristic(gattChar);
	}

	/**
	 * 重置为默认值
	 */
	public void setDefault(WriteCallback callback) {
		// Fixed default values plus the current appKey. The call goes through
		// setBeaconCharacteristic, so it is queued on the executor and uses the same guards.
		ZalvaNiaConfig config = new ZalvaNiaConfig();
		config.setMajor(0);
		config.setMinor(0);
		config.setdevolMode(0);
		config.setMeasuredPower(-65);
		config.setTxPower(ZalvaNiaPower.ZalvaNiaPowerLevelDefault);
		config.setAdIntervalMillis(800);
		config.setBatteryIntervalMillis(3600);
		config.setTemperatureIntervalMillis(600);
		config.setLightIntervalMillis(0);
		config.setLed(1);
		config.setAutoSleepEnable(0);
		config.setUuid("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0");
		config.setName("SampleTag");
		config.setAppKey(appKey);
		setBeaconCharacteristic(config, callback);
	}

	/**
	 * 重置appKey
	 * 
	 * @param key
	 *            key
	 */
	public void resetKey(String key,final WriteCallback callback) {
		if (!isConnected()) {
			L.w("Not connected to beacon. Discarding changing key.");
			if (callback != null) {
				callback.onError(new BRTThrowable("Not connected to beacon", -2));
			}
			return;
		}
		// The 32-character minimum is checked on the raw string, before any suffix is added or
		// hyphens are removed.
		if (TextUtils.isEmpty(key) || key.length() < 32) {
			L.w("Invalid key value.");
			if (callback != null) {
				callback.onError(new BRTThrowable("AppKey", -4));
			}
			return;
		}
		try {
			// Hardware types below 3, or a failed type lookup, get "00" appended to the new key.
			// Authentication in handleServicesDiscovered appends "01" instead.
			if (beacon != null && beacon.getHardwareType() < 3) {
				key += "00";
			}
		} catch (Exception e) {
			e.printStackTrace();
			key += "00";
		}
		// Hyphens are stripped and the text lowercased before Utils.fromString turns it into the
		// bytes written.
		key = key.replaceAll("-", "");
		byte[] bytes = Utils.fromString(key.toLowerCase());
		// The callback is registered before the null checks, so it stays registered under
		// authKeyChar even when -3 is reported.
		BluetoothGattCharacteristic keyChar = characteristicCache
				.registerWriteCallback(GattUuids.authKeyChar, callback);
		if (keyChar == null || bytes == null || gatt == null) {
			if (callback != null) {
				callback.onError(new BRTThrowable("AppKey", -3));
			}
			return;
		}
		keyChar.setValue(bytes);
		gatt.writeCharacteristic(keyChar);
	}

	/**
	 * 主动获取当前温度
	 */
	public void getTemperature() {
		if (!isConnected()) {
			L.w("Not connected to beacon.");
			return;
		}
		// Only starts a read; nothing is returned here, and the value arrives later through the
		// GATT callback.
		if (characteristicCache != null && this.gatt != null) {
			BluetoothGattCharacteristic gattChar = characteristicCache
					.getCharacteristic(GattUuids.temperatureChar);
			if (null != gattChar) {
				this.gatt.readCharacteristic(gattChar);
			}
		}
	}

	/**
	 * 主动获取当前电池电量
	 */
	public void getBattery() {
		if (!isConnected()) {
			L.w("Not connected to beacon.");
			return;
		}
		if (characteristicCache != null && this.gatt != null) {
			BluetoothGattCharacteristic gattChar = characteristicCache
					.getCharacteristic(GattUuids.electricityChar);
			if (null != gattChar) {
				this.gatt.readCharacteristic(gattChar);
			}
		}
	}

	void writeMajor(int major, WriteCallback callback) {
		if (!isConnected()) {
			L.w("Not connected to beacon. Discarding changing major.");
			if (callback != null) {
				callback.onError(new BRTThrowable("Not connected to beacon", -2));
			}
			return;
		}
		// Major must fit 0 to 65535 and is encoded with Utils.inttobyte; the same range and
		// encoding apply to minor below.
		if (major < 0 || major > 65535) {
			L.w("Invalid major value.");
			if (callback != null) {
				callback.onError(new BRTThrowable("Major", -4));
			}
			return;
		}
		byte[] bytes = Utils.inttobyte(major);
		BluetoothGattCharacteristic gattChar = characteristicCache
				.registerWriteCallback(GattUuids.majorChar, callback);
		if (gattChar == null || bytes == null || gatt == null) {
			callback.onError(new BRTThrowable("Major ", -3));
			return;
		}
		gattChar.setValue(bytes);
		gatt.writeCharacteristic(gattChar);
	}

	void writeMinor(int minor, WriteCallback callback) {
		if (!isConnected()) {
			L.w("Not connected to beacon. Discarding changing minor.");
			if (callback != null) {
				callback.onError(new BRTThrowable("Not connected to beacon", -2));
			}
			return;
		}
		if (minor < 0 || minor > 65535) {
			L.w("Invalid minor value.");
			if (callback != null) {
				callback.onError(new BRTThrowable("Minor", -4));
			}
			return;
		}
		byte[] bytes = Utils.inttobyte(minor);
		BluetoothGattCharacteristic gattChar = characteristicCache
				.registerWriteCallback(GattUuids.minorChar, callback);
		if (gattChar == null || bytes == null || gatt == null) {
			callback.onError(new BRTThrowable("Minor ", -3));
			return;
		}
		gattChar.setValue(bytes);
		gatt.writeCharacteristic(gattChar);
	}

	void writeTxPower(ZalvaNiaPower power, WriteCallback callback) {
		if (!isConnected()) {
			L.w("Not connected to beacon. Discarding changing tx.");
			if (callback != null) {
				callback.onError(new BRTThrowable("Not connected to beacon", -2));
			}
			return;
		}
		// older hardware uses a different power encoding
		int value;
		// Hardware types below 3 use the legacy power conversion; the converted value is then cut
		// to one byte.
		if (beacon != null && beacon.getHardwareType() < 3) {
			value = PowerConverter.toLegacyTxPower(power);
		} else {
			value = PowerConverter.toTxPower(power);
		}
		byte[] bytes = new byte[1];
		bytes[0] = (byte) value;
		BluetoothGattCharacteristic gattChar = characteristicCache
				.registerWriteCallback(GattUuids.txPowerChar, callback);
		if (gattChar == null || gatt == null) {
			callback.onError(new BRTThrowable("发射功率 ", -3));
			return;
		}
		gattChar.setValue(bytes);
		gatt.writeCharacteristic(gattChar);
	}

	void writeLed(int led, WriteCallback callback) {
		if (!isConnected()) {
			L.w("Not connected to beacon. Discarding changing led.");
			if (callback != null) {
				callback.onError(new BRTThrowable("Not connected to beacon", -2));
			}
			return;
		}
		// The LED value must be exactly 0 or 1.
		if (led != 0 && led != 1) {
			if (callback != null) {
				callback.onError(new BRTThrowable("LED", -4));
			}
			return;
		}
		BluetoothGattCharacteristic gattChar = characteristicCache
				.registerWriteCallback(GattUuids.ledChar, callback);
		if (gattChar == null || gatt == null) {
			callback.onError(new BRTThrowable("LED", -3));
			return;
		}
		gattChar.setValue(Utils.inttobyte(led));
		gatt.writeCharacteristic(gattChar);
	}

	void writeMeasuredPower(int measuredPower, WriteCallback callback) {
		if (!isConnected()) {
			L.w("Not connected to beacon. Discarding changing MeasuredPowder.");
			if (callback != null) {
				callback.onError(new BRTThrowable("Not connected to beacon", -2));
			}
			return;
		}
		// Accepted range is -255 to 0. The value is stored as one two's-complement byte, e.g. the
		// default -65 is sent as 0xBF.
		if (measuredPower < -255 || measuredPower > 0) {
			if (callback != null) {
				callback.onError(new BRTThrowable("测量功率", -4));
			}
			return;
		}
		byte[] bytes = new byte[1];
		bytes[0] = (byte) measuredPower;
		BluetoothGattCharacteristic gattChar = characteristicCache
				.registerWriteCallback(GattUuids.measuredPowerChar, callback);
		if (gattChar == null || gatt == null) {
			callback.onError(new BRTThrowable("测量功率 ", -3));
			return;
		}
		gattChar.setValue(bytes);
		gatt.writeCharacteristic(gattChar);
	}

	void writeAdvertisingInterval(int interval, WriteCallback callback) {
		if (!isConnected()) {
			L.w("Not connected to beacon. Discarding changing AdvertisingIntervalMillis.");
			if (callback != null) {
				callback.onError(new BRTThrowable("Not connected to beacon", -2));
			}
			return;
		}
		// The advertising interval must be between 100 and 10000 inclusive.
		if (interval < 100 || interval > 10000) {
			L.w("Invalid advertisingintervalmillis value.");
			if (callback != null) {
				callback.onError(new BRTThrowable("发射频率", -4));
			}
			return;
		}
		byte[] bytes = Utils.inttobyte(interval);
		BluetoothGattCharacteristic gattChar = characteristicCache
				.registerWriteCallback(GattUuids.advIntervalChar, callback);
		if (gattChar == null || bytes == null || gatt == null) {
			callback.onError(new BRTThrowable("发射频率 ", -3));
			return;
		}
		gattChar.setValue(bytes);
		gatt.writeCharacteristic(gattChar);
	}

	void writeUuid(String uuid, WriteCallback callback) {
		if (!isConnected()) {
			L.w("Not connected to beacon. Discarding changing UUID.");
			if (callback != null) {
				callback.onError(new BRTThrowable("Not connected to beacon", -2));
			}
			return;
		}
		// The 32-character minimum is checked before hyphens are removed.
		if (TextUtils.isEmpty(uuid) || uuid.length() < 32) {
			L.w("Invalid Uuid value.");
			if (callback != null) {
				callback.onError(new BRTThrowable("Uuid", -4));
			}
			return;
		}
		byte[] bytes = null;
		// A conversion exception is swallowed and leaves bytes null, which the check below reports
		// as error -3.
		try {
			bytes = Utils.fromString(uuid.replaceAll("-", "").toLowerCase());
		} catch (Exception e) {
		}
		BluetoothGattCharacteristic gattChar = characteristicCache
				.registerWriteCallback(GattUuids.uuidChar, callback);
		if (gattChar == null || bytes == null || gatt == null) {
			callback.onError(new BRTThrowable("Uuid", -3));
			return;
		}
		gattChar.setValue(bytes);
		gatt.writeCharacteristic(gattChar);
	}

	void writeName(String name, WriteCallback callback) {
		if (!isConnected()) {
			L.w("Not connected to beacon. Discarding changing name .");
			if (callback != null) {
				callback.onError(new BRTThrowable("Not connected to beacon", -2));
			}
			return;
		}
		// The limit counts encoded bytes, not characters, so multi-byte characters use up the 16
		// bytes faster.
		if (TextUtils.isEmpty(name) || name.getBytes().length > 16) {
			L.w("Invalid name value.");
			if (callback != null) {
				callback.onError(new BRTThrowable("名称", -4));
			}
			return;
		}
		// pad the name with NUL characters up to 16 bytes
		StringBuilder builder = new StringBuilder(16);
		builder.append(name);
		// Pads with NUL characters to exactly 16 bytes, e.g. "SampleTag" is 9 bytes and gets 7
		// NULs.
		int padding = 16 - builder.toString().getBytes().length;
		for (int i = 0; i < padding; i++) {
			builder.append("\0");
		}
		BluetoothGattCharacteristic gattChar = characteristicCache
				.registerWriteCallback(GattUuids.nameChar, callback);
		if (gattChar == null || gatt == null) {
			callback.onError(new BRTThrowable("名称", -3));
			return;
		}
		gattChar.setValue(builder.toString());
		gatt.writeCharacteristic(gattChar);
	}

	void writeDevolMode(int mode, WriteCallback callback) {
		if (!isConnected()) {
			L.w("Not connected to beacon. Discarding changing devopub.");
			if (callback != null) {
				callback.onError(new BRTThrowable("Not connected to beacon", -2));
			}
			return;
		}
		L.i("writeDevolMode========" + mode);
		// Only 0 and 1 are accepted; the mode is written as a single byte.
		if (mode != 0 && mode != 1) {
			L.w("Invalid key value.");
			if (callback != null) {
				callback.onError(new BRTThrowable("发布模式", -4));
			}
			return;
		}
		byte[] bytes = new byte[1];
		bytes[0] = (byte) mode;
		BluetoothGattCharacteristic gattChar = characteristicCache
				.registerWriteCallback(GattUuids.devolModeChar, callback);
		if (gattChar == null || gatt == null) {
			callback.onError(new BRTThrowable("发布模式", -3));
			return;
		}
		gattChar.setValue(bytes);
		gatt.writeCharacteristic(gattChar);
	}

	void writeLightInterval(int interval, WriteCallback callback) {
		if (!isConnected()) {
			L.w("Not connected to beacon. Discarding changing LightInterval.");
			if (callback != null) {
				callback.onError(new BRTThrowable("Not connected to beacon", -2));
			}
			return;
		}
		// The light, battery and temperature interval writes and the auto-sleep write first check
		// that the characteristic exists, since not every device has them. The intervals are
		// encoded with Utils.inttobyte4 and have no range check.
		if (!characteristicCache.hasCharacteristic(GattUuids.lightIntervalChar)) {
			L.w("the uuid  is null :" + GattUuids.lightIntervalChar);
			if (callback != null) {
				callback.onError(new BRTThrowable("光感", -3));
			}
			return;
		}
		BluetoothGattCharacteristic gattChar = characteristicCache
				.registerWriteCallback(GattUuids.lightIntervalChar, callback);
		if (gattChar == null || gatt == null) {
			callback.onError(new BRTThrowable("光感", -3));
			return;
		}
		gattChar.setValue(Utils.inttobyte4(interval));
		gatt.writeCharacteristic(gattChar);
	}

	void writeBatteryInterval(int interval, WriteCallback callback) {
		if (!isConnected()) {
			L.w("Not connected to beacon. Discarding changing BatteryInterval.");
			if (callback != null) {
				callback.onError(new BRTThrowable("Not connected to beacon", -2));
			}
			return;
		}
		if (!characteristicCache.hasCharacteristic(GattUuids.batteryIntervalChar)) {
			L.w("the uuid  is null :" + GattUuids.batteryIntervalChar);
			if (callback != null) {
				callback.onError(new BRTThrowable("电量更新频率", -3));
			}
			return;
		}
		BluetoothGattCharacteristic gattChar = characteristicCache
				.registerWriteCallback(GattUuids.batteryIntervalChar, callback);
		if (gattChar == null || gatt == null) {
			callback.onError(new BRTThrowable("电量更新频率", -3));
			return;
		}
		gattChar.setValue(Utils.inttobyte4(interval));
		gatt.writeCharacteristic(gattChar);
	}

	void writeTemperatureInterval(int interval, WriteCallback callback) {
		if (!isConnected()) {
			L.w("Not connected to beacon. Discarding changing TemperatureInterval.");
			if (callback != null) {
				callback.onError(new BRTThrowable("Not connected to beacon", -2));
			}
			return;
		}
		if (!characteristicCache.hasCharacteristic(GattUuids.temperatureIntervalChar)) {
			L.w("the uuid  is null :" + GattUuids.temperatureIntervalChar);
			if (callback != null) {
				callback.onError(new BRTThrowable("温度更新频率", -3));
			}
			return;
		}
		BluetoothGattCharacteristic gattChar = characteristicCache
				.registerWriteCallback(GattUuids.temperatureIntervalChar, callback);
		if (gattChar == null || gatt == null) {
			callback.onError(new BRTThrowable("温度更新频率", -3));
			return;
		}
		gattChar.setValue(Utils.inttobyte4(interval));
		gatt.writeCharacteristic(gattChar);
	}

	void writeAutoSleep(boolean enable, WriteCallback callback) {
		if (!isConnected()) {
			L.w("Not connected to beacon. Discarding changing AutoSleepEnable.");
			if (callback != null) {
				callback.onError(new BRTThrowable("Not connected to beacon", -2));
			}
			return;
		}
		if (!characteristicCache.hasCharacteristic(GattUuids.autoSleepChar)) {
			L.w("the uuid  is null :" + GattUuids.autoSleepChar);
			if (callback != null) {
				callback.onError(new BRTThrowable("自动休眠", -3));
			}
			return;
		}
		BluetoothGattCharacteristic gattChar = characteristicCache
				.registerWriteCallback(GattUuids.autoSleepChar, callback);
		if (gattChar == null || gatt == null) {
			callback.onError(new BRTThrowable("自动休眠", -3));
			return;
		}
		byte[] bytes = new byte[1];
		// Auto sleep is a single byte: 1 when enabled, 0 when disabled.
		bytes[0] = (byte) (enable ? 1 : 0);
		gattChar.setValue(bytes);
		gatt.writeCharacteristic(gattChar);
	}

	void handleDisconnected() {
		// The auth timeout is cancelled before the listener is told, so the timeout cannot report
		// after the disconnect.
		handler.removeCallbacks(timeoutTask);
		connectionCallback.onDisconnected();
	}

	/**
	 * Collects the characteristics to read and writes the app key to
	 * authenticate.
	 */
	void handleServicesDiscovered() {
		// The cache must be filled from gatt before the queue is built, because every cached
		// characteristic is queued for reading.
		characteristicCache.cacheServices(gatt);
		pendingReads.clear();
		pendingReads.addAll(characteristicCache.getCharacteristics());
		// This error goes straight to connectionCallback, so neither notifyConnectionError's
		// once-only guard nor the timeout cancel applies.
		if (appKey == null) {
			L.w("您的应用没有申请正式的开发者key，无法使用此功能，请到http://www.vendor.example进行申请或变更");
			connectionCallback.onAuthenticationError(new BRTThrowable("AppKey is null", 19));
			return;
		}
		String key = appKey;
		L.i("key=============");
		try {
			// Hardware types below 3, or a failed type lookup, authenticate with the key plus the
			// suffix "01".
			if (beacon != null && beacon.getHardwareType() < 3) {
				key = appKey + "01";
			}
		} catch (Exception e) {
			key = appKey + "01";
			e.printStackTrace();
		}
		if (key == null || key.length() < 32) {
			L.w("Invalid key value.");
			connectionCallback.onAuthenticationError(new BRTThrowable("write AppKey Error", 19));
			return;
		}
		// When disconnected this returns with no error reported, unlike the key checks above.
		if (!isConnected()) {
			L.w("Not connected to beacon. Discarding changing key.");
			return;
		}
		L.i("key=============");
		byte[] bytes = Utils.fromString(key.replaceAll("-", "").toLowerCase());
		// No caller callback is registered for the auth write, so no WriteCallback is told its
		// result.
		BluetoothGattCharacteristic keyChar = characteristicCache
				.registerWriteCallback(GattUuids.authKeyChar, null);
		if (keyChar == null || bytes == null || gatt == null) {
			connectionCallback.onAuthenticationError(new BRTThrowable("AppKey", -3));
			return;
		}
		keyChar.setValue(bytes);
		gatt.writeCharacteristic(keyChar);
	}

	/**
	 * Reads the next pending characteristic; reports authentication once all
	 * have been read.
	 */
	void readNextCharacteristic(BluetoothGatt bluetoothGatt) {
		boolean started;
		// Each call starts at most one read. Characteristics whose read fails to start are
		// skipped, so one rejected read does not stall the queue.
		do {
			if (pendingReads.isEmpty()) {
				// An empty queue means every characteristic has been taken, so authentication is
				// reported here.
				didReadCharacteristics = true;
				handleAuthenticated();
				return;
			}
			BluetoothGattCharacteristic gattChar = pendingReads.poll();
			// poll() gives null only for a null element in the list, since the list was just found
			// non-empty; the method then stops without reporting.
			if (gattChar == null) {
				return;
			}
			started = bluetoothGatt.readCharacteristic(gattChar);
			L.i("readCharacteristics:" + gattChar.getUuid() + ":" + started);
		} while (!started);
	}

	/**
	 * Writes the firmware header (version, length, uid) that starts an update.
	 */
	void writeNotify(byte[] firmware, int type, int version,
			UpdateProgressCallback callback) {
		byte[] versionBytes = new byte[2];
		byte[] lengthBytes = new byte[2];
		byte[] uidBytes = new byte[4];
		byte[] header;
		// Types 3 and up build an 8-byte header. The version comes big-endian from the argument,
		// the length is firmware.length cut to 16 bits (e.g. 20480 gives 0x50, 0x00), and the uid
		// is image bytes 8 to 11.
		if (type >= 3) {
			versionBytes[0] = (byte) (version >> 8);
			versionBytes[1] = (byte) version;
			L.d(String.format("hardware_version:%02x%02x", versionBytes[0], versionBytes[1]));
			lengthBytes[0] = (byte) (firmware.length >> 8);
			lengthBytes[1] = (byte) firmware.length;
			L.d(String.format("hardware_length:%02x%02x", lengthBytes[0], lengthBytes[1]));
			uidBytes[0] = firmware[8];
			uidBytes[1] = firmware[9];
			uidBytes[2] = firmware[10];
			uidBytes[3] = firmware[11];
			L.d(String.format("hardware_uid:%02x%02x%02x%02x", uidBytes[0], uidBytes[1],
					uidBytes[2], uidBytes[3]));
			header = new byte[8];
			header[0] = versionBytes[0];
			header[1] = versionBytes[1];
			header[2] = lengthBytes[0];
			header[3] = lengthBytes[1];
			header[4] = uidBytes[0];
			header[5] = uidBytes[1];
			header[6] = uidBytes[2];
			header[7] = uidBytes[3];
		} else {
			// Older types copy version and length from image bytes 4 to 7 and the uid from bytes 8
			// to 11, then add four fixed trailing bytes, giving 12 bytes. Both branches need an
			// image of at least 12 bytes.
			versionBytes[0] = firmware[4];
			versionBytes[1] = firmware[5];
			L.d(String.format("hardware_version:%02x%02x", versionBytes[0], versionBytes[1]));
			lengthBytes[0] = firmware[6];
			lengthBytes[1] = firmware[7];
			L.d(String.format("hardware_length:%02x%02x", lengthBytes[0], lengthBytes[1]));
			uidBytes[0] = firmware[8];
			uidBytes[1] = firmware[9];
			uidBytes[2] = firmware[10];
			uidBytes[3] = firmware[11];
			L.d(String.format("hardware_uid:%02x%02x%02x%02x", uidBytes[0], uidBytes[1],
					uidBytes[2], uidBytes[3]));
			header = new byte[12];
			header[0] = versionBytes[0];
			header[1] = versionBytes[1];
			header[2] = lengthBytes[0];
			header[3] = lengthBytes[1];
			header[4] = uidBytes[0];
			header[5] = uidBytes[1];
			header[6] = uidBytes[2];
			header[7] = uidBytes[3];
			header[8] = 12;
			header[9] = 0;
			header[10] = 15;
			header[11] = 0;
		}
		// The callback is built before the guards so connection and lookup failures reach the
		// caller through it; it also receives the two length bytes.
		WriteCallback wcb = new FirmwareWriteCallback(this, type, firmware, lengthBytes, callback);
		if (!isConnected()) {
			L.w("Not connected to beacon. Discarding writeNotify.");
			wcb.onError(new BRTThrowable("Not connected to beacon", -2));
			return;
		} else if (!characteristicCache
				.hasCharacteristic(GattUuids.firmwareNotify)) {
			L.w("the uuid  is null :" + GattUuids.firmwareNotify);
			wcb.onError(new BRTThrowable("The uuid "
					+ GattUuids.firmwareNotify + "  is null", -3));
			return;
		}
		BluetoothGattCharacteristic gattChar = characteristicCache
				.registerWriteCallback(GattUuids.firmwareNotify, wcb);
		gattChar.setValue(header);
		gatt.writeCharacteristic(gattChar);
	}

	/**
	 * Advances to the next firmware block and writes it, or finishes the
	 * update after the last block.
	 */
	void onBlockWritten(UpdateProgressCallback callback) {
		// blockIndex now names the block about to be sent, and byteOffset moves past the block
		// just written.
		blockIndex++;
		if (hardwareType >= 3) {
			// the last block is shifted so that it ends at the end of the data
			if (blockIndex == blockTotal - 1) {
				if (firmwareLength % blockSize != 0) {
					byteOffset += firmwareLength % blockSize;
				} else {
					byteOffset += blockSize;
				}
			} else {
				byteOffset += blockSize;
			}
		} else {
			// Older types always step by a full block, so firmwareData must hold blockTotal ×
			// blockSize bytes for the last copy.
			byteOffset += blockSize;
		}
		callback.progress(blockIndex, blockTotal);
		// After the last block the thread waits 3 s before onSuccess; no further write is issued.
		if (blockIndex >= blockTotal) {
			try {
				Thread.sleep(3000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			L.i("onSuccess=============" + byteOffset);
			callback.onSuccess();
			return;
		}
		// Each block is a 2-byte big-endian block index followed by blockSize data bytes.
		blockBuffer = new byte[2 + blockSize];
		blockBuffer[0] = (byte) (blockIndex >> 8);
		blockBuffer[1] = (byte) blockIndex;
		// Both branches copy the same way and differ only in the pause on this thread before the
		// write: 1000 ms before the last block, otherwise 150 ms for types 3 and up and 60 ms for
		// older ones.
		if (blockIndex == blockTotal - 1) {
			System.arraycopy(firmwareData, byteOffset, blockBuffer, 2, blockSize);
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			System.arraycopy(firmwareData, byteOffset, blockBuffer, 2, blockSize);
			try {
				if (hardwareType >= 3) {
					Thread.sleep(150L);
				} else {
					Thread.sleep(60L);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		L.i("onPorgress=============" + blockIndex);
		// writeBlock registers a new FirmwareLoopCallback for this block and starts the write.
		writeBlock(blockBuffer, callback);
	}
}
