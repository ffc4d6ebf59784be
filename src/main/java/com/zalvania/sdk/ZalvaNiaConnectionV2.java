/*
 * Manages one Bluetooth LE GATT connection to a single beacon and reads, writes and updates its
 * settings for the V1, V2 and V3 protocol versions. connect() opens the link under a timeout.
 * Service discovery builds a BleGatt that reports the version, and the main-thread handler then
 * runs an initialisation batch that includes app-key verification. Each public operation first
 * checks that the link exists and initialisation succeeded, then builds a version-specific
 * BatchCommand tagged with a code and passes it to execute(). GATT callbacks go to that current
 * command, whose CommandCallback posts results back to the handler, which routes them to the
 * listener by code.
 */
package com.zalvania.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zalvania.sdk.command.BaseCommand;
import com.zalvania.sdk.command.BatchCommand;
import com.zalvania.sdk.command.BleGatt;
import com.zalvania.sdk.command.v1.AdvIntervalReader;
import com.zalvania.sdk.command.v1.AutoSleepReader;
import com.zalvania.sdk.command.v1.BatteryIntervalReader;
import com.zalvania.sdk.command.v1.BatteryReader;
import com.zalvania.sdk.command.v1.DeviceModeReader;
import com.zalvania.sdk.command.v1.LightIntervalReader;
import com.zalvania.sdk.command.v1.MajorReader;
import com.zalvania.sdk.command.v1.MinorReader;
import com.zalvania.sdk.command.v1.ReadDeviceName;
import com.zalvania.sdk.command.v1.ReadDeviceUuid;
import com.zalvania.sdk.command.v1.ReadMeasuredPower;
import com.zalvania.sdk.command.v1.ReadTemperature;
import com.zalvania.sdk.command.v1.ReadTemperatureInterval;
import com.zalvania.sdk.command.v1.ReadTxPower;
import com.zalvania.sdk.command.v1.TempIntervalWriter;
import com.zalvania.sdk.command.v1.TxPowerWriter;
import com.zalvania.sdk.command.v1.UuidWriter;
import com.zalvania.sdk.command.v1.WriteAdvInterval;
import com.zalvania.sdk.command.v1.WriteAppKey;
import com.zalvania.sdk.command.v1.WriteAutoSleep;
import com.zalvania.sdk.command.v1.WriteBatteryInterval;
import com.zalvania.sdk.command.v1.WriteDeviceMode;
import com.zalvania.sdk.command.v1.WriteLightInterval;
import com.zalvania.sdk.command.v1.WriteMajor;
import com.zalvania.sdk.command.v1.WriteMeasuredPower;
import com.zalvania.sdk.command.v1.WriteMinor;
import com.zalvania.sdk.command.v2.AppKeyVerifier;
import com.zalvania.sdk.command.v2.AppKeyWriter;
import com.zalvania.sdk.command.v2.DeviceNameReader;
import com.zalvania.sdk.command.v2.DeviceNameWriter;
import com.zalvania.sdk.command.v2.EddyStoneReader;
import com.zalvania.sdk.command.v2.EddyStoneUrlWriter;
import com.zalvania.sdk.command.v2.FirmwareHeaderWriter;
import com.zalvania.sdk.command.v2.FirmwareWriter;
import com.zalvania.sdk.command.v2.PowerIntervalReader;
import com.zalvania.sdk.command.v2.PowerIntervalWriter;
import com.zalvania.sdk.command.v2.SensorReader;
import com.zalvania.sdk.command.v2.UuidMajorMinorReader;
import com.zalvania.sdk.command.v2.UuidMajorMinorWriter;
import com.zalvania.sdk.command.AdvIntervalCommand;
import com.zalvania.sdk.command.AdvIntervalWriter;
import com.zalvania.sdk.command.DataReadCommand;
import com.zalvania.sdk.command.DeviceNameCommand;
import com.zalvania.sdk.command.EddystoneUrlCommand;
import com.zalvania.sdk.command.FirmwareHeadCommand;
import com.zalvania.sdk.command.FirmwareTailCommand;
import com.zalvania.sdk.command.FirmwareVersionReader;
import com.zalvania.sdk.command.FirmwareWriteCommand;
import com.zalvania.sdk.command.GetDeviceMode;
import com.zalvania.sdk.command.MajorMinor2Command;
import com.zalvania.sdk.command.MajorMinor3Command;
import com.zalvania.sdk.command.MajorMinorCommand;
import com.zalvania.sdk.command.MeasuredPowerCommand;
import com.zalvania.sdk.command.MultiPacketCommand;
import com.zalvania.sdk.command.ReadApStatusV3;
import com.zalvania.sdk.command.ReadApV3;
import com.zalvania.sdk.command.v3.ReadDeviceNameV3;
import com.zalvania.sdk.command.ReadWifiIpV3;
import com.zalvania.sdk.command.ReadWifiStatusV3;
import com.zalvania.sdk.command.ReadWifiV3;
import com.zalvania.sdk.command.SendCommand;
import com.zalvania.sdk.command.SetAppKey;
import com.zalvania.sdk.command.SetAutoRestart;
import com.zalvania.sdk.command.SetBatteryTemperatureInterval;
import com.zalvania.sdk.command.v3.SetBeaconMode;
import com.zalvania.sdk.command.SetDeviceName;
import com.zalvania.sdk.command.SetEddystoneUrl;
import com.zalvania.sdk.command.SetMajorMinor;
import com.zalvania.sdk.command.SetMajorMinor2;
import com.zalvania.sdk.command.SetMajorMinor3;
import com.zalvania.sdk.command.SetMeasuredPower;
import com.zalvania.sdk.command.SetNetworkType;
import com.zalvania.sdk.command.SetTxPower;
import com.zalvania.sdk.command.SetUserData;
import com.zalvania.sdk.command.SetUuid;
import com.zalvania.sdk.command.SetUuid2;
import com.zalvania.sdk.command.SetUuid3;
import com.zalvania.sdk.command.SetWifiConnection;
import com.zalvania.sdk.command.SetWifiIpAddress;
import com.zalvania.sdk.command.TempBatteryIntervalCommand;
import com.zalvania.sdk.command.UserDataReader;
import com.zalvania.sdk.command.Uuid2Command;
import com.zalvania.sdk.command.Uuid3Command;
import com.zalvania.sdk.command.UuidCommand;
import com.zalvania.sdk.command.VerifyAppKey;
import com.zalvania.sdk.command.WifiConfigCommand;
import com.zalvania.sdk.command.WifiConfigReadCommand;
import com.zalvania.sdk.command.WriteCharacteristic;
import com.zalvania.sdk.callback.ZalvaNiaCommandCB2Listener;
import com.zalvania.sdk.callback.ZalvaNiaCommandListener;
import com.zalvania.sdk.callback.ZalvaNiaConnectionListener;
import com.zalvania.sdk.callback.ZalvaNiaFirmWareUpdateListener;
import com.zalvania.sdk.callback.ZalvaNiaUpdateListener;
import com.zalvania.sdk.callback.WriteCallback;
import com.zalvania.sdk.net.BRTHttpRequest;
import com.zalvania.sdk.net.BRTHttpRequestV2;
import com.zalvania.sdk.utils.L;
import com.zalvania.sdk.utils.StorageUtils;
import com.zalvania.sdk.utils.Util;
import com.zalvania.sdk.utils.UtilFile;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 当前framework兼容V1 V2 V3 设备的配置操作
 */
public class ZalvaNiaConnectionV2 {

    /**
     * Message codes handled by the handler below. Connection and initialisation outcomes reach the
     * listener as onConnectedState(1, 0) for ready, or onConnectedState(2, reason) for a failure
     * or disconnect.
     */
    public static final int BLE_CONNECT_TIMEOUT = 100;
    public static final int BLE_CONNECT_SUCCESS = 101;
    public static final int BLE_CONNECT_ERROR = 102;
    public static final int BLE_DISCONNECT = 103;
    public static final int BLE_RECONNECT = 104;
    public static final int BLE_INVALID_DEVICE = 110;
    public static final int BLE_CONNECT_INIT_SUCCESS = 105;
    public static final int BLE_VERIFY_SUCCESS = 200;
    public static final int BLE_COMMAND_SUCCESS = 201;
    public static final int BLE_COMMAND_ERROR = 202;
    /**
     * Delay in milliseconds before BLE_CONNECT_TIMEOUT fires. It covers the connect, the service
     * discovery and the whole initialisation batch, because only BLE_CONNECT_INIT_SUCCESS or
     * closeGatt removes the message.
     */
    public static final int TIMEOUT_MS = 15000;

