/*
 * Scans for BLE beacons through a bound BleService and reports them to one listener as new,
 * updated or gone. Sightings arrive as broadcasts, are filtered by region and by the B-series
 * flag, and are kept by MAC address in a concurrent map. A background thread wakes every
 * SCAN_TIME, drops entries older than EXPIRATION_MILLIS and reports the rest sorted. startService
 * must come first, since the IBle handle is set only once the service connects. A Bluetooth state
 * receiver stops scanning when the adapter turns off and restarts it when it turns on, unless
 * stopRanging ran; registerApp stores and remotely checks the app key.
 */
package com.zalvania.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.zalvania.sdk.callback.ZalvaNiaManagerListener;
import com.zalvania.sdk.net.BRTHttpRequest;
import com.zalvania.sdk.net.UploadBeacon;
import com.zalvania.sdk.utils.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 1. call startService() to connect the service <br>
 * 2. the manager listens for Bluetooth state broadcasts and calls startRanging() once Bluetooth is turned on<br>
 * 3. call setRangingTime(long) to set the scan cycle, the default scan cycle is 1s <br>
 * 4. beacons not seen for 8 sec are reported as gone. <br>
 * 5. when you exit the app, call stopRanging to stop the scanning, then call stopService to destroy the service.<br>
 */
@SuppressWarnings("deprecation")
public class ZalvaNiaManager {

    public static final int BLE_NO_BT_ADAPTER = -2;
    public static final String tag = "ZalvaNiaManager";
    public static final int BLE_NOT_SUPPORTED = -1;
    public static final int BLE_STATUS_ABNORMAL = 1;
    public static final long EXPIRATION_MILLIS = 8000;//ZalvaNia 信号消失判断时间间隔
    /**
     * Static, so setRangingTime takes effect at the process thread's next sleep without restarting
     * the thread.
     */
    private static long SCAN_TIME = 1000;
    private boolean enableBBeacon = false;
    /**
     * Starts at BLE_STATUS_ABNORMAL (1), and startRanging scans only while it still equals that
     * value. The not_supported and no_bt_adapter broadcasts overwrite it with -1 or -2, after
     * which startRanging reports error -4 instead of scanning.
     */
    public static int BLE_SUPPORTED_STATUS = 1;
    public static final String NAME_SHAREDPREFERENCES = "BRTBEACONMANAGER";
    public static final String KEY_APPKEY = "APPKEY";
    private static ZalvaNiaManager beaconManager;
    private Context mContext;
    private final ServiceConnection mServiceConnection;
    private BleService mService;
    private IBle mBle;
    private boolean mScanning;
    /**
     * Written by mBleReceiver on the main thread and read and pruned by the process thread, hence
     * the concurrent map. Keyed by beacon MAC, so each device has one entry holding its latest
     * sighting.
     */
    private final ConcurrentHashMap<String, ZalvaNia> beaconsFoundInScanCycle;
    public ZalvaNiaManagerListener mBeaconManagerListener;
    private Thread mProcessThread;
    private Handler mHandler;
    private UploadBeacon uploadBeacon;
    private BroadcastReceiver bluetoothBroadcastReceiver;
    private BRTRegion brtRegion;

    /**
     * ZalvaNiaManager 单例
     */
    public synchronized static ZalvaNiaManager getInstance(Context context) {
        if (null == beaconManager) {
            beaconManager = new ZalvaNiaManager(context);
        }
        return beaconManager;
    }

    private ZalvaNiaManager(Context context) {
        mContext = context;
        mServiceConnection = new BRTServiceConnection();
        beaconsFoundInScanCycle = new ConcurrentHashMap<>();
        // The no-argument Handler binds to the calling thread's Looper, so getInstance must first
        // run on a thread that has one, normally the main thread; Bluetooth state changes are
        // posted back to it.
        mHandler = new Handler();
        uploadBeacon = new UploadBeacon(context);
        bluetoothBroadcastReceiver = createBluetoothBroadcastReceiver();
    }

