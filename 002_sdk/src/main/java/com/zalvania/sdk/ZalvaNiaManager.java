/*
 * Runs beacon scanning through one shared instance: startService binds BleService and registers a
 * receiver that parses each device-found broadcast, filters it by the optional region and the
 * ZalvaNia-only flag, stamps its arrival time and stores it by MAC address. While ranging, a
 * background thread wakes every second, drops entries unseen for longer than expirationMillis,
 * reports each as gone and reports the rest, sorted, as an update. A second scanner's new and gone
 * callbacks are turned into inside and outside events for each registered monitor. It also starts
 * BLE advertising of a UUID, major and minor on API 21 and later, and saves an app key while
 * posting it to a remote check. startService must come before stopService, which unregisters what
 * startService registered.
 */
package com.zalvania.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.zalvania.sdk.callback.ZalvaNiaAdvertiseListener;
import com.zalvania.sdk.callback.ZalvaNiaManagerListener;
import com.zalvania.sdk.callback.ZalvaNiaMonitorListener;
import com.zalvania.sdk.net.BRTHttpRequest;
import com.zalvania.sdk.net.UploadBeacon;
import com.zalvania.sdk.utils.L;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主要用于BRTBeacon相关监听和获取扫描内容的服务类
 * 
 */
public class ZalvaNiaManager {

    public static final String tag = "ZalvaNiaManager";

    //设备不支持BLE
    public static final int BLE_NOT_SUPPORTED = -1;
    //没有蓝牙适配器
    public static final int BLE_NO_BT_ADAPTER = -2;
    //蓝牙状态不正常
    public static final int BLE_STATUS_ABNORMAL = 1;
    //BRTBeacon消失时长（毫秒）
    public static long expirationMillis = 8 * 1000L;
    //BRTBeacon过期清除时间间隔
    private static long processIntervalMillis = 1 * 1000L;
    //事件监听
    public ZalvaNiaManagerListener listener;

    //功耗控制-低功耗模式
    public static final int POWER_MODE_LOW_POWER = 0;
    //功耗控制--平衡模式
    public static final int POWER_MODE_BALANCED = 1;
    //功耗控制--低延迟模式
    public static final int POWER_MODE_LOW_LATENCY = 2;

    //数据存储的键
    public static final String NAME_SHAREDPREFERENCES = "BRTBEACONMANAGER";
    /**
     * Together with NAME_SHAREDPREFERENCES this locates the key that registerApp saves and
     * getAppKey reads back.
     */
    public static final String KEY_APPKEY = "APPKEY";

    /**
     * Kept for the singleton's whole life and used for receivers, binding and preferences, so it
     * is the context given by the first getInstance call.
     */
    private Context context;
    /**
     * When true, the device-found handler drops parsed beacons that are not ZalvaNia ones.
     */
    private boolean enableBBeacon = false;
    /**
     * Static, so it belongs to the class; only the no-adapter and not-supported broadcasts change
     * it and nothing here resets it.
     */
    public static int bleStatus = BLE_STATUS_ABNORMAL;

    /**
     * The same connection object is used to bind and unbind, which unbindService requires.
     */
    private final ServiceConnection serviceConnection;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected.
     */
    private BleService bleService;

    private static ZalvaNiaManager instance;
    /**
     * Loop condition of the processing thread and guard in processBeacons; written by setScanning
     * on the caller's thread and read on the processing thread.
     */
    private boolean ranging;
    /**
     * Taken from the bound service, so it stays null until the connection completes and
     * isBluetoothEnabled returns false before then.
     */
    private IBle ble;
    /**
     * Read by the device-found handler on every scan result; null lets every parsed beacon
     * through.
     */
    private BRTRegion region;
    private boolean scanning = false;
    //当前扫描到的ibeacon信息
    private final ConcurrentHashMap<String, ZalvaNia> beacons;

    /**
     * 获取BRTBeaconManager单例
     *
     * @param context
     * @return
     */
    public static synchronized ZalvaNiaManager getInstance(Context context) {
        // The class lock held by this synchronized method keeps two threads from each creating an
        // instance; later contexts are ignored.
        if (null == instance) {
            instance = new ZalvaNiaManager(context);
        }
        return instance;
    }

