/*
 * Manages one GATT session with a beacon. authenticate opens the connection and arms a 15-second
 * TimeoutTask. onServicesDiscovered caches the beacon's characteristics in a
 * GattCharacteristicStore, queues them for reading and writes the app key with suffix "01".
 * readNextCharacteristic reads that queue one item per call; when the queue is empty it cancels
 * the timeout and hands a BeaconCharacteristics snapshot to the ConnectionCallback. Each write
 * method checks isConnected, validates its value, registers its WriteCallback with the store under
 * the characteristic UUID and starts a GATT write, and the store later routes the result back by
 * UUID.
 */
package com.zalvania.sdk.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.ZalvaNiaPower;
import com.zalvania.sdk.Utils;
import com.zalvania.sdk.utils.L;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * 该类提供与beacon设备建立的GATT连接。
 */
public class BeaconConnection {
    /**
     * Meta-data name under which readAppKey looks up the key in the application manifest.
     */
    private static final String MANIFEST_APP_KEY_PROPERTY = "ZALVANIA_APPKEY";

	private final BluetoothDevice device;
    
    /**
     * Created with no argument, so it is bound to the Looper of the thread that runs the
     * constructor, and the timeout and delayed key read run on that thread; building this object
     * on a thread without a Looper throws.
     */
    final Handler handler;
    final Runnable timeoutRunnable;

    private final Context context;
    final ConnectionCallback callback;

    private final BluetoothGattCallback gattCallback;
    final GattCharacteristicStore characteristicStore;
    final Map<UUID, CharacteristicListener> characteristicListeners;

    /**
     * Cleared by authenticate and set only by markAuthenticated; isConnected and therefore every
     * write depend on it, and TimeoutTask skips its teardown once it is true.
     */
    boolean authenticated;

    /**
     * Characteristics still to be read, refilled by onServicesDiscovered and drained one at a time
     * by readNextCharacteristic.
     */
    LinkedList<BluetoothGattCharacteristic> pendingReads;
    /**
     * Null until authenticate runs and set back to null by TimeoutTask; readNextCharacteristic
     * reports success only while it is non-null.
     */
    BluetoothGatt gatt;

    /**
     * Null when the manifest has no key, in which case onServicesDiscovered reports an
     * authentication error instead of writing a key.
     */
    String appKey = null;

    public BeaconConnection(Context context, ZalvaNia beacon, ConnectionCallback callback) {
        super();

        this.context = context;
        this.appKey = readAppKey(context);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The device is looked up by the beacon's MAC address; no connection is made until
        // authenticate.
        this.device = adapter.getRemoteDevice(beacon.getMacAddress());
        this.pendingReads = new LinkedList<>();
        this.handler = new Handler();
        this.callback = callback;
        this.gattCallback = new BeaconGattCallback(this);
        this.timeoutRunnable = new TimeoutTask(this);
        this.characteristicStore = new GattCharacteristicStore();
        this.characteristicListeners = new CharacteristicListenerMap(this);
        // The store is registered under the service UUID, and the map is typed to hold UUID keys
        // and CharacteristicListener values.
        this.characteristicListeners.put(BeaconUuids.SERVICE_UUID, characteristicStore);
    }

    /**
     * 尝试验证beacon
     */
    public void authenticate() {
        L.d("Trying to connect to GATT");
        authenticated = false;

        // autoConnect is false, so Android makes a direct connection attempt instead of waiting in
        // the background for the device to appear.
        gatt = device.connectGatt(context, false, gattCallback);

        // If authentication is not done within 15 seconds, TimeoutTask tears the session down and
        // reports onAuthenticationError; readNextCharacteristic and close cancel it.
        handler.postDelayed(timeoutRunnable, TimeUnit.SECONDS.toMillis(15));
    }