    /**
     * Queues the timeout message with a TIMEOUT_MS delay. stopConnectTimeOutCheck,
     * BLE_CONNECT_INIT_SUCCESS and closeGatt cancel it.
     */
    private void startConnectTimeOutCheck() {
        handler.sendMessageDelayed(handler.obtainMessage(BLE_CONNECT_TIMEOUT), TIMEOUT_MS);
    }

    /**
     * Removes every pending BLE_CONNECT_TIMEOUT message, not just the latest one, because
     * removeMessages matches on the what code.
     */
    private void stopConnectTimeOutCheck() {
        handler.removeMessages(BLE_CONNECT_TIMEOUT);
    }

    /**
     * Receives connection states, read and write results, errors and raw GATT events. It may be
     * null, so every call site checks it first.
     */
    private ZalvaNiaConnectionListener connectionListener;

    /**
     * Stores the collaborators, resolves the BluetoothDevice from the beacon's MAC address through
     * the default adapter and loads any saved app key. No connection is attempted until connect()
     * is called.
     */
    public ZalvaNiaConnectionV2(Context context, IBle iBle, ZalvaNia beacon,
                                 ZalvaNiaConnectionListener beaconConnectionListener) {
        this.context = context;
        this.ble = iBle;
        this.beacon = beacon;
        this.connectionListener = beaconConnectionListener;
        // True when the beacon object already carries a nonzero device mode at construction time.
        this.deviceModeSet = beacon.getDeviceMode() != 0;

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothDevice = bluetoothAdapter.getRemoteDevice(beacon.getMacAddress());

        initAPPKEY();
    }

    /**
     * Loads the key saved under "APPKEY" in the private "BRTBEACONMANAGER" preferences. The field
     * default is replaced only when the saved value is exactly 32 characters long, so a 31- or
     * 33-character value is ignored.
     */
    private void initAPPKEY() {
        SharedPreferences preferences = context.getSharedPreferences("BRTBEACONMANAGER",
                Context.MODE_PRIVATE);
        String appkey = preferences.getString("APPKEY", null);
        if (!TextUtils.isEmpty(appkey) && appkey.length() == 32) {
            appKey = appkey;
        }
    }

    private Context context;
    private IBle ble;
    private ZalvaNia beacon;
    private boolean deviceModeSet = false;
    /**
     * Set only by BLE_CONNECT_INIT_SUCCESS and cleared by closeGatt. Read and write operations
     * refuse to run while it is false, even when a GATT handle exists.
     */
    private boolean initSuccess = false;//是否初始化成功
    /**
     * Sent to the device by the verification command built at every BLE_CONNECT_SUCCESS, and
     * included in every upload. Changing it through setAppKey affects the next connection's
     * verification.
     */
    private String appKey = "00000000000000000000000000000000";

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice bluetoothDevice;
    /**
     * Non-null from the moment connectGatt gets a handle until closeGatt runs. isConnected,
     * connect and the operation guards test it, and the GATT processors use it to recognise
     * callbacks from an older, stale handle.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Created after services are discovered and dropped by closeGatt. It supplies the protocol
     * version and the initialisation commands, and each command receives it through setBleGatt.
     */
    private BleGatt bleGatt;

    private LinkedList<BaseCommand> commandQueue = new LinkedList<>();
    /**
     * The single in-flight command. GATT callbacks are forwarded to it, executeCommand refuses new
     * work while it is set, and the handler clears it on success, error, init success and
     * disconnect.
     */
    private BaseCommand currentCommand;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object. Every
     * state transition and listener callback posted here therefore runs on that one thread, in
     * posting order, even though GATT callbacks arrive on binder threads.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case BLE_CONNECT_TIMEOUT:
                    //连接设备超时
                    log("连接设备超时!");
                    // Clearing all queued messages first prevents a late success or init message
                    // from reporting the device as ready after the timeout has been reported.
                    handler.removeCallbacksAndMessages(null);
                    closeGatt();

                    if (ZalvaNiaConnectionV2.this.connectionListener != null) {
                        ZalvaNiaConnectionV2.this.connectionListener.onConnectedState(2, -1);
                    }

                    break;
                // Builds the initialisation batch: BleGatt's own init commands, then one app-key
                // verifier for the detected version. The verifier is tagged -2 so that a
                // disconnect during it can be reported with its own code.
                case BLE_CONNECT_SUCCESS:
                    //连接设备成功
                    log("目标设备设备连接成功!");

                    // Appending to a fresh list leaves whatever getInitCommands returned untouched
                    // when the verifier is added.
                    List<BaseCommand> initCommandList = new ArrayList<>();
                    initCommandList.addAll(bleGatt.getInitCommands());

                    BaseCommand verifyCommand = null;

                    if (bleGatt.getVersion() == Version.V2) {
                        verifyCommand = new AppKeyVerifier(appKey);
                    } else if (bleGatt.getVersion() == Version.V3) {
                        verifyCommand = new VerifyAppKey(appKey);
                    }
                    if (verifyCommand != null) {
                        verifyCommand.setCode(-2);
                        initCommandList.add(verifyCommand);
                    }

                    /**
                     * 兼容一下V1 APPKEY 的验证
                     */
                    if (bleGatt.getVersion() == Version.V1) {
                        // The if/else above left verifyCommand null for V1, so V1, V2 and V3 each
                        // end up with exactly one verifier. V1 takes the stored key with "01"
                        // appended.
                        verifyCommand = null;
                        verifyCommand = new com.zalvania.sdk.command.v1.AppKeyVerifier(appKey + "01");
                        verifyCommand.setCode(-2);
                        initCommandList.add(verifyCommand);
                    }

                    // This can happen only when the version matched none of the three branches and
                    // BleGatt supplied no init commands. The connection is then declared ready at
                    // once, without any device traffic.
                    if (initCommandList.isEmpty()) {
                        handler.sendMessage(handler.obtainMessage(BLE_CONNECT_INIT_SUCCESS));
                        break;
                    }

                    // The list is non-empty here, so toArray returns an array whose length equals
                    // the list size, with no trailing null.
                    BatchCommand initCommand = new BatchCommand(initCommandList
                            .toArray(new BaseCommand[1]));
                    // Code -1 makes commandCallback.onSuccess post BLE_CONNECT_INIT_SUCCESS
                    // instead of BLE_COMMAND_SUCCESS. It also lets BLE_DISCONNECT recognise an
                    // interrupted initialisation.
                    initCommand.setCode(-1);
                    execute(initCommand);
                    break;
                // Posted only by connectGatt when the platform returns no GATT handle. The
                // listener receives code 129, and the message text in obj is not forwarded.
                case BLE_CONNECT_ERROR:
                    //连接设备出错
                    log("连接设备出错!");
                    handler.removeCallbacksAndMessages(null);
                    if (ZalvaNiaConnectionV2.this.connectionListener != null) {
                        ZalvaNiaConnectionV2.this.connectionListener.onConnectedState(2, 129);
                    }
                    break;
                case BLE_CONNECT_INIT_SUCCESS :
                    //移除连接超时消息
                    handler.removeMessages(BLE_CONNECT_TIMEOUT);
                    // Clearing the finished init batch lets executeCommand accept work and stops
                    // GATT events from reaching it.
                    currentCommand = null;
                    setInitSuccess(true);
                    if (ZalvaNiaConnectionV2.this.connectionListener != null){
                        ZalvaNiaConnectionV2.this.connectionListener.onConnectedState(1, 0);
                    }
                    break;
                // arg1 is 100 when service discovery failed and 101 when the version is unknown,
                // both set by onInvalidDevice. The GATT handle was already closed before this
                // message was posted.
                case BLE_INVALID_DEVICE:
                    //设备不是合法的设备
                    log("不是合法的设备!");
                    if (ZalvaNiaConnectionV2.this.connectionListener != null) {
                        ZalvaNiaConnectionV2.this.connectionListener.onConnectedState(2, msg.arg1);
                    }
                    break;
                // Arrives 500 ms after closeGatt. arg1 is -1 when initialisation had finished, 129
                // when it had not, or -8 after a command failed with error code 1.
                case BLE_DISCONNECT:
                    //设备断开连接
                    handler.removeCallbacksAndMessages(null);
                    // The command is read before it is cleared so the init check below can still
                    // inspect it. closeGatt releases the command but does not null the field.
                    BaseCommand cmd = currentCommand;
                    currentCommand = null;
                    /**
                     * 初始化时在appkey验证阶段断开，返回错误码 19
                     */
                    if (cmd != null && cmd.getCode() == -1) {
                        BaseCommand initSubCmd = cmd.getSubCommand();
                        if (initSubCmd != null && initSubCmd.getCode() == -2
                                && connectionListener != null) {
                            connectionListener.onConnectedState(2, 19);
                            break;
                        }
                    }

