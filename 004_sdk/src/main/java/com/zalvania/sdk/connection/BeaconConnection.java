/*
 * Runs one Bluetooth LE GATT session with a beacon: it opens the link, authenticates with an app
 * key taken from the manifest metadata, reads the beacon's characteristics and writes new
 * configuration values to them. authenticate() opens the connection and posts a 30-second timeout
 * on the handler. processServices then refills readQueue and writes the key, and
 * readNextCharacteristic reads the queue one entry at a time; when the queue is empty it cancels
 * the timeout and reports onAuthenticated. Public write* methods check the state and the value
 * range, then pass the write to a task on a new single-thread executor. The package-private
 * doWrite* methods set the value and call writeCharacteristic directly on the caller's thread. All
 * of them share gatt, readQueue and the authenticated flag, and isConnected() needs that flag.
 */
package com.zalvania.sdk.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.ZalvaNiaPower;
import com.zalvania.sdk.ConfigBeacon;
import com.zalvania.sdk.Utils;
import com.zalvania.sdk.utils.L;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class BeaconConnection {

    /**
     * Read once in the constructor from the manifest metadata entry ZALVANIA_APPKEY; it stays null
     * when that entry is missing, and processServices then reports an authentication error instead
     * of writing a key.
     */
    String appKey = null;
    /**
     * Address from the last connect() call that opened a new link; connect() uses it to decide
     * whether to reuse gatt.
     */
    private String deviceAddress;
    /**
     * Current GATT client, replaced by authenticate() and connect() and set to null by close();
     * readNextCharacteristic checks it before reporting success.
     */
    BluetoothGatt gatt;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Resolved from the beacon's MAC address at construction; authenticate() and isConnected() use
     * it, while connect(address) resolves its own device.
     */
    final BluetoothDevice device;
    final ConnectionCallback callback;
    private BluetoothGattCallback gattCallback;
    BluetoothGattCallback internalGattCallback;
    /**
     * Posted 30 seconds after authenticate(); removed by close(), notifyAuthenticationError,
     * notifyServicesDiscoveredError and the success path of readNextCharacteristic.
     */
    final Runnable timeoutRunnable;
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds this connection; every delayed task in this class runs there.
     */
    final Handler handler;
    final CharacteristicStore characteristics;
    /**
     * Seeded in the constructor with the SERVICE id mapped to the characteristic store.
     */
    final Map<UUID, CharacteristicEntry> characteristicMap;
    final Context context;
    /**
     * FIFO of characteristics still to read; processServices clears and refills it, and each
     * readNextCharacteristic call polls one entry.
     */
    LinkedList<BluetoothGattCharacteristic> readQueue;
    /**
     * Reset by authenticate(); isConnected() returns false while it is false, so every write is
     * refused until authentication has finished.
     */
    boolean authenticated;

    public BeaconConnection(Context context, ZalvaNia device, ConnectionCallback callback) {
        this.internalGattCallback = new GattEventHandler(this);
        this.context = context;
        // The context must be assigned first, because the key lookup goes through its package
        // manager.
        appKey = readAppKey(this.context);
        BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = bluetoothManager.getAdapter();
        // getRemoteDevice takes the MAC string from the supplied beacon; the resulting device is
        // fixed for the life of this object.
        this.device = this.bluetoothAdapter.getRemoteDevice(device.getMacAddress());
        this.readQueue = new LinkedList<>();
        this.handler = new Handler();
        this.callback = callback;
        this.gattCallback = new ConnectionGattCallback(this);
        this.timeoutRunnable = new TimeoutRunnable(this);
        this.characteristics = new CharacteristicStore();
        this.characteristicMap = new CharacteristicMap(this);
        // Puts the store itself in the map under SERVICE, so lookups by that id return the whole
        // store.
        this.characteristicMap.put(CharacteristicId.SERVICE, characteristics);
    }

    /**
     * Start the authentication process to the beacon device.
     */
    public void authenticate() {
        L.d("Trying to connect to GATT");
        // Clearing the flag first makes isConnected() false for the whole handshake, even if an
        // earlier session had authenticated.
        this.authenticated = false;
        // autoConnect is true here, unlike connect(address), so the system keeps trying to reach
        // the beacon instead of failing fast.
        this.gatt = device.connectGatt(context, true, gattCallback);
        // TimeUnit.SECONDS.toMillis(30) gives 30000 ms; the runnable is cancelled on success, on a
        // reported error and in close().
        this.handler.postDelayed(timeoutRunnable, TimeUnit.SECONDS.toMillis(30));
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) {
            return false;
        }
        // Reuse happens only when the address matches the last one and a client still exists;
        // after close() gatt is null, so the else branch builds a new client.
        if (deviceAddress != null && address.equals(deviceAddress) && gatt != null) {
            // gatt.connect() reconnects the existing client, and its boolean result is returned
            // unchanged.
            if (gatt.connect()) {
                return true;
            } else {
                return false;
            }

        } else {
            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                return false;
            }
            // The previous client is closed before it is replaced, so only one GATT client stays
            // open per object.
            if (gatt != null) {
                gatt.close();
            }
            // autoConnect is false, so this is a direct connection attempt; deviceAddress is
            // updated only once connectGatt has been called.
            gatt = device.connectGatt(context, false, gattCallback);
            this.deviceAddress = address;
            return true;
        }
    }

    /**
     * Close the connection.
     */
    public void close() {
        if (gatt != null) {
            // Disconnect comes before close so the link is torn down before the client is
            // released; nulling the field stops readNextCharacteristic from reporting success
            // later.
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        // Only the timeout is removed here; runnables from reconnect() or scheduleRead() that are
        // already posted still run.
        this.handler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Check the connection state.
     *
     * @return true if connected otherwise false.
     */
    public boolean isConnected() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Both conditions must hold: the system must report the beacon's GATT link as connected,
        // and authentication must have finished.
        if (manager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED && authenticated) {
            return true;
        } else {
            return false;
        }
    }

    public void setBeaconCharacteristic(final ConfigBeacon beacon, final WriteCallback callback) {
        final WriteRequest request = new WriteRequest(this);
        // Each call creates a new single-thread executor, so the method returns at once and the
        // key write runs on that executor's thread with the callback passed to the task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new WriteKeyTask(this, beacon, request, callback));
    }

    public void setDefault(final WriteCallback callback) {
        final WriteRequest request = new WriteRequest(this);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new WriteDefaultTask(this, request, callback));
    }

    /**
     * Returns null when the metadata bundle or the entry is missing, or when the package lookup
     * fails; in the last case the stack trace is printed.
     */
    private static String readAppKey(Context context) {
        String key = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            Bundle aBundle = null;
            if (appInfo != null) {
                aBundle = appInfo.metaData;
            }
            if (aBundle != null) {
                Object value = aBundle.get("ZALVANIA_APPKEY");
                if (value != null) {
                    // Concatenating with "" turns any metadata type into its string form, so a
                    // value the manifest parsed as a number still becomes a key string.
                    key = "" + value;
                }
            }
        } catch (NameNotFoundException ne) {
            ne.printStackTrace();
        }
        return key;
    }

    final void writeKey(final String key, final WriteCallback callback) {
        // Requires a finished authentication and a discovered KEY characteristic; otherwise the
        // callback gets onError and nothing is written.
        if (!isConnected() || !characteristics.contains(CharacteristicId.KEY)) {
            L.w("Not connected to beacon. Discarding changing key.");
            callback.onError();
            return;
        }
        // The length is checked before dashes are removed, so a 36-character dashed form with four
        // dashes passes and becomes 32 characters after the replace.
        if (key == null || key.length() < 32) {
            L.w("Invalid key value.");
            callback.onError();
            return;
        }
        byte[] key1 = Utils.fromString(key.replaceAll("-", "").toLowerCase());
        final BluetoothGattCharacteristic c = characteristics.get(CharacteristicId.KEY, callback);
        c.setValue(key1);
        // Runs on the caller's thread; the result of the write arrives asynchronously through the
        // GATT callback.
        gatt.writeCharacteristic(c);
    }


    public void writeUUID(final String uuid, final WriteCallback callback) {
        if (!isConnected() || !characteristics.contains(CharacteristicId.UUID)) {
            L.w("Not connected to beacon. Discarding changing UUID.");
            callback.onError();
            return;
        }
        // Same rule as writeKey: at least 32 characters counted with dashes, then dashes are
        // stripped and the text is lowercased before conversion.
        if (uuid == null || uuid.length() < 32) {
            L.w("Invalid keyUuid value.");
            callback.onError();
            return;
        }
        final byte[] uuid1 = Utils.fromString(uuid.replaceAll("-", "").toLowerCase());
        final BluetoothGattCharacteristic c = characteristics.get(CharacteristicId.UUID, callback);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The converted bytes and the looked-up characteristic go to a task, so the write itself
        // happens off the calling thread.
        executor.execute(new WriteUuidTask(this, uuid1, c, callback));
    }

    public void writeName(final String name, final WriteCallback callback) {
        if (!isConnected() || !characteristics.contains(CharacteristicId.NAME)) {
            L.w("Not connected to beacon. Discarding changing name .");
            callback.onError();
            return;
        }
        // The limit counts encoded bytes in the platform default charset, not characters; in UTF-8
        // a three-byte character uses three of the 16 bytes.
        if (name == null || name.getBytes().length > 16) {
            L.w("Invalid name value.");
            callback.onError();
            return;
        }
        StringBuilder sb = new StringBuilder(16);
        sb.append(name);
        // Padding is counted in encoded bytes, as is the check above. "abc" gets 13 NULs to reach
        // 16 bytes.
        int surplus = 16 - sb.toString().getBytes().length;
        // A name of exactly 16 bytes gives a surplus of 0 and gets no padding.
        if (surplus > 0) {
            for (int i = 0; i < surplus; i++) {
                sb.append("\0");
            }
        }
        final BluetoothGattCharacteristic c = characteristics.get(CharacteristicId.NAME, callback);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The task receives both the original name and the padded builder.
        executor.execute(new WriteNameTask(this, name, c, sb, callback));
    }

    public void writeMajor(final int major, final WriteCallback callback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing major.");
            callback.onError();
            return;
        }
        // 0 to 65535 is the unsigned 16-bit range; for example, 70000 fails here and the callback
        // gets onError before any conversion.
        if (major < 0 || major > 65535) {
            L.w("Invalid major value.");
            callback.onError();
            return;
        }
        final byte[] major1 = Utils.inttobyte(major);
        // Unlike the key, UUID and name writers, this one does not check that the characteristic
        // was discovered before looking it up.
        final BluetoothGattCharacteristic c = characteristics.get(CharacteristicId.MAJOR, callback);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new WriteMajorTask(this, major, c, major1, callback));
    }

    public void writeMinor(final int minor, final WriteCallback callback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing minor.");
            callback.onError();
            return;
        }
        if (minor < 0 || minor > 65535) {
            L.w("Invalid minor value.");
            callback.onError();
            return;
        }
        final byte[] minor1 = Utils.inttobyte(minor);
        final BluetoothGattCharacteristic c = characteristics.get(CharacteristicId.MINOR, callback);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new WriteMinorTask(this, minor, c, minor1, callback));
    }

    public void writeAdvertisingIntervalMillis(final int advertisingintervalmillis, final WriteCallback callback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing AdvertisingIntervalMillis.");
            callback.onError();
            return;
        }
        // Accepted values run from 350 to 3000 inclusive; 300 and 3001 are both refused.
        if (advertisingintervalmillis < 350 || advertisingintervalmillis > 3000) {
            L.w("Invalid advertisingintervalmillis value.");
            callback.onError();
            return;
        }
        final byte[] intervalmillis1 = Utils.inttobyte(advertisingintervalmillis);
        final BluetoothGattCharacteristic c = characteristics.get(CharacteristicId.INTERVAL, callback);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new WriteIntervalTask(this, advertisingintervalmillis, c, intervalmillis1, callback));
    }

    public void writeMeasuredPower(final int measuredpower, final WriteCallback callback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing MeasuredPowder.");
            callback.onError();
            return;
        }
        final byte[] measuredpower1 = new byte[1];
        // The cast keeps only the low 8 bits: -59 is stored as is, while values outside -128 to
        // 127 wrap.
        measuredpower1[0] = (byte) measuredpower;
        final BluetoothGattCharacteristic c = characteristics.get(CharacteristicId.MEASURED_POWER, callback);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new WriteMeasuredPowerTask(this, measuredpower, c, measuredpower1, callback));

    }

    public void writeTXPower(final ZalvaNiaPower tx, final WriteCallback callback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing tx.");
            callback.onError();
            return;
        }
        // Levels map to 0, 1, 2 and 3 from Minus23 up to Plus4; a level not listed keeps the
        // starting value 2. A null tx throws NullPointerException at the switch.
        int ptx = 2;
        switch (tx) {
            case ZalvaNiaPowerLevelMinus23:
                ptx = 0;
                break;
            case ZalvaNiaPowerLevelMinus6:
                ptx = 1;
                break;
            case ZalvaNiaPowerLevelDefault:
                ptx = 2;
                break;
            case ZalvaNiaPowerLevelPlus4:
                ptx = 3;
                break;
        }
        final int ptx1 = ptx;
        final byte[] txPower = new byte[1];
        txPower[0] = (byte) ptx;
        final BluetoothGattCharacteristic c = characteristics.get(CharacteristicId.TX_POWER, callback);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new WriteTxPowerTask(this, ptx1, c, txPower, callback));
    }

    public void writeLED(final int led, final WriteCallback callback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing led.");
            callback.onError();
            return;
        }
        final byte[] ledValue = new byte[1];
        // The cast keeps only the low 8 bits of led, and no range check is made.
        ledValue[0] = (byte) led;
        final BluetoothGattCharacteristic c = characteristics.get(CharacteristicId.LED, callback);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new WriteLedTask(this, led, c, ledValue, callback));
    }

    public void reconnect() {
        // Posts a ReconnectTask after 3000 ms on the handler; close() does not remove it.
        handler.postDelayed(new ReconnectTask(this), 3000);
    }

    /**
     * Maps a power level to the value stored on the beacon; unknown levels map to 0.
     */
    static int toPowerLevel(final ZalvaNiaPower tx) {
        // This starts at 0, while writeTXPower and doWriteTXPower start at 2, so the two differ
        // only for a level not listed in the switch.
        int ptx = 0;
        switch (tx) {
            case ZalvaNiaPowerLevelMinus23:
                ptx = 0;
                break;
            case ZalvaNiaPowerLevelMinus6:
                ptx = 1;
                break;
            case ZalvaNiaPowerLevelDefault:
                ptx = 2;
                break;
            case ZalvaNiaPowerLevelPlus4:
                ptx = 3;
                break;
        }
        return ptx;
    }

    /**
     * Same checks as writeMajor, but the value is written directly on the calling thread instead
     * of through a task.
     */
    final void doWriteMajor(final int major, final WriteCallback callback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing major.");
            callback.onError();
            return;
        }
        if (major < 0 || major > 65535) {
            L.w("Invalid major value.");
            callback.onError();
            return;
        }
        final byte[] major1 = Utils.inttobyte(major);
        final BluetoothGattCharacteristic c = characteristics.get(CharacteristicId.MAJOR, callback);
        c.setValue(major1);
        gatt.writeCharacteristic(c);
    }

    final void doWriteMinor(final int minor, final WriteCallback callback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing minor.");
            callback.onError();
            return;
        }
        if (minor < 0 || minor > 65535) {
            L.w("Invalid minor value.");
            callback.onError();
            return;
        }
        final byte[] minor1 = Utils.inttobyte(minor);
        final BluetoothGattCharacteristic c = characteristics.get(CharacteristicId.MINOR, callback);
        c.setValue(minor1);
        gatt.writeCharacteristic(c);
    }

    /**
     * Uses the same mapping as writeTXPower, with 2 as the starting value, and writes the byte
     * directly.
     */
    final void doWriteTXPower(final ZalvaNiaPower tx, final WriteCallback callback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing tx.");
            callback.onError();
            return;
        }
        int ptx = 2;
        switch (tx) {
            case ZalvaNiaPowerLevelMinus23:
                ptx = 0;
                break;
            case ZalvaNiaPowerLevelMinus6:
                ptx = 1;
                break;
            case ZalvaNiaPowerLevelDefault:
                ptx = 2;
                break;
            case ZalvaNiaPowerLevelPlus4:
                ptx = 3;
                break;
        }
        final byte[] txPower = new byte[1];
        txPower[0] = (byte) ptx;
        final BluetoothGattCharacteristic c = characteristics.get(CharacteristicId.TX_POWER, callback);
        c.setValue(txPower);
        gatt.writeCharacteristic(c);
    }

    /**
     * Direct counterpart of writeLED: it keeps the low 8 bits of led and writes them at once.
     */
    final void doWriteLED(final int led, final WriteCallback callback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing led.");
            callback.onError();
            return;
        }
        final byte[] ledValue = new byte[1];
        ledValue[0] = (byte) led;
        final BluetoothGattCharacteristic c = characteristics.get(CharacteristicId.LED, callback);
        c.setValue(ledValue);
        gatt.writeCharacteristic(c);
    }

    /**
     * Direct counterpart of writeMeasuredPower, with the same one-byte cast and no range check.
     */
    final void doWriteMeasuredPower(final int measuredpower, final WriteCallback callback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing MeasuredPowder.");
            callback.onError();
            return;
        }
        final byte[] measuredpower1 = new byte[1];
        measuredpower1[0] = (byte) measuredpower;
        final BluetoothGattCharacteristic c = characteristics.get(CharacteristicId.MEASURED_POWER, callback);
        c.setValue(measuredpower1);
        gatt.writeCharacteristic(c);
    }

    /**
     * Same 350 to 3000 inclusive bounds as writeAdvertisingIntervalMillis, written directly.
     */
    final void doWriteAdvertisingIntervalMillis(final int advertisingintervalmillis, final WriteCallback callback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing AdvertisingIntervalMillis.");
            callback.onError();
            return;
        }
        if (advertisingintervalmillis < 350 || advertisingintervalmillis > 3000) {
            L.w("Invalid advertisingintervalmillis value.");
            callback.onError();
            return;
        }
        final byte[] intervalmillis1 = Utils.inttobyte(advertisingintervalmillis);
        final BluetoothGattCharacteristic c = characteristics.get(CharacteristicId.INTERVAL, callback);
        c.setValue(intervalmillis1);
        gatt.writeCharacteristic(c);
    }

    /**
     * Same validation and dash stripping as writeUUID, but the bytes are set and written on the
     * calling thread.
     */
    final void doWriteUUID(final String uuid, final WriteCallback callback) {
        if (!isConnected() || !characteristics.contains(CharacteristicId.UUID)) {
            L.w("Not connected to beacon. Discarding changing UUID.");
            callback.onError();
            return;
        }
        if (uuid == null || uuid.length() < 32) {
            L.w("Invalid keyUuid value.");
            callback.onError();
            return;
        }
        final byte[] uuid1 = Utils.fromString(uuid.replaceAll("-", "").toLowerCase());
        final BluetoothGattCharacteristic c = characteristics.get(CharacteristicId.UUID, callback);
        c.setValue(uuid1);
        gatt.writeCharacteristic(c);
    }

    /**
     * Same byte-count check and NUL padding as writeName; the padded string is passed to setValue
     * as a String, not as bytes.
     */
    final void doWriteName(final String name, final WriteCallback callback) {
        if (!isConnected() || !characteristics.contains(CharacteristicId.NAME)) {
            L.w("Not connected to beacon. Discarding changing name .");
            callback.onError();
            return;
        }
        if (name == null || name.getBytes().length > 16) {
            L.w("Invalid name value.");
            callback.onError();
            return;
        }
        StringBuilder sb = new StringBuilder(16);
        sb.append(name);
        int surplus = 16 - sb.toString().getBytes().length;
        if (surplus > 0) {
            for (int i = 0; i < surplus; i++) {
                sb.append("\0");
            }
        }
        final BluetoothGattCharacteristic c = characteristics.get(CharacteristicId.NAME, callback);
        c.setValue(sb.toString());
        gatt.writeCharacteristic(c);
    }

    final void notifyAuthenticationError() {
        // The timeout is cancelled before the callback runs, so it cannot fire after this error
        // has been reported.
        handler.removeCallbacks(timeoutRunnable);
        callback.onAuthenticationError();
    }

    /**
     * Forwards the event only and leaves gatt and the timeout untouched.
     */
    final void notifyDisconnected() {
        callback.onDisconnected();
    }

    /**
     * Stores the discovered services, queues their characteristics for reading
     * and writes the application key to authenticate.
     */
    final void processServices(List services) {
        characteristics.a(services);
        // Clearing first means a second discovery replaces the queue instead of adding duplicate
        // entries.
        readQueue.clear();
        readQueue.addAll(characteristics.i());
        if (appKey == null) {
            L.w("\u60a8\u7684\u5e94\u7528\u6ca1\u6709\u7533\u8bf7\u6b63\u5f0f\u7684\u5f00\u53d1\u8005key\uff0c\u65e0\u6cd5\u4f7f\u7528\u6b64\u529f\u80fd\uff0c\u8bf7\u5230 http://www.sdk-vendor.example \u8fdb\u884c\u7533\u8bf7\u6216\u53d8\u66f4");
            callback.onAuthenticationError();
            return;
        }
        // Appends "01" to the key, so a 32-character key becomes 34 characters and still passes
        // writeKey's length check; the outcome goes to a KeyWriteCallback bound to this
        // connection.
        writeKey(appKey + "01", new KeyWriteCallback(this));
    }

    final void notifyServicesDiscoveredError() {
        handler.removeCallbacks(timeoutRunnable);
        callback.onServicesDiscoveredError();
    }

    /**
     * Reads the next queued characteristic, or reports authentication once the queue is empty.
     */
    final void readNextCharacteristic(BluetoothGatt gatt) {
        // poll() takes and removes the head, so each call issues one read. With three queued
        // entries, the first three calls read one each and the fourth reports success.
        if (!readQueue.isEmpty()) {
            gatt.readCharacteristic(readQueue.poll());
            return;
        }
        // Reads use the gatt argument, but success is reported only while the field is non-null,
        // so after close() no onAuthenticated is delivered.
        if (this.gatt != null) {
            L.v("Authenticated to beacon");
            handler.removeCallbacks(timeoutRunnable);
            // The characteristic store is wrapped for the listener only after every queued read
            // has been issued.
            callback.onAuthenticated(new BeaconCharacteristics(characteristics));
        }
    }

    final void scheduleRead(BluetoothGatt gatt) {
        // Posts a DelayedReadRunnable with the given client after 500 ms on the handler, so the
        // next step runs later on the handler's thread.
        handler.postDelayed(new DelayedReadRunnable(this, gatt), 500);
    }
}