    //监听系统蓝牙打开关闭事件
    private BroadcastReceiver createBluetoothBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only STATE_OFF and STATE_ON act here; the transitional states and the -1 default
                // fall through with no effect.
                int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (bluetoothState == BluetoothAdapter.STATE_OFF) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            L.i("Bluetooth is OFF: stopping scanning");
                            scanLeDevice(false);
                            beaconsFoundInScanCycle.clear();
                            mScanning = false;
                        }
                    });
                } else if (bluetoothState == BluetoothAdapter.STATE_ON) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isStop) {
                                L.i("Bluetooth is ON: start scanning");
                                startRanging();
                            }
                        }
                    });
                }
            }
        };
    }


    private class BRTServiceConnection implements ServiceConnection {

        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            Log.d(tag, "onServiceConnected");
            try {
                // A binder of another type throws ClassCastException, which is caught; mService
                // then keeps its previous value and mBle may stay null.
                BleService.LocalBinder binder = (BleService.LocalBinder) rawBinder;
                mService = binder.getService();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mService != null) {
                mBle = mService.getBle();
            }

            // An adapter that is off is reported with code BLE_NOT_SUPPORTED (-1), the same code
            // the not_supported broadcast uses.
            if (mBle != null && !mBle.adapterEnabled()) {
                if (mBeaconManagerListener != null) {
                    mBeaconManagerListener.onError(new BRTThrowable("蓝牙未打开，请检查设备蓝牙是否开启", BLE_NOT_SUPPORTED));
                }
                L.e("蓝牙未开启");
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            Log.e(tag, "onServiceDisconnected");
            // mBle is not cleared here, so getIBle keeps returning the old handle after a
            // disconnect.
            mService = null;
        }
    }

    private Runnable mProcessRunnable = new Runnable() {

        @Override
        public void run() {
            Log.d(tag, "processBeacon thread start");

            try {
                // The sleep comes before processing, so the first report arrives one SCAN_TIME
                // after scanning starts, which is 1000 ms by default.
                while (mScanning && Thread.currentThread() == mProcessThread) {
                    Thread.sleep(SCAN_TIME);
                    processBeacon();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.d(tag, "processBeacon thread exception");
            }
            Log.d(tag, "processBeacon thread stop");
        }
    };

    /**
     * start process thread
     */
    private void startProcessThread() {
        // Clearing the thread does not interrupt it. Any earlier thread ends after its current
        // sleep, once it sees mScanning false or that it is no longer mProcessThread.
        clearProcessThread();
        mScanning = true;
        mProcessThread = new Thread(mProcessRunnable);
        mProcessThread.start();
    }

    /**
     * clear proccess thread
     */
    private void clearProcessThread() {
        mProcessThread = null;
        mScanning = false;
    }

    /**
     * 处理BRTbeacon
     */
    protected void processBeacon() {
        if (!mScanning) {
            return;
        }
        Set<Entry<String, ZalvaNia>> beacons = beaconsFoundInScanCycle.entrySet();
        ArrayList<ZalvaNia> beaconsUpdate = new ArrayList<>();
        Iterator<Entry<String, ZalvaNia>> iterator = beacons.iterator();
        Long now = System.currentTimeMillis();
        while (iterator.hasNext()) {
            Entry<String, ZalvaNia> entry = iterator.next();
            ZalvaNia beacon = entry.getValue();
            Long time = beacon.getMillsTime();
            // The test is strictly greater than: with EXPIRATION_MILLIS at 8000, a beacon last
            // seen at t=10000 is still kept at now=18000, and it is removed and reported gone at
            // now=18001.
            if (now - time > EXPIRATION_MILLIS) {
                // Removing through the entry-set iterator is allowed on a ConcurrentHashMap and
                // does not throw even if the receiver adds entries meanwhile.
                iterator.remove();
                if (mBeaconManagerListener != null) {
                    mBeaconManagerListener.onGoneBeacon(beacon);
                }
            } else {
                beaconsUpdate.add(beacon);
            }
        }
        // Only unexpired beacons are sorted. onUpdateBeacon is called every cycle, with an empty
        // list when nothing is in range, and it runs on the process thread rather than the main
        // thread.
        Collections.sort(beaconsUpdate, Utils.BEACON_RSSI_COMPARATOR);
        if (mBeaconManagerListener != null) {
            mBeaconManagerListener.onUpdateBeacon(beaconsUpdate);
        }
    }

    /**
     * startLeScan
     *
     * @param enable true to start scanning, false to stop
     */
    private void scanLeDevice(final boolean enable) {
        // Without the service handle nothing starts or stops, and the listener gets error -3
        // instead.
        if (null == getIBle()) {
            Log.e(tag, "scanLeDevice:ZalvaNiaService服务未开启，请先调用startService方法");
            if (mBeaconManagerListener != null) {
                mBeaconManagerListener.onError(new BRTThrowable("ZalvaNiaService服务未开启，请先调用startService方法", -3));
            }
            return;
        }
        if (enable) {
            mScanning = true;
            if (mBle != null) {
                // The process thread starts before startScan, so it is already looping when the
                // first sightings arrive.
                startProcessThread();
                mBle.startScan();
            }
        } else {
            mScanning = false;
            if (mBle != null) {
                clearProcessThread();
                mBle.stopScan();
                // Clearing the map after stopScan means that, after a restart, every beacon is
                // reported as new again and none of the old ones as gone.
                this.beaconsFoundInScanCycle.clear();
            }
        }
    }

    /**
     * get the BLE interface of the service
     */
    public IBle getIBle() {
        return mBle;
    }

    public boolean hasBluetoothle() {
        // This is a static feature check through the package manager, so it works before
        // startService, unlike isBluetoothEnabled, which returns false until the service has
        // connected.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBluetoothEnabled() {
        if (getIBle() == null) {
            return false;
        } else {
            return mBle.adapterEnabled();
        }
    }

    /**
     * connection service
     */
    public void startService() {
        mContext.registerReceiver(mBleReceiver, BleService.getIntentFilter());
        mContext.registerReceiver(bluetoothBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));//注册动态广播
        Intent bindIntent = new Intent(mContext, BleService.class);
        // Binding is asynchronous; getIBle stays null until onServiceConnected runs.
        mContext.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

    }

    /**
     * Both receivers are unregistered and the service unbound. Android throws if one is not
     * registered, so startService must have run first; it registers both again.
     */
    public void stopService() {
        mContext.unregisterReceiver(mBleReceiver);
        mContext.unregisterReceiver(bluetoothBroadcastReceiver);
        // stopRanging needs the service handle. If the service never connected, it reports error
        // -3, and the unbind still follows.
        stopRanging();
        mContext.unbindService(mServiceConnection);
        Intent bindIntent = new Intent(mContext, BleService.class);
        mContext.stopService(bindIntent);
    }

    public void setRegion(BRTRegion region) {
        this.brtRegion = region;
    }

    /**
     * 设置扫描周期
     *
     * @param time 毫秒
     */
    public void setRangingTime(long time) {
        // The value goes straight to Thread.sleep in the process thread, so it must not be
        // negative.
        SCAN_TIME = time;
    }

    /**
     * 设置是否是B系列
     *
     * @param enableBBeacon true 是B系列 false 所有
     */
    public void setEnableBBeacon(boolean enableBBeacon) {
        this.enableBBeacon = enableBBeacon;
    }

    /**
     * search ZalvaNia device
     */
    public void startRanging() {
        // If the service has not connected yet, one retry runs after 500 ms on the handler. If the
        // handle is still null then, error -3 is reported and no further retry is made.
        if (null == getIBle()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (null == getIBle()) {
                        Log.e(tag, "startRanging:ZalvaNiaService服务未开启，请先调用startService方法");
                        if (mBeaconManagerListener != null) {
                            mBeaconManagerListener.onError(new BRTThrowable("ZalvaNiaService服务未开启，请先调用startService方法", -3));
                        }
                        return;
                    }
                    if (BLE_SUPPORTED_STATUS != BLE_STATUS_ABNORMAL) {
                        Log.e(tag, "扫描失败，Error：BLE_SUPPORTED_STATUS=" + BLE_SUPPORTED_STATUS);
                        if (mBeaconManagerListener != null) {
                            mBeaconManagerListener.onError(new BRTThrowable("扫描异常", -4));
                        }
                        return;
                    }
                    scanLeDevice(true);
                }
            }, 500);
        } else {
            if (BLE_SUPPORTED_STATUS != BLE_STATUS_ABNORMAL) {
                Log.e(tag, "扫描失败，Error：BLE_SUPPORTED_STATUS=" + BLE_SUPPORTED_STATUS);
                if (mBeaconManagerListener != null) {
                    mBeaconManagerListener.onError(new BRTThrowable("扫描异常", -4));
                }
                return;
            }
            scanLeDevice(true);
        }
    }

    /**
     * Package-private flag set only by stopRanging. This class never clears it, so after
     * stopRanging a Bluetooth ON broadcast no longer restarts ranging.
     */
    boolean isStop = false;

    /**
     * stop search
     */
    public void stopRanging() {
        if (null == getIBle()) {
            Log.e(tag, "ZalvaNiaService服务未开启，请先调用startService方法");
            if (mBeaconManagerListener != null) {
                mBeaconManagerListener.onError(new BRTThrowable("ZalvaNiaService服务未开启，请先调用startService方法", -3));
            }
            return;
        }
        // isStop is set only after the handle check, so a stopRanging call that fails with -3 does
        // not block later automatic restarts.
        isStop = true;
        this.scanLeDevice(false);
    }

    /**
     * Set ZalvaNiaManager listener
     */
    public void setZalvaNiaManagerListener(ZalvaNiaManagerListener listener) {
        this.mBeaconManagerListener = listener;
    }

    private final BroadcastReceiver mBleReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.brtbeaconsdk.sdk.ble.device_found":
                    Bundle mybundle = intent.getExtras();
                    BluetoothDevice device = mybundle.getParcelable("DEVICE");
                    int rssi = mybundle.getInt("RSSI");
                    byte[] scanRecord = mybundle.getByteArray("SCAN_RECORD");

                    ZalvaNia beacon = Utils.beaconFromLeScan(device, rssi, scanRecord);

                    if (beacon == null) {
                        return;
                    }

                    // Filters run in order: parse result, then region (only when setRegion gave
                    // one), then the B-series flag. A dropped sighting does not refresh the
                    // beacon's timestamp, so a beacon seen only outside the filters expires after
                    // 8 s.
                    if (brtRegion != null && !Utils.isBeaconInRegion(beacon, brtRegion)) {
                        return;
                    }

                    if (enableBBeacon && !beacon.isBrightBeacon()) {
                        return;
                    }

                    long now = System.currentTimeMillis();

                    beacon.setMillsTime(now);
                    // onNewBeacon fires before the put, and only for a MAC not already in the map.
                    // Later sightings replace the stored object with the fresh one carrying the
                    // new timestamp.
                    if (!beaconsFoundInScanCycle.containsKey(beacon.getMacAddress())) {
                        if (mBeaconManagerListener != null) {
                            mBeaconManagerListener.onNewBeacon(beacon);
                        }
                    }

                    beaconsFoundInScanCycle.put(beacon.getMacAddress(), beacon);
                    break;
                case "com.brtbeaconsdk.sdk.ble.not_supported":
                    BLE_SUPPORTED_STATUS = BLE_NOT_SUPPORTED;
                    Log.e(tag, "Ble not support");
                    if (mBeaconManagerListener != null) {
                        mBeaconManagerListener.onError(new BRTThrowable("该设备不支持BLE", BLE_NOT_SUPPORTED));
                    }
                    break;
                case "com.brtbeaconsdk.sdk.ble.no_bt_adapter":
                    BLE_SUPPORTED_STATUS = BLE_NO_BT_ADAPTER;
                    Log.e(tag, "No bluetooth adapter");
                    if (mBeaconManagerListener != null) {
                        mBeaconManagerListener.onError(new BRTThrowable("蓝牙未打开", BLE_NO_BT_ADAPTER));
                    }
                    break;
            }
        }
    };

    /**
     * register your APPKEY
     *
     * @param appKey Developer APPKEY
     */
    public void registerApp(final String appKey) {
        // checkKey runs in the background, and setAppKey stores the key at once without waiting
        // for the check's result.
        checkKey(appKey);
        setAppKey(appKey);
    }

    public String getAppKey() {
        SharedPreferences sp = mContext.getSharedPreferences(NAME_SHAREDPREFERENCES, Context.MODE_PRIVATE);
        return sp.getString(KEY_APPKEY, null);
    }

    private void setAppKey(String appKey) {//向SharedPreferences存储文件中写入
        SharedPreferences.Editor editor = mContext.getSharedPreferences(NAME_SHAREDPREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_APPKEY, appKey);
        // commit writes synchronously on the calling thread, and its boolean result is discarded.
        editor.commit();
    }

    private void checkKey(final String appKey) {
        // A new single-thread executor is created on each call, and the request runs there, off
        // the caller's thread.
        Executors.newSingleThreadExecutor().execute(new Runnable() {

            @Override
            public void run() {
                BRTHttpRequest req = new BRTHttpRequest(mContext.getApplicationContext());
                List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
                paramsList.add(new BasicNameValuePair("key", appKey));
                paramsList.add(new BasicNameValuePair("udid", uploadBeacon.getDeviceID()));
                paramsList.add(new BasicNameValuePair("remark", uploadBeacon.getDeviceInfo()));/*手机各种信息 */
                String response = req.requestHttpPost("https://sdk.vendor.example/rest/analyse/checkKey", paramsList);
                try {
                    if (null != response) {
                        JSONObject jsonObject = new JSONObject(response);
                        // A missing or null code counts as 0, which takes the non-200 branch.
                        int code = 0;
                        if (!jsonObject.isNull("code")) {
                            code = jsonObject.getInt("code");
                        }
                        L.i("checkKey:Code " + code);
                        // Results go to mHandler as messages: what 1 for success or for a null
                        // response, and what 2 with the server's title otherwise. A missing title
                        // makes getString throw JSONException, which is caught and only printed.
                        if (200 == code) {

                            mHandler.sendMessage(mHandler.obtainMessage(1, "checkKey:Code 200"));
                        } else {
                            mHandler.sendMessage(mHandler.obtainMessage(2, jsonObject.getString("title")));
                        }
                    } else {
                        mHandler.sendMessage(mHandler.obtainMessage(1, "checkKey:The request failed"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }

}