    /**
     * 断开并关闭 GATT 连接。
     */
    public void close() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }

        // Cancels a pending timeout so it cannot fire and report an error after the caller has
        // closed the connection.
        handler.removeCallbacks(timeoutRunnable);
    }

    /**
     * 校验连接。
     *
     * @return 如果此beacon处于连接状态且已通过验证，返回true，否则返回false。
     */
    public boolean isConnected() {
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        int connectionState = bm.getConnectionState(device, BluetoothProfile.GATT);

        // Both conditions are needed: a live link that has not been marked authenticated counts as
        // not connected, which makes every write method fail with onError.
        return connectionState == BluetoothProfile.STATE_CONNECTED && authenticated;
    }
    
    /**
     * 在后台线程中把 beacon 写回默认配置
     */
    public void setDefault() {
    	// Runs on a new thread because ConfigWriteTask sleeps between its writes.
    	new Thread(new ConfigWriteTask(this)).start();
    }

    /**
     * 从应用 manifest 的 meta-data 中读取 appKey
     *
     * @param context the application context
     * @return the app key value
     */
    private static String readAppKey(Context context) {
        // Returns null when the package lookup fails, when the app has no meta-data bundle, or
        // when the key entry is missing.
        String key = null;
        Bundle b = null;

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            if (ai != null) {
                b = ai.metaData;
            }

            if (b != null) {
                key = b.getString(MANIFEST_APP_KEY_PROPERTY, null);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return key;
    }

    /**
     * 写入 key 特征值
     * @param value appKey 加上两位后缀
     * @param callback 返回操作回调
     */
    final void writeKey(String value, WriteCallback callback) {
        // This writer and the two below also check that the target characteristic exists; a
        // refused write calls onError synchronously, before returning.
        if (!isConnected() || !characteristicStore.hasCharacteristic(BeaconUuids.KEY_CHARACTERISTIC_UUID)) {
            L.w("Not connected to beacon. Discarding changing key.");
            callback.onError();
            return;
        }

        // The length is counted on the raw string, dashes included; dashes are removed only
        // afterwards.
        if (value == null || value.length() < 32) {
            L.w("Invalid key value.");
            callback.onError();
            return;
        }

        String hexV = value.replaceAll("-", "").toLowerCase();
        byte[] key = Utils.fromString(hexV);
        // Registers the callback under this UUID before writing, so onWriteResult can route the
        // status back; a second write to the same UUID before the result arrives replaces the
        // earlier callback.
        BluetoothGattCharacteristic characteristic = characteristicStore.getCharacteristicForWrite(BeaconUuids.KEY_CHARACTERISTIC_UUID, callback);
        characteristic.setValue(key);

        // Only starts the write; success or failure arrives later through the store's
        // onWriteResult.
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * 配置 beacon 的 UUID
     * @param value beacon 的新的uuid
     * @param callback 返回操作回调
     */
    public void writeUUID(String value, WriteCallback callback) {
        if (!isConnected() || !characteristicStore.hasCharacteristic(BeaconUuids.KEY_UUID)) {
            L.w("Not connected to beacon. Discarding changing UUID.");
            callback.onError();
            return;
        }

        if (value == null || value.length() < 32) {
            L.w("Invalid keyUuid value.");
            callback.onError();
            return;
        }

        String hexV = value.replaceAll("-", "").toLowerCase();
        byte[] uuid = Utils.fromString(hexV);
        // Targets KEY_UUID, the characteristic read back as BeaconCharacteristics.getUUID, not the
        // key characteristic that writeKey uses.
        BluetoothGattCharacteristic characteristic = characteristicStore.getCharacteristicForWrite(BeaconUuids.KEY_UUID, callback);
        characteristic.setValue(uuid);

        gatt.writeCharacteristic(characteristic);
    }

    /**
     * 设置beacon的名字
     * @param value beacon的新的名字 名字不超过16的byte
     * @param callback 返沪操作回调
     */
    public void writeName(String value, WriteCallback callback) {
        if (!isConnected() || !characteristicStore.hasCharacteristic(BeaconUuids.NAME_UUID)) {
            L.w("Not connected to beacon. Discarding changing name .");
            callback.onError();
            return;
        }

        // Counts bytes in the default charset, as the padding below does.
        if (value == null || value.getBytes().length > 16) {
            L.w("Invalid name value.");
            callback.onError();
            return;
        }

        StringBuilder builder = new StringBuilder(16);
        builder.append(value);
        // Pads with NUL characters up to 16 bytes: "SampleTag" is 9 bytes, so 7 NULs are appended;
        // a value of exactly 16 bytes gets none.
        int laveNum = 16 - builder.toString().getBytes().length;
        if (laveNum > 0) {
            for (int i = 0; i < laveNum; i++) {
                builder.append("\0");
            }
        }

        BluetoothGattCharacteristic characteristic = characteristicStore.getCharacteristicForWrite(BeaconUuids.NAME_UUID, callback);
        // The padded string is handed to the characteristic as text.
        characteristic.setValue(builder.toString());

        gatt.writeCharacteristic(characteristic);
    }

    /**
     * 设置beacon的major
     * @param value beacon的major 范围(0~65535)
     * @param callback 返沪操作回调
     */
    public void writeMajor(int value, WriteCallback callback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing major.");
            callback.onError();
            return;
        }

        // Range of an unsigned 16-bit value; values outside it fail synchronously through onError.
        if (value < 0 || value > 65535) {
            L.w("Invalid major value.");
            callback.onError();
            return;
        }

        byte[] major = Utils.inttobyte(value);

        BluetoothGattCharacteristic characteristic = characteristicStore.getCharacteristicForWrite(BeaconUuids.MAJOR_UUID, callback);
        characteristic.setValue(major);

        gatt.writeCharacteristic(characteristic);
    }

    /**
     * 设置beacon的minor
     * @param value beacon的minor 范围(0~65535)
     * @param callback 返沪操作回调
     */
    public void writeMinor(int value, WriteCallback callback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing minor.");
            callback.onError();
            return;
        }

        if (value < 0 || value > 65535) {
            L.w("Invalid minor value.");
            callback.onError();
            return;
        }

        byte[] minor = Utils.inttobyte(value);

        BluetoothGattCharacteristic characteristic = characteristicStore.getCharacteristicForWrite(BeaconUuids.MINOR_UUID, callback);
        characteristic.setValue(minor);

        gatt.writeCharacteristic(characteristic);
    }

    /**
     * 设置广播发射间隔
     * @param value 广播发射间隔 范围（250~16000） 单位毫秒
     * @param callback 返沪操作回调
     */
    public void writeAdvertisingIntervalMillis(int value, WriteCallback callback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing AdvertisingIntervalMillis.");
            callback.onError();
            return;
        }

        // 250 to 16000 ms inclusive; ConfigWriteTask writes the lower bound 250.
        if (value < 250 || value > 16000) {
            L.w("Invalid advertisingintervalmillis value.");
            callback.onError();
            return;
        }

        byte[] advertisingIntervalMillis = Utils.inttobyte(value);

        BluetoothGattCharacteristic characteristic = characteristicStore.getCharacteristicForWrite(BeaconUuids.ADVERTISING_INTERVAL_UUID, callback);
        characteristic.setValue(advertisingIntervalMillis);

        gatt.writeCharacteristic(characteristic);
    }

    /**
     * 设置1米处rssi
     * @param value 1米处rssi，按一个字节写入
     * @param callback 返沪操作回调
     */
    public void writeMeasured(int value, WriteCallback callback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing MeasuredPowder.");
            callback.onError();
            return;
        }

        byte[] buffer = new byte[1];
        // The cast keeps only the low 8 bits, with no range check, so -59 is written as 0xC5,
        // which getMeasuredPower reads back as -59.
        buffer[0] = (byte) value;

        BluetoothGattCharacteristic characteristic = characteristicStore.getCharacteristicForWrite(BeaconUuids.MEASURED_POWER_UUID, callback);
        characteristic.setValue(buffer);

        gatt.writeCharacteristic(characteristic);
    }

    /**
     * 设置发射功率
     * @param v 发射功率档位
     * @param callback 返沪操作回调
     */
    public void writeTX(ZalvaNiaPower v, WriteCallback callback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing tx.");
            callback.onError();
            return;
        }

        // The level is sent as one byte index: Minus23 is 0, Minus6 is 1, Default is 2 and Plus4
        // is 3; any other level keeps this starting value of 2.
        int value = 2;

        switch(v) {
            case ZalvaNiaPowerLevelMinus23:
                value = 0;
                break;
            case ZalvaNiaPowerLevelMinus6:
                value = 1;
                break;
            case ZalvaNiaPowerLevelDefault:
                value = 2;
                break;
            case ZalvaNiaPowerLevelPlus4:
                value = 3;
                break;
            default:
                break;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) value;

        BluetoothGattCharacteristic characteristic = characteristicStore.getCharacteristicForWrite(BeaconUuids.TX_POWER_UUID, callback);
        characteristic.setValue(buffer);

        gatt.writeCharacteristic(characteristic);
    }

    /**
     * 设置灯的状态
     * @param value 灯的状态值，按一个字节写入
     * @param callback 返沪操作回调
     */
    public void writeLED(int value, WriteCallback callback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing led.");
            callback.onError();
            return;
        }

        byte[] buffer = new byte[1];
        // As in writeMeasured, only the low 8 bits of value are written.
        buffer[0] = (byte) value;
        BluetoothGattCharacteristic characteristic = characteristicStore.getCharacteristicForWrite(BeaconUuids.LED_UUID, callback);
        characteristic.setValue(buffer);

        gatt.writeCharacteristic(characteristic);
    }

    void notifyDisconnected() {
        callback.onDisconnected();
    }

    /**
     * 读取队列中的下一个特征值，队列读完后通知验证成功
     */
    void readNextCharacteristic(BluetoothGatt gatt) {
        // Issues one read per call, and the next read starts only when this method is called
        // again, so reads never overlap.
        if (!pendingReads.isEmpty()) {
            // poll removes the head, so each queued characteristic is read once.
            gatt.readCharacteristic(pendingReads.poll());
            return;
        }

        // A null gatt means TimeoutTask has already closed the session, so no success is reported
        // after a timeout.
        if (this.gatt != null) {
            L.v("Authenticated to beacon");
            // The timeout is cancelled before success is reported, so onAuthenticationError cannot
            // follow onAuthenticated.
            handler.removeCallbacks(timeoutRunnable);
            callback.onAuthenticated(new BeaconCharacteristics(characteristicStore));
        }
    }

    void readKeyCharacteristicDelayed(BluetoothGatt gatt) {
        // Defers ReadCharacteristicTask by 50 ms on the handler's thread.
        handler.postDelayed(new ReadCharacteristicTask(this, gatt), 50);
    }

    void markAuthenticated() {
        // Must run before onServicesDiscovered, because the key write made there passes through
        // isConnected.
        authenticated = true;
    }

    /**
     * 保存发现的服务特征值，并用 appKey 初始化 key
     */
    void onServicesDiscovered(List<BluetoothGattService> services) {
        // Adds to the store without clearing it first, so characteristics from an earlier
        // discovery stay cached.
        characteristicStore.storeCharacteristics(services);
        // Cleared before refilling, so a repeated discovery does not queue the same
        // characteristics twice; the order follows the store's HashMap iteration.
        pendingReads.clear();
        pendingReads.addAll(characteristicStore.getCharacteristics());

        if (appKey == null) {
            L.w("您的应用没有申请正式的开发者key，无法使用此功能，请到 http://www.sdk-vendor.example 进行申请或变更");
            callback.onAuthenticationError();
            return;
        }

        // If markAuthenticated has not run yet, writeKey refuses and InitKeyCallback.onError
        // reports an authentication error. appKey plus "01" must reach 32 characters to pass
        // writeKey's length check.
        writeKey(appKey + "01", new InitKeyCallback(this));
    }
}