                    if (ZalvaNiaConnectionV2.this.connectionListener != null) {
                        ZalvaNiaConnectionV2.this.connectionListener.onConnectedState(2, msg.arg1);
                    }
                    break;
                // Routes results by code. -10, a read batch, uploads and calls onBeaconRead. -11,
                // a write batch, uploads and calls onBeaconWrite with 3. -13 notifies the
                // command's own listener. Other codes, such as -12 writes or firmware batches, are
                // only logged here.
                case BLE_COMMAND_SUCCESS:
                    // Cleared before the result is handled, so a listener callback below may
                    // already start the next command through executeCommand.
                    currentCommand = null;
                    //命令执行成功
                    BaseCommand command = (BaseCommand) msg.obj;
                    if (command != null) {
                        if (command.getCode() == -10) {
                            uploadBeaconInfo(command.getBeacon());
                            System.out.println("读取配置参数成功");
                            if (ZalvaNiaConnectionV2.this.connectionListener != null) {
                                ZalvaNiaConnectionV2.this.connectionListener
                                        .onBeaconRead(command.getBeacon());
                            }
                        }else if (command.getCode() == -11) {
                            System.out.println("写入配置参数成功");
                            uploadBeaconInfo(command.getBeacon());
                            if (ZalvaNiaConnectionV2.this.connectionListener != null) {
                                ZalvaNiaConnectionV2.this.connectionListener.onBeaconWrite(command
                                        .getBeacon(), 3);
                            }
                        }else if (command.getCode() == -13){
                            System.out.println("执行CB20命令成功!");
                            // Both DataReadCommand and SendCommand use code -13, so the concrete
                            // type decides which notifier runs.
                            if (command instanceof DataReadCommand){
                                DataReadCommand cusCmd = (DataReadCommand)command;
                                cusCmd.notifyResult();
                            }else if (command instanceof SendCommand){
                                SendCommand sendCmd = (SendCommand)command;
                                sendCmd.notifyFinish();
                            }
                        }
                    }
                    System.out.println("命令执行成功！:" + command);
                    break;
                // obj holds the error text from commandCallback.onFailure. It reaches the listener
                // as a BRTThrowable with code 0.
                case BLE_COMMAND_ERROR:
                    currentCommand = null;
                    if (ZalvaNiaConnectionV2.this.connectionListener != null) {
                        ZalvaNiaConnectionV2.this.connectionListener.onError(new
                                BRTThrowable((String) msg.obj, 0));
                    }
                    break;
            }
        }
    };

    /**
     * Starts the timeout before calling connectGatt, so a connect that never calls back still ends
     * in BLE_CONNECT_TIMEOUT. autoConnect false asks for a direct connection. The method is
     * synchronized, like the GATT processors, so bluetoothGatt is assigned before any callback can
     * compare against it.
     */
    private synchronized void connectGatt() {
        currentCommand = null;
        startConnectTimeOutCheck();
        bluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback);
        // A null handle means the platform refused the connection. The timeout is cancelled so
        // that only BLE_CONNECT_ERROR is reported.
        if (bluetoothGatt == null) {
            stopConnectTimeOutCheck();
            handler.sendMessage(handler.obtainMessage(BLE_CONNECT_ERROR, "蓝牙关闭或当前设备不支持BLE!"));
        }
    }

    /**
     * Resets the link state and releases the current command, but leaves currentCommand set so
     * that BLE_DISCONNECT can still inspect it. It then clears every queued handler message,
     * including the timeout. Any message that must survive therefore has to be posted after this
     * call, as processConnectionStateChange and onInvalidDevice do.
     */
    private synchronized void closeGatt() {
        initSuccess = false;
        bleGatt = null;
        if (currentCommand != null) {
            currentCommand.release();
        }
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Unsynchronized read of the handle. Callers use it only for null checks or to compare
     * identity.
     */
    private BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    private synchronized void setInitSuccess(boolean success) {
        this.initSuccess = success;
    }

    /**
     * 判断是否设备是否初始化成功
     * @return true:是  false:否
     */
    private synchronized boolean getInitSuccess() {
        return this.initSuccess;
    }

    /**
     * True as soon as connectGatt obtains a handle, before the link or initialisation completes.
     * Readiness is signalled only by onConnectedState(1, 0).
     */
    public boolean isConnected() {
        return getBluetoothGatt() != null;
    }

    /**
     * Returns UNKNOWN until services have been discovered and again after closeGatt drops bleGatt.
     */
    public Version getVersion() {
        if (bleGatt == null) {
            return Version.UNKNOWN;
        }
        return bleGatt.getVersion();
    }

    /**
     * 连接蓝牙设备
     */
    public void connect() {
        // Does nothing while an attempt or connection is already live, so repeated calls do not
        // open a second GATT client.
        if (getBluetoothGatt() == null) {
            connectGatt();
        }
    }

    /**
     * 断开蓝牙设备
     */
    public void disconnect() {
        // Because closeGatt closes the handle and clears all messages, this call produces no
        // BLE_DISCONNECT. Any later GATT callback from the old handle no longer matches
        // bluetoothGatt.
        closeGatt();
    }

    /**
     * When true, V3 reads append four extra Wi-Fi and access-point status and configuration reads.
     */
    private boolean readExt = false;

    public boolean isReadExt() {
        return readExt;
    }

    public void setReadExt(boolean ext) {
        this.readExt = ext;
    }

    /**
     * 读取当前设备的属性
     */
    public void readBeacon() {
        if (getBluetoothGatt() == null) {
            if (connectionListener != null) {
                connectionListener.onError(new BRTThrowable("请连接设备后重试!", 0));
            }
            return;
        }
        if (!getInitSuccess()){
            if (connectionListener != null) {
                //返回错误信息
                connectionListener.onError(new BRTThrowable("设备连接中,请稍后重试!", 0));
            }
            return;
        }
        if (bleGatt.getVersion() == Version.V1) {
            List<BaseCommand> commandList = new ArrayList<>();
            // V1 reads one value per command: 15 commands from hardware type through device mode.
            commandList.add(new com.zalvania.sdk.command.v1.HardwareTypeReader());//添加硬件类型
            commandList.add(new ReadDeviceName());
            commandList.add(new ReadDeviceUuid());
            commandList.add(new MajorReader());
            commandList.add(new MinorReader());
            commandList.add(new BatteryReader());
            commandList.add(new ReadTemperature());
            commandList.add(new BatteryIntervalReader());
            commandList.add(new ReadTemperatureInterval());
            commandList.add(new LightIntervalReader());
            commandList.add(new ReadTxPower());
            commandList.add(new ReadMeasuredPower());
            commandList.add(new AdvIntervalReader());
            commandList.add(new AutoSleepReader());
            commandList.add(new DeviceModeReader());

            BatchCommand commands = new BatchCommand(commandList.toArray(new BaseCommand[1]));
            commands.setBeacon(beacon);
            commands.setCode(-10);

            execute(commands);
        } else if (bleGatt.getVersion() == Version.V2) {
            List<BaseCommand> commandList = new ArrayList<>();
            // V2 reads grouped characteristics, so six commands cover the same ground as V1's
            // fifteen.
            commandList.add(new com.zalvania.sdk.command.v2.HardwareTypeReader());//添加硬件类型
            commandList.add(new DeviceNameReader());
            commandList.add(new UuidMajorMinorReader());
            commandList.add(new SensorReader());
            commandList.add(new PowerIntervalReader());
            commandList.add(new EddyStoneReader());

            BatchCommand commands = new BatchCommand(commandList.toArray(new BaseCommand[1]));
            commands.setBeacon(beacon);
            commands.setCode(-10);

            execute(commands);
        } else if (bleGatt.getVersion() == Version.V3) {
            List<BaseCommand> commandList = new ArrayList<>();
            // V3 uses 16 base reads, including three UUID and major/minor slots, Wi-Fi and access
            // point, user data and URL. readExt raises this to 20.
            commandList.add(new ReadDeviceNameV3());
            commandList.add(new GetDeviceMode());
            commandList.add(new DeviceNameCommand());
            commandList.add(new MajorMinorCommand());
            commandList.add(new UuidCommand());
            commandList.add(new MajorMinor2Command());
            commandList.add(new Uuid2Command());
            commandList.add(new MajorMinor3Command());
            commandList.add(new Uuid3Command());
            commandList.add(new ReadWifiV3());
            commandList.add(new ReadApV3());
            commandList.add(new MeasuredPowerCommand());
            commandList.add(new TempBatteryIntervalCommand());
            commandList.add(new AdvIntervalCommand());
            commandList.add(new UserDataReader());
            commandList.add(new EddystoneUrlCommand());

            if (readExt){
                commandList.add(new ReadWifiStatusV3());
                commandList.add(new ReadApStatusV3());
                commandList.add(new ReadWifiIpV3());
                commandList.add(new WifiConfigReadCommand());
            }

            BatchCommand commands = new BatchCommand(commandList.toArray(new BaseCommand[1]));
            commands.setBeacon(beacon);
            commands.setCode(-10);

            execute(commands);
        } else {
            if (connectionListener != null) {
                connectionListener.onError(new BRTThrowable("不支持该设备的配置操作!", 0));
            }
        }
    }

    /**
     * 写入设备配置
     *
     * @param config 配置参数
     */
    public void writeBeacon(ZalvaNiaConfig config) {
        if (getBluetoothGatt() == null) {
            if (connectionListener != null) {
                connectionListener.onError(new BRTThrowable("请连接设备后重试!", 0));
            }
            return;
        }
        if (!getInitSuccess()){
            if (connectionListener != null) {
                //返回错误信息
                connectionListener.onError(new BRTThrowable("设备连接中,请稍后重试!", 0));
            }
            return;
        }
        if (config == null) {
            if (connectionListener != null) {
                connectionListener.onError(new BRTThrowable("配置参数对象不能为空!", 0));
            }
            return;
        }

        // V1 has one writer per field, so each changed field becomes its own command inside a
        // batch tagged -11.
        if (bleGatt.getVersion() == Version.V1) {
            List<BaseCommand> commandList = new ArrayList<>();
            String name = config.getName();
            if (name != null) {
                commandList.add(new com.zalvania.sdk.command.v1.DeviceNameWriter(name));
            }
            String uuid = config.getUuid();
            if (uuid != null) {
                commandList.add(new UuidWriter(uuid));
            }
            int major = config.getMajor();
            if (major != ZalvaNiaConfig.DEFAULTVALUE) {
                commandList.add(new WriteMajor(major));
            }
            int minor = config.getMinor();
            if (minor != ZalvaNiaConfig.DEFAULTVALUE) {
                commandList.add(new WriteMinor(minor));
            }
            int msPower = config.getMeasuredPower();
            if (msPower != ZalvaNiaConfig.DEFAULTVALUE) {
                commandList.add(new WriteMeasuredPower(msPower));
            }

            ZalvaNiaPower txPower = config.getTxPower();
            // ZalvaNiaPowerLevel_Default marks an unchanged power. Util.matchTXValue converts the
            // enum into the value the V1 writer sends.
            if (txPower != ZalvaNiaPower.ZalvaNiaPowerLevel_Default) {
                int tx = Util.matchTXValue(txPower);
                commandList.add(new TxPowerWriter(tx));
            }

            int advInterval = config.getAdIntervalMillis();
            if (advInterval != ZalvaNiaConfig.DEFAULTVALUE) {
                commandList.add(new WriteAdvInterval(advInterval));
            }
            int batInterval = config.getBatteryIntervalMillis();
            if (batInterval != ZalvaNiaConfig.DEFAULTVALUE) {
                commandList.add(new WriteBatteryInterval(batInterval));
            }
            int tempInterval = config.getTemperatureIntervalMillis();
            if (tempInterval != ZalvaNiaConfig.DEFAULTVALUE) {
                commandList.add(new TempIntervalWriter(tempInterval));
            }
            int lightInterval = config.getLightIntervalMillis();
            if (lightInterval != ZalvaNiaConfig.DEFAULTVALUE) {
                commandList.add(new WriteLightInterval(lightInterval));
            }

            int autoSleep = config.isAutoSleepEnable();
            if (autoSleep != ZalvaNiaConfig.DEFAULTVALUE) {
                commandList.add(new WriteAutoSleep(autoSleep));
            }
            String appkey = config.getAppKey();
            if (!TextUtils.isEmpty(appkey)) {
                commandList.add(new WriteAppKey(appkey));
            }
            int deviceMode = config.getdevolMode();
            if (deviceMode != ZalvaNiaConfig.DEFAULTVALUE) {
                commandList.add(new WriteDeviceMode(deviceMode));
            }

            if (commandList.isEmpty()) {
                if (connectionListener != null) {
                    connectionListener.onBeaconWrite(beacon, 3);
                }
                return;
            }

            BatchCommand commands = new BatchCommand(commandList.toArray(new BaseCommand[1]));
            commands.setBeacon(beacon);
            commands.setCode(-11);

            execute(commands);
        } else if (bleGatt.getVersion() == Version.V2) {
            // V2 writes grouped characteristics, so a partial change is merged with the values
            // cached in the beacon object. Those values come from the last read, and whatever the
            // object holds is what gets written back.
            List<BaseCommand> commandList = new ArrayList<>();
            String name = config.getName();
            if (name != null) {
                commandList.add(new DeviceNameWriter(name));
            }

            int major = config.getMajor();
            int minor = config.getMinor();
            String uuid = config.getUuid();
            // For example, if major is 5, minor is unchanged and uuid is null, the writer receives
            // the beacon's UUID, 5 and the beacon's minor. Changing one of the three rewrites all
            // three.
            if (major != ZalvaNiaConfig.DEFAULTVALUE || minor != ZalvaNiaConfig.DEFAULTVALUE ||
                    uuid != null) {
                //合并major minor 参数
                if (major == ZalvaNiaConfig.DEFAULTVALUE) {
                    major = beacon.getMajor();
                }
                if (minor == ZalvaNiaConfig.DEFAULTVALUE) {
                    minor = beacon.getMinor();
                }
                if (uuid == null) {
                    uuid = beacon.getUuid();
                }
                commandList.add(new UuidMajorMinorWriter(uuid, major, minor));
            }

            String eddystone = config.getUrl();
            if (eddystone != null) {
                commandList.add(new EddyStoneUrlWriter(eddystone));
            }

            String appkey = config.getAppKey();
            if (!TextUtils.isEmpty(appkey)) {
                commandList.add(new AppKeyWriter(appkey));
            }

            int deviceMode = config.getdevolMode();
            int autoSleep = config.isAutoSleepEnable();
            int advMode = config.getAdvMode();
            int txPower = Util.matchTXValueV3(config.getTxPower());
            int msPower = config.getMeasuredPower();
            int adInterval = config.getAdIntervalMillis();
            int baInterval = config.getBatteryIntervalMillis();
            int tpInterval = config.getTemperatureIntervalMillis();
            int lightInterval = config.getLightIntervalMillis();
            byte[] userData = config.getUserData();

            // Any one changed power, interval, mode or user-data value produces a single
            // PowerIntervalWriter. Every unchanged parameter is filled from the beacon below.
            if (ZalvaNiaConfig.DEFAULTVALUE != deviceMode || ZalvaNiaConfig.DEFAULTVALUE !=
                    autoSleep ||
                    ZalvaNiaConfig.DEFAULTVALUE != advMode || ZalvaNiaConfig.DEFAULTVALUE !=
                    txPower ||
                    ZalvaNiaConfig.DEFAULTVALUE != msPower || ZalvaNiaConfig.DEFAULTVALUE !=
                    adInterval ||
                    ZalvaNiaConfig.DEFAULTVALUE != baInterval || ZalvaNiaConfig.DEFAULTVALUE
                    != tpInterval ||
                    ZalvaNiaConfig.DEFAULTVALUE != lightInterval || userData != null) {

                if (deviceMode == ZalvaNiaConfig.DEFAULTVALUE) deviceMode = beacon
                        .getDeviceMode();
                if (autoSleep == ZalvaNiaConfig.DEFAULTVALUE) autoSleep = beacon.getAutoSleep();
                if (advMode == ZalvaNiaConfig.DEFAULTVALUE) advMode = beacon.getAdvMode();
                // Device mode, auto sleep and advertising mode are packed into one value by
                // BeaconMode.toV2Value before they are written.
                BeaconMode.ModeValues beaconMode = new BeaconMode.ModeValues();
                beaconMode.deviceMode = deviceMode;
                beaconMode.autoSleep = autoSleep;
                beaconMode.advMode = advMode;
                int mode = BeaconMode.toV2Value(beaconMode);
                if (ZalvaNiaConfig.DEFAULTVALUE == txPower) {
                    txPower = Util.matchTXValueV3(beacon.getTxPower());
                }
                if (ZalvaNiaConfig.DEFAULTVALUE == msPower) {
                    msPower = beacon.getMeasuredPower();
                }
                if (ZalvaNiaConfig.DEFAULTVALUE == adInterval) {
                    adInterval = beacon.getAdIntervalMillis();
                }
                if (ZalvaNiaConfig.DEFAULTVALUE == baInterval) {
                    baInterval = beacon.getBatteryIntervalMillis();
                }
                if (ZalvaNiaConfig.DEFAULTVALUE == tpInterval) {
                    tpInterval = beacon.getTemperatureIntervalMillis();
                }
                if (ZalvaNiaConfig.DEFAULTVALUE == lightInterval) {
                    lightInterval = beacon.getLightIntervalMillis();
                }
                if (userData == null) {
                    userData = beacon.getUserData();
                }
                commandList.add(new PowerIntervalWriter(mode, txPower, msPower, adInterval,
                        baInterval, tpInterval, lightInterval, userData));
            }

            if (commandList.isEmpty()) {
                if (connectionListener != null) {
                    connectionListener.onBeaconWrite(beacon, 3);
                }
                return;
            }

            BatchCommand commands = new BatchCommand(commandList.toArray(new BaseCommand[1]));
            commands.setBeacon(beacon);
            commands.setCode(-11);
            execute(commands);
        } else if (bleGatt.getVersion() == Version.V3) {
            // V3 has a separate command for each setting. The three major/minor slots are merged
            // with cached values as in V2, while each UUID slot is written on its own.
            List<BaseCommand> commandList = new ArrayList<>();
            String name = config.getName();
            if (name != null) {
                commandList.add(new SetDeviceName(name));
            }

            int major = config.getMajor();
            int minor = config.getMinor();

            if (major != ZalvaNiaConfig.DEFAULTVALUE || minor != ZalvaNiaConfig.DEFAULTVALUE) {
                //合并major minor 参数
                if (major == ZalvaNiaConfig.DEFAULTVALUE) {
                    major = beacon.getMajor();
                }
                if (minor == ZalvaNiaConfig.DEFAULTVALUE) {
                    minor = beacon.getMinor();
                }
                commandList.add(new SetMajorMinor(major, minor));
            }

            String uuid = config.getUuid();
            if (uuid != null) {
                commandList.add(new SetUuid(uuid));
            }

            // The same locals are reused for the second slot, and again for the third below.
            major = config.getMajor2();
            minor = config.getMinor2();

            if (major != ZalvaNiaConfig.DEFAULTVALUE || minor != ZalvaNiaConfig.DEFAULTVALUE) {
                //合并major minor 参数
                if (major == ZalvaNiaConfig.DEFAULTVALUE) {
                    major = beacon.getMajor2();
                }
                if (minor == ZalvaNiaConfig.DEFAULTVALUE) {
                    minor = beacon.getMinor2();
                }
                commandList.add(new SetMajorMinor2(major, minor));
            }

            uuid = config.getUuid2();
            if (uuid != null) {
                commandList.add(new SetUuid2(uuid));
            }

            major = config.getMajor3();
            minor = config.getMinor3();

            if (major != ZalvaNiaConfig.DEFAULTVALUE || minor != ZalvaNiaConfig.DEFAULTVALUE) {
                //合并major minor 参数
                if (major == ZalvaNiaConfig.DEFAULTVALUE) {
                    major = beacon.getMajor3();
                }
                if (minor == ZalvaNiaConfig.DEFAULTVALUE) {
                    minor = beacon.getMinor3();
                }
                commandList.add(new SetMajorMinor3(major, minor));
            }

            uuid = config.getUuid3();
            if (uuid != null) {
                commandList.add(new SetUuid3(uuid));
            }

            String appkey = config.getAppKey();
            if (!TextUtils.isEmpty(appkey)) {
                commandList.add(new SetAppKey(appkey));
            }

            int deviceMode = config.getdevolMode();
            int autoSleep = config.autoSleepEnable;
            int advMode = config.getAdvMode();
            int ch37Off = config.getCh37Off();
            int ch38Off = config.getCh38Off();
            int ch39Off = config.getCh39Off();

            // A change to any mode or channel flag produces one SetBeaconMode, with the unchanged
            // flags taken from the beacon.
            if (deviceMode != ZalvaNiaConfig.DEFAULTVALUE || autoSleep != ZalvaNiaConfig.DEFAULTVALUE ||
                    advMode != ZalvaNiaConfig.DEFAULTVALUE || ch37Off != ZalvaNiaConfig.DEFAULTVALUE ||
                    ch38Off != ZalvaNiaConfig.DEFAULTVALUE || ch39Off != ZalvaNiaConfig.DEFAULTVALUE) {

                if (deviceMode == ZalvaNiaConfig.DEFAULTVALUE) deviceMode = beacon
                        .getDeviceMode();
                if (autoSleep == ZalvaNiaConfig.DEFAULTVALUE) autoSleep = beacon.getAutoSleep();
                if (advMode == ZalvaNiaConfig.DEFAULTVALUE) advMode = beacon.getAdvMode();
                if (ch37Off == ZalvaNiaConfig.DEFAULTVALUE) ch37Off = beacon.getCh37Off();
                if (ch38Off == ZalvaNiaConfig.DEFAULTVALUE) ch38Off = beacon.getCh38Off();
                if (ch39Off == ZalvaNiaConfig.DEFAULTVALUE) ch39Off = beacon.getCh39Off();

                int mode;
                BeaconMode.ModeValues beaconMode = new BeaconMode.ModeValues();
                beaconMode.deviceMode = deviceMode;
                beaconMode.autoSleep = autoSleep;
                beaconMode.advMode = advMode;
                beaconMode.ch37Off = ch37Off;
                beaconMode.ch38Off = ch38Off;
                beaconMode.ch39Off = ch39Off;

                // The beacon's support for feature flag 2048 selects which packing, toV3NewValue
                // or toV3Value, encodes the mode.
                if (beacon.isSupport(2048)) {
                    mode = BeaconMode.toV3NewValue(beaconMode);
                } else {
                    mode = BeaconMode.toV3Value(beaconMode);
                }

                commandList.add(new SetBeaconMode(mode));
            }

            ZalvaNiaPower txPower = config.getTxPower();
            if (txPower != ZalvaNiaPower.ZalvaNiaPowerLevel_Default) {
                // V3 uses its own conversion, Util.matchTXV3_NEW, unlike the V1 and V2 conversions
                // above.
                int tx = Util.matchTXV3_NEW(txPower);
                commandList.add(new SetTxPower(tx));
            }

            int msPower = config.getMeasuredPower();
            if (msPower != ZalvaNiaConfig.DEFAULTVALUE) {
                commandList.add(new SetMeasuredPower(msPower));
            }

            int baInterval = config.getBatteryIntervalMillis();
            int tpInterval = config.getTemperatureIntervalMillis();

            // A change to either interval sends both. The unchanged one still holds DEFAULTVALUE
            // and is not filled from the beacon.
            if (baInterval != ZalvaNiaConfig.DEFAULTVALUE || tpInterval != ZalvaNiaConfig.DEFAULTVALUE) {
                commandList.add(new SetBatteryTemperatureInterval(baInterval, tpInterval));
            }

            int advInterval = config.getAdIntervalMillis();
            int aswInterval = config.getAswIntervalMillis();

            // The advertising and asw intervals travel together in the same way, with no merge
            // from cached values.
            if (advInterval != ZalvaNiaConfig.DEFAULTVALUE || aswInterval != ZalvaNiaConfig.DEFAULTVALUE) {
                commandList.add(new AdvIntervalWriter(advInterval, aswInterval));
            }

            String eddyStone = config.getUrl();
            if (eddyStone != null) {
                commandList.add(new SetEddystoneUrl(eddyStone));
            }

            byte[] userData = config.getUserData();

            if (userData != null) {
                commandList.add(new SetUserData(userData));
            }

            String wifi_ssid = config.wifiSsid;
            String wifi_pass = config.wifiPassword;

            // Wi-Fi credentials are sent only when the SSID and password are both non-empty and
            // the password has at least 8 characters. A 7-character password means no command is
            // added and no error is reported.
            if (!TextUtils.isEmpty(wifi_ssid) && !TextUtils.isEmpty(wifi_pass) && wifi_pass.length
                    () >= 8) {
                commandList.add(new SetWifiConnection(wifi_ssid, wifi_pass));
            }

            int netRestart = config.netRestart;
            if (netRestart != ZalvaNiaConfig.DEFAULTVALUE) {
                commandList.add(new SetAutoRestart(netRestart));
            }

            int netType = config.netType;
            if (netType != ZalvaNiaConfig.DEFAULTVALUE) {
                commandList.add(new SetNetworkType(netType));
            }

            int ap_enable = config.getApEnable();
            String ap_ssid = config.getApSsid();
            String ap_pass = config.getApPassword();

            // The same 8-character minimum applies to the access point. An unset enable flag
            // defaults to 1 when credentials are given.
            if (!TextUtils.isEmpty(ap_ssid) && !TextUtils.isEmpty(ap_pass) && ap_pass.length() >=
                    8) {
                if (ap_enable == ZalvaNiaConfig.DEFAULTVALUE) {
                    ap_enable = 1;
                }
                commandList.add(new WifiConfigCommand(ap_enable, 0, 3, 3, ap_ssid, ap_pass));
            }

            int wifiIpType = config.wifiIpType;
            // A set IP type sends every IP field from the config as it stands, whether or not
            // those fields were set.
            if (wifiIpType != ZalvaNiaConfig.DEFAULTVALUE) {
                commandList.add(new SetWifiIpAddress(
                        config.wifiIpType, config.wifiIpAddress, config.wifiIpNetmask, config
                        .wifiIpGateway, config.wifiDns, config.wifiLanIpAddress));//wifi ip 地址设置
            }

            //MultiPacketCommand
            if (config.cmdMsgId != ZalvaNiaConfig.DEFAULTVALUE) {
                commandList.add(new MultiPacketCommand(config.cmdMsgId, config.cmdData, config
                        .cmdName));
            }

            if (commandList.isEmpty()) {
                if (connectionListener != null) {
                    connectionListener.onBeaconWrite(beacon, 3);
                }
                return;
            }

            BatchCommand commands = new BatchCommand(commandList.toArray(new BaseCommand[1]));
            commands.setBeacon(beacon);
            commands.setCode(-11);
            execute(commands);
        } else {
            if (connectionListener != null) {
                connectionListener.onError(new BRTThrowable("不支持该设备的写入操作!", 0));
            }
        }
    }

    /**
     * V3 设备配置命令发送接口
     * @param msgId 配置命令id
     * @param data 配置命令data字段
     * @param commandListener 命令执行回调
     * @param meta 命令名字
     * @param tag 自定义tag
     */
    public void sendCommandV3(int msgId, byte[] data, ZalvaNiaCommandListener commandListener,
                              String meta, Object tag) {
        if (getBluetoothGatt() == null) {
            if (connectionListener != null) {
                connectionListener.onError(new BRTThrowable("请连接设备后重试!", 0));
            }
            return;
        }
        if (!getInitSuccess()){
            if (connectionListener != null) {
                //返回错误信息
                connectionListener.onError(new BRTThrowable("设备连接中,请稍后重试!", 0));
            }
            return;
        }
        if (bleGatt.getVersion() != Version.V3) {
            if (connectionListener != null) {
                connectionListener.onError(new BRTThrowable("该设备不支持后续的操作!", 0));
            }
            return;
        }
        DataReadCommand customCommand = new DataReadCommand(msgId, data, commandListener, meta,
                tag);
        customCommand.setBeacon(beacon);
        customCommand.setCode(-13);
        execute(customCommand);
    }

    /**
     * 设置appkey
     *
     * @param key appkey
     */
    public void setAppKey(String key) {
        // No length check is made, unlike initAPPKEY. The key is used at the next connection's
        // verification and in later uploads.
        this.appKey = key;
    }

    /**
     * 恢复出厂设置
     */
    public void setDefault() {
        ZalvaNiaConfig configBeacon = new ZalvaNiaConfig();
        configBeacon.setUuid("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0");
        configBeacon.setName("NovaTag");
        String macAddress = beacon.getMacAddress();
        // Expects six colon-separated hex octets. Fewer parts, or non-hex text, makes the index or
        // parseInt throw.
        String[] macs = macAddress.split(":");
        configBeacon.setMajor(Integer.parseInt(macs[2] + macs[3], 16));
        configBeacon.setMinor(Integer.parseInt(macs[4] + macs[5], 16));
        configBeacon.setdevolMode(0);
        configBeacon.setMeasuredPower(-65);//默认发射功率
        configBeacon.setTxPower(ZalvaNiaPower.ZalvaNiaPowerLevelDefault);//默认功率
        configBeacon.setAdIntervalMillis(760);
        configBeacon.setBatteryIntervalMillis(3600 * 1);
        configBeacon.setTemperatureIntervalMillis(0);

        if (beacon != null) {
            int type = beacon.getHardwareType();

            // These hardware type codes replace the transmit power and advertising interval set
            // above. Any other type keeps those defaults.
            switch (type) {
                case 1026:
                case 1328:
                    configBeacon.setTxPower(ZalvaNiaPower.ZalvaNiaPowerLevelPlus4);
                    configBeacon.setAdIntervalMillis(100);
                    break;
                case 1285:
                case 1538:
                    configBeacon.setTxPower(ZalvaNiaPower.ZalvaNiaPowerLevelMinus4);
                    configBeacon.setAdIntervalMillis(852);
                    break;
                case 1537:
                case 1793:
                case 2309:
                    configBeacon.setTxPower(ZalvaNiaPower.ZalvaNiaPowerLevelDefault);
                    configBeacon.setAdIntervalMillis(852);
                    break;
                default:
                    break;
            }
        }
        writeBeacon(configBeacon);
    }

    /**
     * V3 写入数据透传通道数据
     * @param data 数据
     * @param writeCallback 写入回调
     */
    public void writeCharacteristicV3(byte[] data, WriteCallback writeCallback) {
        if (getBluetoothGatt() == null) {
            if (connectionListener != null) {
                connectionListener.onError(new BRTThrowable("请连接设备后重试!", 0));
            }
            return;
        }

        if (!getInitSuccess()){
            if (connectionListener != null) {
                //返回错误信息
                connectionListener.onError(new BRTThrowable("设备连接中,请稍后重试!", 0));
            }
            return;
        }

        if (bleGatt.getVersion() == Version.V3) {
            WriteCharacteristic writeV3 = new WriteCharacteristic(data, writeCallback);
            writeV3.setTimeout(30 * 1000L);
            writeV3.setCode(-12);
            execute(writeV3);
        } else {
            if (connectionListener != null) {
                connectionListener.onError(new BRTThrowable("不支持该设备的写入操作!", 0));
            }
        }
    }

    /**
     * V3 写入数据透传通道数据
     * @param data 数据
     * @param writeCallback 写入回调
     * @param timeOut 设置超时时间(单位:豪秒)
     */
    public void writeCharacteristicV3(byte[] data, WriteCallback writeCallback, long timeOut) {
        if (getBluetoothGatt() == null) {
            if (connectionListener != null) {
                connectionListener.onError(new BRTThrowable("请连接设备后重试!", 0));
            }
            return;
        }

        if (!getInitSuccess()){
            if (connectionListener != null) {
                //返回错误信息
                connectionListener.onError(new BRTThrowable("设备连接中,请稍后重试!", 0));
            }
            return;
        }

        if (bleGatt.getVersion() == Version.V3) {
            WriteCharacteristic writeV3 = new WriteCharacteristic(data, writeCallback);
            writeV3.setCode(-12);
            writeV3.setTimeout(timeOut);
            execute(writeV3);
        } else {
            if (connectionListener != null) {
                connectionListener.onError(new BRTThrowable("不支持该设备的写入操作!", 0));
            }
        }
    }

    /**
     * Makes the command current, replacing any previous one, and wires it up. The callback is
     * attached before bleGatt is handed over, so anything setBleGatt sets in motion can already
     * report back.
     */
    private void execute(BaseCommand command) {
        currentCommand = command;
        currentCommand.setCallback(commandCallback);
        currentCommand.setBleGatt(bleGatt);
    }

    /**
     * Public entry that runs an arbitrary command only when none is current, returning false
     * otherwise. It checks neither the link nor initialisation, so bleGatt may still be null.
     */
    public boolean executeCommand(BaseCommand command){
        if (currentCommand != null){
            return false;
        }
        execute(command);
        return true;
    }

    /**
     * Sends a V3 text command as a SendCommand tagged -13. On success the handler calls its
     * notifyFinish.
     */
    public void executeCB2(String s, String meta, ZalvaNiaCommandCB2Listener listener){
        if (getBluetoothGatt() == null) {
            if (connectionListener != null) {
                connectionListener.onError(new BRTThrowable("请连接设备后重试!", 0));
            }
            return;
        }

        if (!getInitSuccess()){
            if (connectionListener != null) {
                //返回错误信息
                connectionListener.onError(new BRTThrowable("设备连接中,请稍后重试!", 0));
            }
            return;
        }

        if (bleGatt.getVersion() == Version.V3) {
            SendCommand command = new SendCommand(s, meta, listener);
            command.setCode(-13);
            execute(command);
        } else {
            if (connectionListener != null) {
                connectionListener.onError(new BRTThrowable("不支持该设备的写入操作!", 0));
            }
        }
    }

    /**
     * Requires a non-null listener, which is called directly. UNKNOWN and V1 are rejected through
     * that listener. V3 runs head, body and tail commands followed by a version read, and V2 runs
     * header and body. No code is set, so the handler only logs success, and progress reaches the
     * caller through the listener given to each command.
     */
    public void updateFirmWare(FirmwareData wareData, ZalvaNiaFirmWareUpdateListener listener){
        Version version = Version.UNKNOWN;
        if (bleGatt != null){
            version = bleGatt.getVersion();
        }
        if (version == Version.UNKNOWN || version == Version.V1){
            listener.onError(new BRTThrowable("不支持该设备升级！", 0));
            return;
        }
        if (version == Version.V3){
            List<BaseCommand> commandList = new ArrayList<>();
            commandList.add(new FirmwareHeadCommand(wareData,listener));
            commandList.add(new FirmwareWriteCommand(wareData,listener));
            commandList.add(new FirmwareTailCommand(wareData,listener));
            commandList.add(new FirmwareVersionReader());
            BatchCommand commands = new BatchCommand(commandList.toArray(new BaseCommand[1]));
            execute(commands);
        }
        if (version == Version.V2){
            List<BaseCommand> commandList = new ArrayList<>();
            commandList.add(new FirmwareHeaderWriter(wareData,listener));
            commandList.add(new FirmwareWriter(wareData,listener));
            BatchCommand commands = new BatchCommand(commandList.toArray(new BaseCommand[1]));
            execute(commands);
        }
        if (version == Version.V1){
            List<BaseCommand> commandList = new ArrayList<>();
            commandList.add(new com.zalvania.sdk.command.v1.FirmwareHeaderWriter(wareData,listener));
            commandList.add(new com.zalvania.sdk.command.v1.FirmwareWriter(wareData,listener));
            BatchCommand commands = new BatchCommand(commandList.toArray(new BaseCommand[1]));
            execute(commands);
        }
    }

    // 查询固件升级信息
    public void checkBeaconFirmWare(final ZalvaNiaUpdateListener mListener) {
        Version version = Version.UNKNOWN;
        if (bleGatt != null){
            version = bleGatt.getVersion();
        }
        if (version == Version.UNKNOWN){
            Hardware hardware = new Hardware();
            hardware.setNeedUpdate(false);
            mListener.onFirmWareUpdate(hardware);
            return;
        }
        final Version finalVersion = version;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<>();
                String type = null;

                /**
                 * v1 设备 version 不需要转换
                 */
                if (finalVersion == Version.V1){
                    // V1 sends the hardware type as a plain decimal string.
                    type = beacon.getHardwareType() + "";
                }else{
                    // Other versions send the low 16 bits as four hex digits, high byte first. For
                    // example, type 258 becomes "0102".
                    type = String.format("%02x%02x", (byte) ((beacon.getHardwareType() >> 8) & 0xff),
                            (byte) (beacon.getHardwareType() & 0xff));
                }

                params.add(new BasicNameValuePair(
                        "hardwareType", type));
                params.add(new BasicNameValuePair("firmwareNum",
                        beacon.getFirmwareNum() + ""));

                BRTHttpRequest request = new BRTHttpRequest(context);
                String json = request.requestHttpPost(
                        "https://sdk.vendor.example/rest/version/deviceVersion", params);

                Hardware hardware = new Hardware();
                // An empty response leaves the Hardware at its defaults. A JSON error keeps
                // whatever fields were parsed before it, with 0 or null for the rest.
                if (!TextUtils.isEmpty(json)) {
                    int firmwareNum = 0;
                    String firmwareBUrl = null;
                    String firmwareAUrl = null;
                    try {
                        JSONObject jsonObject = new JSONObject(json);

                        if (!jsonObject.isNull("firmwareNum")) {
                            firmwareNum = jsonObject.getInt("firmwareNum");
                        }

                        if (!jsonObject.isNull("firmwareBUrl")) {
                            firmwareBUrl = jsonObject.getString("firmwareBUrl");
                        }

                        if (!jsonObject.isNull("firmwareAUrl")) {
                            firmwareAUrl = jsonObject.getString("firmwareAUrl");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    hardware.setFirmwareNum(firmwareNum);
                    hardware.setFirmwareAUrl(firmwareAUrl);
                    hardware.setFirmwareBUrl(firmwareBUrl);
                    hardware.setHardwareType(beacon.getHardwareType());

                    // 判断是否需要更新固件
                    if (beacon.getFirmwareNum() < firmwareNum) {
                        hardware.setNeedUpdate(true);
                    }
                }
                if (mListener != null) {
                    mListener.onFirmWareUpdate(hardware);
                }
            }
        }).start();
    }

    // 固件升级
    public void updateBeaconFirmWare(final Hardware hardware, final
    ZalvaNiaFirmWareUpdateListener listener) {
        if (hardware == null) {
            return;
        }
        if (!hardware.isNeedUpdate()) {
            listener.onError(new BRTThrowable("当前为最新固件，不需要更新。", 4));
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] hardwardBytes = null;
                // The parity of the target firmware number picks the image: even uses the B URL
                // and odd the A URL. For example, number 7 loads A.
                if (hardware.getFirmwareNum() %2 == 0) {
                    L.d("B");
                    // A copy already stored under the app's data path is used when it exists,
                    // otherwise the image is downloaded from the URL.
                    if (UtilFile.exitesFile(context, hardware.getFirmwareBUrl())) {
                        hardwardBytes = UtilFile.file2Byte(StorageUtils.getDataPath(context,
                                hardware.getFirmwareBUrl()).getPath());
                        L.d("B=exitesFile");
                    } else {
                        L.d("B=not exitesFile");
                        hardwardBytes = UtilFile.url2Byte(context,
                                hardware.getFirmwareBUrl());
                    }
                } else {
                    L.d("A");
                    if (UtilFile.exitesFile(context, hardware.getFirmwareAUrl())) {
                        hardwardBytes = UtilFile.file2Byte(StorageUtils.getDataPath(context,
                                hardware.getFirmwareAUrl()).getPath());
                        L.d("A=exitesFile");
                    } else {
                        L.d("A=not exitesFile");
                        hardwardBytes = UtilFile.url2Byte(context,
                                hardware.getFirmwareAUrl());
                    }
                }

                // A failed load or download ends with error 1002, before the connection is
                // touched.
                if (hardwardBytes == null) {
                    if (listener != null) {
                        listener.onError(new BRTThrowable("下载固件失败", 1002));
                    }
                    return;
                }
                System.out.println("固件长度：" + hardwardBytes.length);

                Version version = Version.UNKNOWN;
                if (bleGatt != null){
                    version = bleGatt.getVersion();
                }
                // wareType is 3, 2 or 1 for the current version, and stays 0 if the connection
                // dropped while the image was loading.
                int wareType = 0;
                if (version == Version.V3){
                    wareType = 3;
                }else if (version == Version.V2){
                    wareType = 2;
                }else if (version == Version.V1){
                    wareType = 1;
                }

                final FirmwareData firmwareData = new FirmwareData();
                firmwareData.setWareType(wareType);
                firmwareData.setBytes(hardwardBytes);
                firmwareData.setHardwareType(hardware.getHardwareType());
                firmwareData.setFirmwareNum(hardware.getFirmwareNum());

                // Posting to the handler runs execute on the same thread as the other state
                // changes. updateFirmWare re-reads the version there, so a connection lost in the
                // meantime is rejected.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateFirmWare(firmwareData, listener);
                    }
                });
            }
        }).start();
    }

    /**
     * Callbacks from a handle other than the current one are closed and ignored. A connected state
     * starts service discovery. A disconnected state closes this side and schedules BLE_DISCONNECT
     * 500 ms later.
     */
    private synchronized void processConnectionStateChange(BluetoothGatt gatt, int status, int
            newState) {
        if (gatt != getBluetoothGatt()) {
            gatt.close();
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            log("查找远程设备服务!");
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            log("设备连接中断!");
            // Captured before closeGatt, which resets initSuccess. The result is -1 after a
            // completed initialisation and 129 during setup.
            int backStatus = initSuccess ? -1 : 129;
            closeGatt();

            handler.sendMessageDelayed(handler.obtainMessage(BLE_DISCONNECT, backStatus, 0), 500);
        }
    }

    /**
     * Stale handles are closed as above. Discovery failure is reported as invalid device 100, and
     * a BleGatt whose version is UNKNOWN as 101. Otherwise BLE_CONNECT_SUCCESS moves
     * initialisation onto the handler thread.
     */
    private synchronized void processServicesDiscovered(BluetoothGatt gatt, int status) {
        if (gatt != getBluetoothGatt()) {
            gatt.close();
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            log("无法获取设备的服务接口!");
            onInvalidDevice(100, "无法获取该设备的服务接口!");
            return;
        }

        bleGatt = new BleGatt(beacon, gatt);
        if (bleGatt.getVersion() == Version.UNKNOWN) {
            log("目标设备不支持后续操作!");
            onInvalidDevice(101, "目标设备不支持后续操作!");
            return;
        }
        handler.sendMessage(handler.obtainMessage(BLE_CONNECT_SUCCESS));
    }

    /**
     * Closes first because closeGatt clears the message queue, which would remove a message posted
     * before it. Only errid reaches the listener; errsg travels in obj but is not read.
     */
    private void onInvalidDevice(int errid, String errsg) {
        closeGatt();
        handler.sendMessage(handler.obtainMessage(BLE_INVALID_DEVICE, errid, 0, errsg));
    }

    /**
     * Runs on binder threads. Each event is logged as hex, forwarded to the current command if
     * there is one, and, except for descriptor writes, mirrored to the listener with the
     * characteristic UUID as a string.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            processConnectionStateChange(gatt, status, newState);

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            processServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int
                status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            byte[] data = descriptor.getValue();
            // The one-byte substitute feeds only the log line. The command and the listener still
            // receive the descriptor or characteristic itself.
            if (data == null) {
                data = new byte[1];
            }
            System.out.println("onDescriptorWrite: " + String.valueOf(Hex.encodeHex(data)));
            if (currentCommand == null) {
                return;
            }
            currentCommand.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            byte[] data = characteristic.getValue();
            if (data == null) {
                data = new byte[1];
            }
            System.out.println("onCharacteristicRead: " + status + " dataHex: " + String.valueOf
                    (Hex.encodeHex(data)));
            if (currentCommand != null) {
                currentCommand.onCharacteristicRead(gatt, characteristic, status);
            }

            if (connectionListener != null) {
                // The listener receives the raw getValue result, which can be null even though the
                // log line used a substitute.
                connectionListener.onCharacteristicRead(characteristic.getUuid().toString(), status,
                        characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            byte[] data = characteristic.getValue();
            if (data == null) {
                data = new byte[1];
            }
            System.out.println("onCharacteristicWrite: " + status + " dataHex: " + String.valueOf
                    (Hex.encodeHex(data)));
            if (currentCommand != null) {
                currentCommand.onCharacteristicWrite(gatt, characteristic, status);
            }

            if (connectionListener != null) {
                connectionListener.onCharacteristicWrite(characteristic.getUuid().toString(),
                        status, characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] data = characteristic.getValue();
            if (data == null) {
                data = new byte[1];
            }
            System.out.println("onCharacteristicChanged: " + String.valueOf(Hex.encodeHex(data)));
            if (currentCommand != null) {
                currentCommand.onCharacteristicChanged(gatt, characteristic);
            }

            if (connectionListener != null) {
                // onCharacteristicChanged carries no status, so the listener always receives 0
                // here.
                connectionListener.onCharacteristicChanged(characteristic.getUuid().toString(), 0,
                        characteristic.getValue());
            }
        }
    };

    /**
     * Turns command outcomes into handler messages. The init batch (-1) maps to
     * BLE_CONNECT_INIT_SUCCESS, and every other success maps to BLE_COMMAND_SUCCESS with the
     * command in obj.
     */
    private BaseCommand.CommandCallback commandCallback = new BaseCommand.CommandCallback() {

        @Override
        public void onSuccess(BaseCommand command) {
            if (command.getCode() == -1) {
                handler.sendMessage(handler.obtainMessage(BLE_CONNECT_INIT_SUCCESS, command));
            } else {
                handler.sendMessage(handler.obtainMessage(BLE_COMMAND_SUCCESS, command));
            }
        }

        @Override
        public void onFailure(BaseCommand command, int errcode, String errmsg) {
            log(errmsg);
            // Failures from a command that is no longer current, for example one replaced by a
            // later execute, are logged only.
            if (command == currentCommand) {
                handler.sendMessage(handler.obtainMessage(BLE_COMMAND_ERROR, errmsg));
                // Error code 1 also closes the connection and schedules BLE_DISCONNECT with arg1
                // -8 after 500 ms. A failed init batch without this code leaves the connection
                // unready until the timeout fires.
                if (errcode == 1) {
                    //关闭连接
                    closeGatt();
                    handler.sendMessageDelayed(handler.obtainMessage(BLE_DISCONNECT,
                            -8, 0), 500);
                }
            }
        }
    };

    /**
     * 上传Beacon的信息
     * @param uploadBeacon 需要上传的beacon参数
     */
    private void uploadBeaconInfo(ZalvaNia uploadBeacon) {
        if (uploadBeacon == null) {
            return;
        }

        final Bundle args = new Bundle();
        args.putParcelable("key_upload_beacon", uploadBeacon);

        StringBuilder sb = new StringBuilder();
        sb.append("5.1.0");

        String remark = "";
        executor.submit(new Runnable() {
            @Override
            public void run() {

                ZalvaNia beacon = args.getParcelable("key_upload_beacon");

                try {
                    List<NameValuePair> params = new ArrayList<>();
                    // Only the device id comes from the bundled parameter: its MAC with colons
                    // removed, in lower case. The other fields are read from this connection's
                    // beacon when the task runs.
                    params.add(new BasicNameValuePair("id", beacon.getMacAddress()
                            .replaceAll(":", "").toLowerCase()));
                    // appKey is read when the task runs, so a setAppKey call made before then
                    // changes the value that is sent.
                    params.add(new BasicNameValuePair("appkey", appKey));
                    params.add(new BasicNameValuePair("name", ZalvaNiaConnectionV2.this.beacon
                            .getName()));
                    params.add(new BasicNameValuePair("uuid", ZalvaNiaConnectionV2.this.beacon
                            .getUuid()));
                    params.add(new BasicNameValuePair("major", String.valueOf(ZalvaNiaConnectionV2.this
                            .beacon.getMajor())));
                    params.add(new BasicNameValuePair("minor", String.valueOf(ZalvaNiaConnectionV2.this
                            .beacon.getMinor())));
                    params.add(new BasicNameValuePair("measuredPower", String.valueOf
                            (ZalvaNiaConnectionV2.this
                            .beacon.getMeasuredPower())));
                    params.add(new BasicNameValuePair("intervalMillis", String.valueOf
                            (ZalvaNiaConnectionV2.this.beacon.getAdIntervalMillis())));
                    // The transmit power is converted with the V3 mapping for every device version
                    // before it is sent.
                    params.add(new BasicNameValuePair("tx", String.valueOf(Util
                            .matchTXValueV3(ZalvaNiaConnectionV2.this
                                    .beacon.getTxPower()))));
                    params.add(new BasicNameValuePair("led", "0"));
                    params.add(new BasicNameValuePair("pattern", String.valueOf(ZalvaNiaConnectionV2.this.beacon
                            .getDeviceMode())));
                    params.add(new BasicNameValuePair("temperature", String.valueOf
                            (ZalvaNiaConnectionV2.this.beacon.getTemperature())));
                    params.add(new BasicNameValuePair("electricity", String.valueOf
                            (ZalvaNiaConnectionV2.this.beacon.getBattery())));
                    params.add(new BasicNameValuePair("hardwareType", String.valueOf
                            (ZalvaNiaConnectionV2.this.beacon.getHardwareType())));
                    params.add(new BasicNameValuePair("firmwareNum", String.valueOf
                            (ZalvaNiaConnectionV2.this.beacon.getFirmwareNum())));
                    params.add(new BasicNameValuePair("remark", remark));
                    params.add(new BasicNameValuePair("lng", "0"));
                    params.add(new BasicNameValuePair("lat", "0"));
                    params.add(new BasicNameValuePair("addr", ""));

                    BRTHttpRequestV2 request = new BRTHttpRequestV2();
                    request.requestHttpPost("https://sdk.vendor.example/rest/analyse/insertDeviceInfo", params);
                } catch (Exception e) {
                    // 上传失败时忽略
                }
            }
        });
    }

    public static final String DEBUG_TAG = "BRTBeaconConnectionV2";

    private void log(String log) {
        // All connection-state messages go to Log.d under DEBUG_TAG, while GATT data and command
        // results use System.out.
        Log.d(DEBUG_TAG, log);
    }

    /**
     * Two threads shared by every upload from this connection. Uploads beyond two in flight wait
     * in the pool's queue.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(2);
}