    private ZalvaNiaManager(Context context) {
        this.context = context;
        serviceConnection = new BeaconServiceConnection();
        beacons = new ConcurrentHashMap<String, ZalvaNia>();
        // new Handler() binds to the calling thread's Looper, so the first getInstance call must
        // come from a thread that has one, such as the main thread.
        handler = new Handler();
        uploadBeacon = new UploadBeacon(context);

        stateReceiver = createStateReceiver();
        // Registered at construction and unregistered only in stopService.
        this.context.registerReceiver(stateReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // monitorScanner already exists here because field initializers run before the constructor
        // body; mode 1 is the value setEnableBBeacon passes when enabled.
        monitorScanner.setScanMode(1);
        // This assignment survives because the null initializer on the field runs before the
        // constructor body.
        rangingScanner = new BeaconScanner(context);

    }

    private BroadcastReceiver stateReceiver;

    private BroadcastReceiver createStateReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
    }

    /**
     * Receives the binder from bindService asynchronously; until then bleService and ble stay
     * null.
     */
    private class BeaconServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            Log.d(tag, "onServiceConnected");
            try {
                // A binder of another type throws here; the catch leaves bleService as it was.
                BleService.BleBinder binder = (BleService.BleBinder) rawBinder;
                bleService = binder.getService();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bleService != null) {
                ble = bleService.getBle();
            }
            // Only a present but disabled adapter is reported; when ble is null nothing is sent.
            if (ble != null && !ble.adapterEnabled()) {
                if (listener != null) {
                    listener.onError(new BRTThrowable("蓝牙未打开，请检查设备蓝牙是否开启", BLE_NOT_SUPPORTED));
                }
                L.e("蓝牙未开启");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            Log.e(tag, "onServiceDisconnected");
            // ble keeps the reference taken earlier.
            bleService = null;
        }
    }

    /**
     * Registered by startService with BleService's filter, so its onReceive runs on the main
     * thread.
     */
    private final BroadcastReceiver bleEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            switch (action) {
            case "com.brtbeaconsdk.sdk.ble.device_found":

                Bundle bundle = intent.getExtras();

                BluetoothDevice device = bundle.getParcelable("DEVICE");
                int rssi = bundle.getInt("RSSI");
                byte[] scanRecord = bundle.getByteArray("SCAN_RECORD");

                // A null result means the record was not parsed as a beacon and the broadcast is
                // ignored.
                ZalvaNia scanedBeacon = Utils.beaconFromLeScan(device, rssi, scanRecord);
                if (scanedBeacon != null) {

                    // The region filter runs first. With no region set, every parsed beacon passes
                    // on to the ZalvaNia-only filter.
                    if (region != null) {
                        boolean isFilter = Utils.isBeaconInRegion(scanedBeacon, region);
                        if (!isFilter) {
                            return;
                        }
                    }
                    //当前不是搜索所有的ibeacon设备，且不是bbeacon设备
                    if (enableBBeacon && !scanedBeacon.isBrightBeacon()) {
                        return;
                    }

                    long currentMillis = System.currentTimeMillis();
                    // processBeacons measures each beacon's age from this arrival time.
                    scanedBeacon.setMillsTime(currentMillis);
                    // Keys are MAC addresses, so onNewBeacon fires once per device until
                    // processBeacons removes it; a device that expires and reappears fires again.
                    if (!beacons.containsKey(scanedBeacon.getMacAddress())) {
                        //发现时回调一次
                        if (listener != null) {
                            listener.onNewBeacon(scanedBeacon);
                        }
                    }
                    // Replaces any earlier entry, so the map holds the latest RSSI and arrival
                    // time.
                    beacons.put(scanedBeacon.getMacAddress(), scanedBeacon);
                }

                return;

            case "com.brtbeaconsdk.sdk.ble.no_bt_adapter":
                // The listener is told, but scanning state is not changed.
                bleStatus = BLE_NO_BT_ADAPTER;
                Log.e(tag, "No bluetooth adapter");
                if (listener != null) {
                    listener.onError(new BRTThrowable("蓝牙未打开", BLE_NO_BT_ADAPTER));
                }
                break;
            case "com.brtbeaconsdk.sdk.ble.not_supported":
                bleStatus = BLE_NOT_SUPPORTED;
                Log.e(tag, "Ble not support");
                if (listener != null) {
                    listener.onError(new BRTThrowable("该设备不支持BLE", BLE_NOT_SUPPORTED));
                }
                break;
            default:
                ;
            }
        }
    };

    /**
     * Started by setScanning; one pass of processBeacons per processIntervalMillis until ranging
     * turns false.
     */
    private Runnable processBeaconTask = new Runnable() {

        @Override
        public void run() {
            Log.d(tag, "processBeacon thread start");
            try {
                while (ranging) {
                    // Sleeps before each pass, so the first update arrives one interval after
                    // startRanging, and a stop takes effect after the current sleep.
                    Thread.sleep(processIntervalMillis);
                    processBeacons();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.d(tag, "processBeacon thread exception");
            }
            Log.d(tag, "processBeacon thread stop");
        }
    };

    /**
     * 处理区域内的ibeacon,会更新区域内的BRTBeacon过期更新
     */
    protected void processBeacons() {

        // The loop may have slept through a stopRanging, so this check prevents a last update
        // after stopping.
        if (!ranging) {
            return;
        }
        Set<Map.Entry<String, ZalvaNia>> entries = beacons.entrySet();
        ArrayList<ZalvaNia> beaconsUpdate = new ArrayList<ZalvaNia>();
        Iterator<Map.Entry<String, ZalvaNia>> iterator = entries.iterator();
        // One timestamp for the whole pass, so every entry is aged against the same moment.
        Long currentMillis = System.currentTimeMillis();
        while (iterator.hasNext()) {
            Map.Entry<String, ZalvaNia> entry = iterator.next();
            ZalvaNia beacon = entry.getValue();
            Long beaconMillis = beacon.getMillsTime();
            // The test is strict: with the 8000 ms default, a beacon last seen at 10000 is kept at
            // 18000 and removed at 18001.
            if (currentMillis - beaconMillis > expirationMillis) {
                // ConcurrentHashMap iterators allow removal while the receiver keeps putting
                // entries, without ConcurrentModificationException.
                iterator.remove();
                //beacon过期
                if (listener != null) {
                    listener.onGoneBeacon(beacon);
                }

                continue;
            }
            beaconsUpdate.add(beacon);
        }
        // Only the surviving beacons are sorted and sent; expired ones were already reported
        // through onGoneBeacon.
        Collections.sort(beaconsUpdate, Utils.BEACON_COMPARATOR);
        if (listener != null) {
            // Sent on every pass, including an empty list, on the processing thread rather than
            // the main thread.
            listener.onUpdateBeacon(beaconsUpdate);
        }
    }

    private void setScanning(boolean start) {
        if (start) {

            // Remembering the old value means repeated startRanging calls start only one
            // processing thread while still restarting the scanner.
            boolean wasRanging = ranging;
            ranging = true;
            if (!wasRanging) {
                new Thread(processBeaconTask).start();
            }
            rangingScanner.start();
        } else {
            // Clearing the flag lets the processing thread leave its loop after its current sleep.
            ranging = false;
            rangingScanner.stop();
        }
    }

    /**
     * 是否支持BLE
     *
     * @return
     */
    public boolean hasBluetoothle() {
        // Checks only that the device declares the BLE feature, not whether the adapter is on.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

    }

    /**
     * 蓝牙是否已经打开 , 该设备必须支持ble
     */
    public boolean isBluetoothEnabled() {
        // Depends on the service connection; before it completes this returns false.
        IBle ble = getIBle();
        if (ble == null) {
            return false;
        }
        if (ble.adapterEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * Both branches return the field, so the result is null until the service connects.
     */
    public IBle getIBle() {
        if (ble != null) {
            return ble;
        }

        return ble;
    }

    /**
     * 这个方法开始连接到BLE服务 . 这操作是异步的.
     *
     */
    public void startService() {
        // Registering before binding means broadcasts sent as soon as the service starts are
        // already received.
        context.registerReceiver(bleEventReceiver, BleService.getIntentFilter());
        Intent intent = new Intent(context, BleService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the connection arrives later
        // in onServiceConnected.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 结束后台服务并停止定位
     *
     */
    public void stopService() {

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this requires a prior startService.
        context.unregisterReceiver(bleEventReceiver);
        // A second stopService would find stateReceiver already unregistered; the exception is
        // swallowed.
        try {
            context.unregisterReceiver(stateReceiver);
        } catch (Exception e) {

        }

        //停止定位扫描
        stopRanging();
        // Ranging is stopped before unbinding so the scanner and processing thread wind down
        // first.
        context.unbindService(serviceConnection);

        Intent intent = new Intent(this.context, BleService.class);
        // Stopping the service after unbinding ends it even if it was also started.
        context.stopService(intent);

    }

    /**
     * 设置区域，在使用scan方式之前，先设置限定扫描区域，最后用region比较过滤扫描结果
     *
     * @param region
     */
    public void setRegion(BRTRegion region) {
        // Applies to the next scan result received; setting null removes the filter.
        this.region = region;
    }

    /**
     * 设置scan获取设备信息更新间隔
     *
     * @param updateMillis
     */

    public void setRangingTime(long updateMillis) {
        rangingScanner.setUpdateMillis(updateMillis);
    }

    /**
     * scan获取设备信息更新间隔
     *
     */
    public long getRangingTime() {
        return rangingScanner.getUpdateMillis();
    }

    /**
     * 设置BRTBeacon过期时间
     *
     * @param expirationMillis
     */
    public void setExpirationTime(long expirationMillis) {
        // Only the scanner's value is written here; the static expirationMillis field is separate.
        rangingScanner.setExpirationMillis(expirationMillis);
    }

    /**
     * BRTBeacon过期时间
     *
     */
    public long getExpirationTime() {
        return rangingScanner.getExpirationMillis();
    }

    /**
     * 仅搜索BRTBeacon
     *
     * @param enable
     */
    public void setEnableBBeacon(boolean enable) {
        this.enableBBeacon = enable;
        // Keeps the scanner mode and the receiver-side ZalvaNia-only filter in step. Mode 1 means
        // ZalvaNia only.
        rangingScanner.setScanMode(enable ? 1 : 0);
    }

    /**
     * 功耗设置
     *
     * @param powerMode POWER_MODE_LOW_POWER/POWER_MODE_BALANCED/POWER_MODE_LOW_LATENCY
     */
    public void setPowerMode(int powerMode) {
        // The value is passed on as given; the POWER_MODE constants are the intended inputs.
        rangingScanner.setPowerMode(powerMode);
    }

    /**
     * 获取功耗设置
     *
     * @return
     */
    public int getPowerMode() {
        return rangingScanner.getPowerMode();
    }

    /**
     * 定位:开始定位设备
     *
     */
    public void startRanging() {
        setScanning(true);
    }

    boolean stopped = false;

    /**
     * 停止 scan数据.
     */
    public void stopRanging() {
        stopped = true;
        setScanning(false);
    }

    /**
     * Assigned in the constructor; see the note there on initializer order.
     */
    private BeaconScanner rangingScanner = null;

    /**
     * 设置侦听定位以及设备位置信息，   需要获取listener信息时，必须设置该接口
     *
     * @param listener
     */
    public void setZalvaNiaManagerListener(ZalvaNiaManagerListener listener) {
        this.listener = listener;
        // The same listener receives the scanner's callbacks and this class's new, gone, update
        // and error callbacks.
        rangingScanner.setListener(listener);
    }

    private BluetoothLeAdvertiser advertiser;
    /**
     * Kept so stopAdvertising can stop the advertisement that used this callback.
     */
    private AdvertiseCallback advertiseCallback;

    /**
     * 使用低功耗蓝牙做ibeacon广播
     *
     * @param data
     * @param listener
     */
    public void startAdvertising(BRTAdvertiseData data,
            final ZalvaNiaAdvertiseListener listener) {
        // Stopping first leaves at most one advertisement started from this class.
        stopAdvertising();
        // BluetoothLeAdvertiser exists only from API 21; older devices get failure code 2000 at
        // once.
        if (Build.VERSION.SDK_INT >= 21) {
            BluetoothAdapter ble = BluetoothAdapter.getDefaultAdapter();
            if (ble == null) {
                if (listener != null) {
                    listener.onStartFailure(new BRTThrowable(
                            BRTThrowable.getCodeMsg(2000),
                            2000));
                }
                return;
            }
            // This returns null when Bluetooth is off or the hardware cannot advertise, which is
            // reported as code 2000.
            advertiser = ble.getBluetoothLeAdvertiser();
            if (advertiser == null) {
                if (listener != null) {
                    listener.onStartFailure(new BRTThrowable(
                            BRTThrowable.getCodeMsg(2000),
                            2000));
                }
                return;
            }
            AdvertiseSettings advSetting = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER).setConnectable(true)
                    .build();

            // The 23 bytes hold the 2-byte prefix, 16 UUID bytes, major, minor and the power byte,
            // so major and minor together may take at most four bytes before put overflows.
            ByteBuffer adManu = ByteBuffer.allocate(23);
            // Dashes are removed before conversion, so a 36-character UUID string becomes 32 hex
            // digits.
            byte[] uuidM = Utils.string2HexStr(data.uuid.replaceAll("-", "").toLowerCase());
            byte[] major = Utils.inttobyte(data.major);
            byte[] minor = Utils.inttobyte(data.minor);
            byte[] mPower = new byte[] {(byte) 191};// 16进制bf=10进制的-65
            byte[] flagibeacon = new byte[] {2, 21};
            adManu.put(flagibeacon);
            // Any other length is replaced by 16 zero bytes, so the later fields keep their
            // offsets.
            if (uuidM.length == 16) {
                adManu.put(uuidM);
            } else {
                byte[] uuidMNone = new byte[16];
                adManu.put(uuidMNone);
            }
            adManu.put(major);
            adManu.put(minor);
            adManu.put(mPower);

            // adManu.array() returns the whole backing array, including any unwritten bytes.
            AdvertiseData advData = new AdvertiseData.Builder()
                    .addManufacturerData(76, adManu.array())
                    .build();

            advertiseCallback = new AdvertiseCallback() {

                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    if (listener != null) {
                        listener.onStartSuccess();
                    }
                }

                @Override
                public void onStartFailure(int errorCode) {
                    if (listener != null) {
                        if (errorCode == 0) {
                            //error code为零时，表示成功
                            listener.onStartSuccess();
                            return;
                        }
                        // Offsetting by 2000 keeps platform codes apart from the local failure
                        // code 2000; for example platform code 1 becomes 2001.
                        errorCode = 2000 + errorCode;
                        BRTThrowable throwable = new BRTThrowable(BRTThrowable.getCodeMsg(errorCode),
                                errorCode);
                        listener.onStartFailure(throwable);
                    }
                }
            };
            advertiser.startAdvertising(advSetting, advData, advertiseCallback);
        } else {
            if (listener != null) {
                listener.onStartFailure(new BRTThrowable(
                        BRTThrowable.getCodeMsg(2000),
                        2000));
            }
        }
    }

    /**
     * 停止低功耗蓝牙广播
     */
    public void stopAdvertising() {
        if (Build.VERSION.SDK_INT >= 21) {
            // advertiser is null until a start reached the API; both fields keep their values
            // after stopping.
            if (advertiser != null) {
                advertiser.stopAdvertising(advertiseCallback);
            }
        }
    }

    private Handler handler;
    private ZalvaNiaMonitorListener monitorListener;
    private BeaconScanner monitorScanner = new BeaconScanner();
    /**
     * Checked in order by the monitoring callbacks; one beacon can raise an event for each
     * matching monitor.
     */
    private List<BRTMonitor> monitors = new ArrayList<BRTMonitor>();

    /**
     * Supplies the device id and device info sent with the app key check.
     */
    private UploadBeacon uploadBeacon;

    /**
     * 设置监听区域,使用该方法需要先启动{@link #startMonitoring}
     * 
     * @param listener
     */
    public void setBeaconMonitorListener(ZalvaNiaMonitorListener listener) {
        // Without a listener the monitoring callbacks still run but raise nothing.
        this.monitorListener = listener;
    }

    /**
     * 获取listener 情况
     *
     * @return
     */
    public ZalvaNiaMonitorListener getBeaconMonitorListener() {

        return this.monitorListener;
    }

    /**
     * 添加需要监听的区域,过滤区域外的结果
     *
     * @param monitor
     */
    public boolean addMonitor(BRTMonitor monitor) {
        if (monitor == null) {
            return false;
        }
        // BRTMonitor does not override equals, so this removes the same instance only, moving it
        // to the end instead of adding it twice.
        monitors.remove(monitor);
        monitors.add(monitor);
        return true;
    }

    /**
     * 移除已设置的指定供区域监听的区域对象
     *
     * @param monitor
     */
    public void removeMonitor(BRTMonitor monitor) {
        monitors.remove(monitor);
    }

    /**
     * 移除已设置的指定位置的区域对象
     *
     * @param location
     */
    public void removeMonitor(int location) {

        // An index out of range is swallowed and the list is left unchanged.
        try {
            monitors.remove(location);
        } catch (Exception e) {
        }
    }

    /**
     * 获取Monitor数量
     *
     */
    public int getMonitorCount() {
        return monitors.size();
    }

    /**
     * 清除所有的monitor
     *
     */
    public void removeAllMonitor() {
        monitors.clear();
    }

    /**
     * 启动区域监听
     *
     */
    public void startMonitoring() {
        // The listener is set before start so the scanner's first callbacks reach the monitor
        // logic.
        monitorScanner.setListener(monitoringListener);
        monitorScanner.start();
    }

    /**
     * 停止区域检测,需要在onDestroy调用该方法
     *
     */
    public void stopMonitoring() {
        monitorScanner.stop();
    }

    /**
     * Turns the monitoring scanner's appearances and disappearances into region events; updates
     * and errors are ignored.
     */
    private ZalvaNiaManagerListener monitoringListener = new ZalvaNiaManagerListener() {

        @Override
        public void onUpdateBeacon(ArrayList<ZalvaNia> mbeacons) {
        }

        @Override
        public void onGoneBeacon(ZalvaNia mbeacon) {

            for (BRTMonitor monitor : monitors) {
                // Monitors that do not want outside events are skipped even when the beacon
                // matches.
                if (!monitor.isNotifyOutside()) {
                    continue;
                }
                if (monitor.isBeaconInRegion(mbeacon)) {
                    if (monitorListener != null) {
                        monitorListener.onRegion(mbeacon, monitor.getRegion(),
                                BRTMonitor.STATE_OUTSIDE);
                    }
                }
            }
        }

        @Override
        public void onNewBeacon(ZalvaNia mbeacon) {
            for (BRTMonitor monitor : monitors) {
                // Monitors that do not want inside events are skipped even when the beacon
                // matches.
                if (!monitor.isNotifyInside()) {
                    continue;
                }
                if (monitor.isBeaconInRegion(mbeacon)) {
                    if (monitorListener != null) {
                        monitorListener.onRegion(mbeacon, monitor.getRegion(), BRTMonitor.STATE_INSIDE);
                    }
                }
            }
        }

        @Override
        public void onError(BRTThrowable throwable) {

        }
    };

    /**
     * 注册公司APPKey
     *
     * @param appkey 注册时候获取到的APPKey
     */
    public void registerApp(String appkey) {
        // The check runs on a background thread, so the key is saved at once whatever the check
        // returns.
        checkAppKey(appkey);
        saveAppKey(appkey);
    }

    /**
     * 获取公司注册APPKey
     *
     */
    public String getAppKey() {
        // Returns null when no key has been saved.
        SharedPreferences preferences = context.getSharedPreferences(NAME_SHAREDPREFERENCES,
                context.MODE_PRIVATE);
        return preferences.getString(KEY_APPKEY, null);
    }

    private void saveAppKey(String appkey) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences(NAME_SHAREDPREFERENCES, context.MODE_PRIVATE).edit();
        editor.putString(KEY_APPKEY, appkey);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    private void checkAppKey(final String appKey) {
        // Each call creates its own single-thread executor for this one request.
        ExecutorService fixedThreadPool = Executors.newSingleThreadExecutor();
        fixedThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                BRTHttpRequest httpRequest = new BRTHttpRequest(
                        context.getApplicationContext());
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("key", appKey));
                params.add(new BasicNameValuePair("udid", uploadBeacon.getDeviceID()));
                params.add(new BasicNameValuePair("remark", uploadBeacon.getDeviceInfo()));
                String api = "https://sdk.vendor.example/rest/analyse/checkKey";
                // Sends the key with the device id and device info as POST parameters; a null
                // result is handled below.
                String result = httpRequest.requestHttpPost(api, params);
                try {
                    if (null != result) {
                        JSONObject jsonObj = new JSONObject(result);
                        // A response without a code keeps 0 and is handled as a non-200 response.
                        int code = 0;
                        if (!jsonObj.isNull("code")) {
                            code = jsonObj.getInt("code");
                        }
                        L.i("checkKey:Code " + code);

                        // Message 1 is used for both success and request failure, message 2
                        // carries the server's title for any other code.
                        if (HttpStatus.SC_OK == code) {
                            handler.sendMessage(
                                    handler.obtainMessage(1, "checkKey:Code " + HttpStatus.SC_OK));
                        } else {
                            // A response without a title throws JSONException here, which is
                            // caught below and sends nothing.
                            handler.sendMessage(
                                    handler.obtainMessage(2, jsonObj.getString("title")));
                        }
                    } else {

                        handler.sendMessage(
                                handler.obtainMessage(1, "checkKey:The request failed"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
