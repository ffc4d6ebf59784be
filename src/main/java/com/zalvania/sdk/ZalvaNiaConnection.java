/*
 * Runs one Bluetooth LE session with one beacon: connect() registers mBleReceiver and asks the
 * IBle transport to connect, then service discovery indexes the characteristics, picks the
 * protocol generation (V1, V2, V3) and firmware channel, reports CONNECTED and writes the app key.
 * mBleReceiver routes each read, write and notification event. The hasReadBeacon and
 * hasWriteBeacon flags decide whether an event decodes fields (initBeacon), confirms written ones
 * (updateBeacon) or feeds the current WriteCallback. Reads and writes drain queues one request per
 * event, ending in onBeaconRead or onBeaconWrite. Firmware checks and updates run on worker
 * threads through chained WriteCallbacks.
 */
package com.zalvania.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.zalvania.sdk.callback.ZalvaNiaConnectionListener;
import com.zalvania.sdk.callback.ZalvaNiaFirmWareUpdateListener;
import com.zalvania.sdk.callback.ZalvaNiaUpdateListener;
import com.zalvania.sdk.callback.WriteCallback;
import com.zalvania.sdk.net.BRTHttpRequest;
import com.zalvania.sdk.utils.BRTBeacons;
import com.zalvania.sdk.utils.EddyStone;
import com.zalvania.sdk.utils.L;
import com.zalvania.sdk.utils.StorageUtils;
import com.zalvania.sdk.utils.Util;
import com.zalvania.sdk.utils.UtilFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Status codes reach listeners as plain ints. Besides the constants below, the code passes 19 when
 * app-key authentication fails, 129 when service discovery fails and 133 when the link drops
 * before services were listed. It passes -1 for one request-failure case, and -2, -3, -5 and -7 to
 * WriteCallback errors. The DefaultLocale suppression covers the toUpperCase and String.format
 * calls made without an explicit locale.
 */
@SuppressLint("DefaultLocale")
public class ZalvaNiaConnection {
    /**
     * CONNECTED and DISCONNECTED are the first argument of onConnectedState. SUCCESS and FAILURE
     * go to onBeaconWrite, and FAILURE is also the error code when no firmware update is needed.
     * INVALID_HARDWARE is both a disconnect status and an error code when no known key
     * characteristic or firmware channel was found.
     */
    public static final int CONNECTED = 1;
    public static final int DISCONNECTED = 2;
    public static final int SUCCESS = 3;
    public static final int FAILURE = 4;
    public static final int TIMEOUT = 5;
    public static final int INVALID_HARDWARE = 6;

    /**
     * Used to register and unregister the receiver, to read the stored app key, and for HTTP
     * requests and firmware file access.
     */
    private Context mContext;
    /**
     * Transport for every connect, disconnect, service lookup, read, write and notification
     * request; the receiver handles the broadcasts carrying results for this device's address.
     */
    private IBle iBle;

    /**
     * Beacon object this connection both reads from and updates. Its address, mode bytes and
     * current values fill gaps in writes, and decoded or confirmed fields are stored back into it.
     * onBeaconRead and onBeaconWrite hand back this same instance.
     */
    private ZalvaNia mBeacon;
    private String mDeviceAddress;

    /**
     * May be null; every use of this field is null-checked.
     */
    private ZalvaNiaConnectionListener mListener;

    /**
     * True only between connected(), which runs after discovery finds a known key characteristic,
     * and onDeviceDisconnected. A GATT link with no recognised services never sets it; connect()
     * and the write builders test it.
     */
    private boolean mConnected;
    /**
     * Starts true when the beacon's device mode is 0, so no key check is needed. Otherwise it
     * turns true after a successful V1/V2 key write or a V3 0x03 notification. It gates readBeacon
     * and writeCharacteristicV3.
     */
    private boolean mAuthentication;
    /**
     * Guards registration of mBleReceiver, so connect() registers it once and unregistering
     * happens only while it is registered.
     */
    private boolean mRegisterReceiver;
    /**
     * Reset to UNKNOWN at every discovery and set from the first key characteristic found.
     * readBeacon, writeBeacon, firmware framing and the disconnect status all branch on it.
     */
    private Version version = Version.UNKNOWN;
    //wareType = 0:未知, 1:V1固件升级特征, 2:V2固件升级特征, 3:V3消息通道
    private int wareType = 0;

    /**
     * Characteristics whose upper-case UUID is a key of the V1 or V2 BRTCHARSUUIDS maps; its
     * values become the V1/V2 read queue.
     */
    private HashMap<String, BleGattCharacteristic> BeaconCharas = new HashMap<>();
    /**
     * Every discovered characteristic, keyed by its upper-case UUID string.
     * getBleGattCharacteristic looks up here, so a lookup for an absent UUID gives null.
     */
    private HashMap<String, BleGattCharacteristic> AllCharas = new HashMap<>();

    /**
     * V1/V2 read queue; readCharacteristics takes one entry per read event until it is empty.
     */
    private LinkedList<BleGattCharacteristic> toFetch;
    /**
     * V3 read queue of message ids. Each id is sent on the V3 channel, and its answer arrives as a
     * notification.
     */
    private LinkedList<Byte> toFetchV3;
    /**
     * Write queue for all three generations, despite its name. Each writeValues method replaces it
     * with a new list, the V2 helpers append to it, and writeCharacteristicsV3 drains it.
     */
    private LinkedList<BeaconValue> toFetchWriteV3;

    /**
     * Hex string of 32 characters, decoded to 16 bytes for the key write (17 for V1, which appends
     * "01"). initAPPKEY replaces it with a stored preference, and setAppKey with a given key, only
     * when that holds exactly 32 characters.
     */
    private String APPKEY = "00000000000000000000000000000000";

    /**
     * Single slot for the caller waiting on a raw write. writeCharacteristicV3, writeNotify and
     * writeBlock each overwrite it, and the receiver sends write status and routed notifications
     * to whichever callback was set last.
     */
    private WriteCallback mWriteCallback;
    /**
     * Config of the write in progress; updateBeacon copies its fields into mBeacon as the beacon
     * confirms each write. The write builders fill fields the caller left unset with the beacon's
     * current values, so that copy does not store placeholders.
     */
    private ZalvaNiaConfig tempConfig;
    /**
     * Last URL accepted by setEddyStoneURL; updateBeacon uses it instead of tempConfig when the V2
     * URL write is confirmed.
     */
    private String EddyStoneURL;
    /**
     * Count of failed key writes in a row. The third failure resets it to 0 and disconnects with
     * status 19.
     */
    private int AnthCount = 0;
    private int errorCount = 0;
    private String errorLog = "";

    /**
     * True when the beacon reports a non-zero device mode at construction; it only seeds
     * mAuthentication.
     */
    private boolean needCheckAppKey = false;

    /**
     * Binds the connection to one beacon address; nothing is sent until connect(). The write queue
     * is not created here but by the first writeBeacon call.
     */
    public ZalvaNiaConnection(Context context, IBle iBle, ZalvaNia beacon,
                               ZalvaNiaConnectionListener listener) {
        mContext = context;
        this.iBle = iBle;
        mBeacon = beacon;
        mDeviceAddress = beacon.getMacAddress();
        mListener = listener;
        toFetch = new LinkedList<>();
        toFetchV3 = new LinkedList<>();
        needCheckAppKey = beacon.getDeviceMode() != 0;
        mAuthentication = !needCheckAppKey;
        // Runs last so that a valid stored key overrides the field's initial value; it needs
        // mContext, which is assigned first.
        initAPPKEY();
    }

    /**
     * Reads the "APPKEY" entry from the private preferences file. A missing, empty or wrong-length
     * entry leaves APPKEY unchanged, so a stored value of 31 characters is ignored. Hex validity
     * is not checked here; a non-hex key makes the later key write skip.
     */
    private void initAPPKEY() {
        SharedPreferences preferences = mContext.getSharedPreferences("BRTBEACONMANAGER",
                Context.MODE_PRIVATE);
        String key = preferences.getString("APPKEY", null);
        if (!TextUtils.isEmpty(key) && key.length() == 32) {
            APPKEY = key;
        }
    }

    /**
     * Registered by connect() and unregistered on disconnection. As a receiver registered without
     * a handler, onReceive runs on the main thread, and so do the 50 ms Handler posts and the
     * write-callback chains it starts.
     */
    private final BroadcastReceiver mBleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle extras = intent.getExtras();
            // Events for any other address are dropped, so several connections can listen to the
            // same broadcasts.
            if (!mDeviceAddress.equals(extras.getString("ADDRESS"))) {
                return;
            }
            // Upper-cased to match the map keys and the UUID constants, which are all compared as
            // upper-case strings.
            String uuid = extras.getString("UUID");
            if (uuid != null) {
                uuid = uuid.toUpperCase();
            }
            final int status = extras.getInt("STATUS");

            final String action = intent.getAction();
            switch (action) {
                // The raw link coming up is ignored. CONNECTED is reported only after services are
                // discovered and a known key characteristic is found.
                case "com.brtbeaconsdk.sdk.ble.gatt_connected":
                    break;
                case "com.brtbeaconsdk.sdk.ble.gatt_disconnected":
                    // The checks pick the reported status in order. A drop before services were
                    // listed gives 133, and a device with no known key characteristic gives
                    // INVALID_HARDWARE (displayGattServices disconnects it itself). A key written
                    // but not accepted gives 19 and clears hasCheckAppKey. Anything else passes
                    // the transport's status through.
                    if (!hasDisplayGattServices) {
                        onDeviceDisconnected(133);
                        return;
                    }

                    if (version == Version.UNKNOWN) {
                        onDeviceDisconnected(INVALID_HARDWARE);
                        return;
                    }
                    if (hasCheckAppKey && !mAuthentication) {
                        hasCheckAppKey = false;
                        onDeviceDisconnected(19);
                        return;
                    }

                    onDeviceDisconnected(status);
                    break;
                // A failed discovery is reported through onDeviceDisconnected with status 129,
                // which also unregisters the receiver.
                case "com.brtbeaconsdk.sdk.ble.service_discovered":
                    boolean discovered = extras.getBoolean("VALUE");
                    if (!discovered) {
                        onDeviceDisconnected(129);
                        return;
                    }
                    displayGattServices(getIble().getServices(mDeviceAddress));
                    break;
                // Request type 0 with reason 1 is turned into a disconnection with status -1. Any
                // other failure goes to onError with the reason as its code, and the connection
                // state is left as it is.
                case "com.brtbeaconsdk.sdk.ble.request_failed":
                    int type = extras.getInt("REQUEST");
                    int statu = extras.getInt("REASON");
                    L.e("BLE_REQUEST_FAILED：request_type:" + type + ",statu:(" + statu + ")");
                    switch (type) {
                        case 0:
                            if (statu == 1) {
                                onDeviceDisconnected(-1);
                            } else if (mListener != null) {
                                mListener.onError(new BRTThrowable("请求类型" + type, statu));
                            }
                            break;
                        default:
                            if (mListener != null) {
                                mListener.onError(new BRTThrowable("请求类型" + type, statu));
                            }
                            break;
                    }
                    break;
                // The listener sees every read first. Reads of the V3 channel are not decoded
                // here; other values go to initBeacon, and while a V1/V2 read is running the next
                // queued characteristic is requested.
                case "com.brtbeaconsdk.sdk.ble.characteristic_read":
                    if (mListener != null) {
                        mListener.onCharacteristicRead(uuid, status,
                                extras.getByteArray("VALUE"));
                    }
                    if (uuid != null && !isAuthSeedCharacteristicV3(uuid)) {
                        byte[] val = extras.getByteArray("VALUE");
                        initBeacon(uuid, val);
                        if (hasReadBeacon) {
                            readCharacteristics();
                        }
                    }
                    break;
                case "com.brtbeaconsdk.sdk.ble.characteristic_changed":
                    if (uuid != null) {
                        byte[] val = extras.getByteArray("VALUE");
                        byte msgId = 0x00;
                        // Notifications are framed as a message id in byte 0 and a length in byte
                        // 1. A length from 0 to 18 counts as a normal reply, and anything else as
                        // an error reply for that message id.
                        msgId = val[0];
                        byte length = val[1];
                        int lenth = Utils.byte2Int(new byte[]{length});
                        if (mListener != null) {
                            mListener.onCharacteristicChanged(uuid, status,
                                    extras.getByteArray("VALUE"));
                        }
                        //通知的
                        if (lenth >= 0 && lenth <= 18) {
                            //对于通知包返回 未认证 :成功返回
                            if (!mAuthentication) {
                                // Before authentication, the only normal reply acted on is message
                                // 0x03, the answer to writeAPPKEYV3. It marks the session
                                // authenticated and starts a read that readBeacon had deferred. It
                                // returns early, so this event advances no queue.
                                if (Util.byte2String(msgId).equals(Util.byte2String((byte) 0X03))) {
                                    mAuthentication = true;
                                    if (needReadBeacon) {
                                        needReadBeacon = false;
                                        readBeacon();
                                    }
                                    return;
                                }
                            } else if (hasWriteBeacon) { //写入参数
                                // Once authenticated, a running config write takes the reply
                                // first, then a running read. Otherwise the reply goes to
                                // mWriteCallback whatever its id; 0x18 is a firmware header reply
                                // and 0x19 a block reply.
                                updateBeacon(uuid, val);
                            } else if (hasReadBeacon) {//读取参数
                                initBeacon(uuid, val);
                            } else if (Util.byte2String(msgId).equals(Util.byte2String((byte) 0X18))) { //写入消息头返回
                                if (mWriteCallback != null) {
                                    mWriteCallback.onCharacteristicChanged(uuid, val);
                                }
                            } else if (Util.byte2String(msgId).equals(Util.byte2String((byte) 0X19))) { //写入固件
                                if (mWriteCallback != null) {
                                    mWriteCallback.onCharacteristicChanged(uuid, val);
                                }
                            } else {
                                if (mWriteCallback != null) {
                                    mWriteCallback.onCharacteristicChanged(uuid, val);
                                }
                            }
                        } else {
                            // 错误
                            if (!mAuthentication) {
                                // An error reply to the key message 0x03 while unauthenticated
                                // becomes onError with code 19 and stops here; the connection
                                // stays open.
                                if (msgId == 0x03) {
                                    if (mListener != null) {
                                        mListener.onError(new BRTThrowable("验证APPKEY失败", 19));
                                    }
                                    return;
                                }
                            } else {
                                if (mListener != null) {

                                }
                            }
                            // Error replies reach the current WriteCallback as -5 for firmware
                            // header (0x18) or block (0x19) messages and as -7 for any other id.
                            if (Util.byte2String(msgId).equals(Util.byte2String((byte) 0X18))) { //写入消息头返回
                                if (mWriteCallback != null) {
                                    mWriteCallback.onError(new BRTThrowable("BLE_CHARACTERISTIC_CHANGED-写入固件消息头失败", -5));
                                }
                            } else if (Util.byte2String(msgId).equals(Util.byte2String((byte) 0X19))) { //写入固件
                                if (mWriteCallback != null) {
                                    mWriteCallback.onError(new BRTThrowable("BLE_CHARACTERISTIC_CHANGED-写入固件数据包失败", -5));
                                }
                            } else {
                                if (mWriteCallback != null) {
                                    mWriteCallback.onError(new BRTThrowable("BLE_CHARACTERISTIC_CHANGED-写入失败", -7));
                                }
                            }

                        }
                        // Both flags are checked after either kind of reply. A running V3 read or
                        // write therefore moves to its next queued message once per notification
                        // reaching this point, whether that reply was normal or an error.
                        if (hasReadBeacon) {
                            readCharacteristicsV3();
                        }
                        if (hasWriteBeacon) {
                            writeCharacteristicsV3();
                        }
                    }
                    break;
                case "com.brtbeaconsdk.sdk.ble.characteristic_write":
                    if (uuid != null) {
                        if (mListener != null) {
                            mListener.onCharacteristicWrite(uuid, status,
                                    extras.getByteArray("VALUE"));
                        }
                        //未认证
                        if (!mAuthentication) {
                            //版本v1的合法性校验
                            if (isAuthSeedCharacteristicV1(uuid)) {
                                // V1 key write. GATT_SUCCESS authenticates; if readBeacon deferred
                                // a read, it clears hasCheckAppKey and starts that read. A failure
                                // rewrites the same key, so the beacon gets three tries: failures
                                // one and two rewrite it, and the third resets AnthCount and
                                // disconnects with 19.
                                if (status == BluetoothGatt.GATT_SUCCESS) {
                                    mAuthentication = true;
                                    if (needReadBeacon) {
                                        hasCheckAppKey = false;
                                        readBeacon();
                                    }
                                } else {
                                    AnthCount++;
                                    if (3 == AnthCount) {
                                        AnthCount = 0;
                                        mAuthentication = false;
                                        onDeviceDisconnected(19);
                                    } else {
                                        writeAPPKEY(APPKEY + "01", getBleGattCharacteristic(BrightUuid.BRT_CHARACTERISTIC_KEY_UUID));
                                    }
                                }
                                //版本v2的合法性校验
                            } else if (isAuthSeedCharacteristicV2(uuid)) {
                                // V2 follows the same three-try rule, with the 16-byte key written
                                // without the V1 suffix.
                                if (status == BluetoothGatt.GATT_SUCCESS) {
                                    mAuthentication = true;
                                    if (needReadBeacon) {
                                        hasCheckAppKey = false;
                                        readBeacon();
                                    }
                                } else {
                                    AnthCount++;
                                    if (3 == AnthCount) {
                                        AnthCount = 0;
                                        mAuthentication = false;
                                        onDeviceDisconnected(19);
                                    } else {
                                        writeAPPKEY(APPKEY,
                                                getBleGattCharacteristic(BrightUuidV2.BRT_CHARACTERISTIC_KEY_UUID));
                                    }
                                }

                            } else if (isAuthSeedCharacteristicV3(uuid)) {
                                // For V3 a successful write only means the key frame was
                                // delivered, because authentication waits for the 0x03
                                // notification. Only failures are handled here, with the same
                                // three-try rule.
                                if (status == BluetoothGatt.GATT_SUCCESS) {

                                } else {
                                    AnthCount++;
                                    if (3 == AnthCount) {
                                        AnthCount = 0;
                                        mAuthentication = false;
                                        onDeviceDisconnected(19);
                                    } else {
                                        writeAPPKEYV3(APPKEY,
                                                getBleGattCharacteristic(BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID));
                                    }
                                }
                            }

                            //已认证
                        } else {
                            //v3 的写入返回
                            if (isAuthSeedCharacteristicV3(uuid)) {
                                // Once authenticated, every write to the V3 channel, whether raw,
                                // a firmware frame or a queued config message, reports to
                                // mWriteCallback. Queued V3 config writes advance on their reply
                                // notification instead.
                                if (mWriteCallback != null) {
                                    if (status == BluetoothGatt.GATT_SUCCESS) {
                                        mWriteCallback.onSuccess();
                                    } else {
                                        mWriteCallback.onError(new BRTThrowable("BLE_CHARACTERISTIC_WRITE-写入失败", -5));
                                    }
                                }
                            } else if (isNotifyCharacteristicV1(uuid)) {
                                // The OAD characteristics are used only by firmware updates, so
                                // their writes report to mWriteCallback. With wareType 2 both
                                // header and blocks go to the V2 block characteristic and report
                                // through its branch.
                                if (mWriteCallback != null) {
                                    if (status == BluetoothGatt.GATT_SUCCESS) {
                                        mWriteCallback.onSuccess();
                                    } else {
                                        mWriteCallback.onError(new BRTThrowable("BLE_CHARACTERISTIC_WRITE-消息头写入失败", -5));
                                    }
                                }
                            } else if (isBlockCharacteristicV1(uuid)) {
                                if (mWriteCallback != null) {
                                    if (status == BluetoothGatt.GATT_SUCCESS) {
                                        mWriteCallback.onSuccess();
                                    } else {
                                        mWriteCallback.onError(new BRTThrowable("BLE_CHARACTERISTIC_WRITE-固件写入失败", -5));
                                    }
                                }
                            } else if (isBlockCharacteristicV2(uuid)) {
                                if (mWriteCallback != null) {
                                    if (status == BluetoothGatt.GATT_SUCCESS) {
                                        mWriteCallback.onSuccess();
                                    } else {
                                        mWriteCallback.onError(new BRTThrowable("BLE_CHARACTERISTIC_WRITE-固件写入失败", -5));
                                    }
                                }
                            } else {

                                // Other characteristics hold V1/V2 config fields. A successful
                                // write confirms the field through updateBeacon, or re-decodes it
                                // during a read. The write queue advances whatever the status, so
                                // a failed field leaves mBeacon unchanged and the next field is
                                // still sent.
                                if (status == BluetoothGatt.GATT_SUCCESS) {
                                    byte[] val = extras.getByteArray("VALUE");
                                    if (hasWriteBeacon) {
                                        updateBeacon(uuid, val);
                                    } else if (hasReadBeacon) {
                                        initBeacon(uuid, val);
                                    }
                                }
                                //写入beacon
                                if (hasWriteBeacon)
                                    writeCharacteristicsV3();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private IBle getIble() {
        return iBle;
    }


    /**
     * 成功写入参数时参数更新
     *
     * @param uuid
     * @param val
     */
    protected void updateBeacon(String uuid, byte[] val) {
        // V3 confirmations. Byte 1 counts the whole frame, so the payload length is byte 1 minus
        // 2: a length byte of 6 gives 4 and needs at least 6 bytes in val. Payloads above 18
        // bytes, below 0 or running past val are ignored. Each write id is one above the matching
        // read id in initBeacon (0x05 for the 0x04 UUID, and so on), and mBeacon takes the values
        // from tempConfig.
        if (uuid.equals(BrightMsgID.BRT_CHARACTERISTIC_READ_NOTICE_UUID.toString().toUpperCase())) {
            if (val.length >= 2) {
                // 消息号
                byte msgId = (byte) val[0];
                // 长度
                byte length = val[1];

                int lenth = Utils.byte2Int(new byte[]{length}) - 0x02;

                if (lenth > 18 || lenth < 0 || lenth + 2 > val.length)
                    return;

                byte[] value = new byte[lenth];
                System.arraycopy(val, 2, value, 0, lenth);
                switch (msgId) {
                    case 0x05:
                        // UUID
                        mBeacon.setUuid(tempConfig.getUuid());
                        break;
                    case 0x07:
                        // Major Minor
                        mBeacon.setMinor(tempConfig.getMinor());
                        mBeacon.setMajor(tempConfig.getMajor());
                        break;
                    case 0x09:
                        // MeasuredPower
                        mBeacon.setMeasuredPower(tempConfig.getMeasuredPower());
                        break;
                    case 0x0B:
                        // TxPower
                        mBeacon.setTxPower(tempConfig.getTxPower());
                        break;
                    case 0x0D:
                        // mode
                        mBeacon.setAdvMode(tempConfig.getAdvMode());
                        mBeacon.setDeviceMode(tempConfig.getdevolMode());
                        mBeacon.setModeByteHiegh(tempConfig.getModeByteHiegh());
                        mBeacon.setModeByteLow(tempConfig.getModeByteLow());
                        break;
                    case 0x0F:
                        // Name
                        mBeacon.setName(tempConfig.getName());
                        break;
                    case 0x11:
                        // AdInterval
                        mBeacon.setAdIntervalMillis(tempConfig.getAdIntervalMillis());
                        break;
                    case 0x13:
                        // BatteryInterval TemperatureInterval
                        mBeacon.setBatteryIntervalMillis(tempConfig.getBatteryIntervalMillis());
                        mBeacon.setTemperatureIntervalMillis(tempConfig.getTemperatureIntervalMillis());
                        break;
                    case 0x17:
                        // EddyStoneUrl
                        mBeacon.setUrl(tempConfig.getUrl());
                        break;
                    default:
                        break;
                }
            }
        } else if (uuid.equals(BrightUuidV2.BRT_CHARACTERISTIC_UUID_UUID.toString().toUpperCase())) {
            //UUID Major Minor
            mBeacon.setUuid(tempConfig.getUuid());
            // The V2 UUID frame carries all three values. setUUIDMajorMinor already filled unset
            // ones into tempConfig, so copying them all keeps the beacon's own values.
            mBeacon.setMajor(tempConfig.getMajor());
            mBeacon.setMinor(tempConfig.getMinor());
        } else if (uuid.equals(BrightUuidV2.BRT_CHARACTERISTIC_NAME_UUID.toString().toUpperCase())) {
            //设备名称
            mBeacon.setName(tempConfig.getName());
        } else if (uuid.equals(BrightUuidV2.BRT_CHARACTERISTIC_POWERANDINTERVAL_UUID.toString().toUpperCase())) {
            //功率 广播间隔
            mBeacon.setTxPower(tempConfig.getTxPower());
            mBeacon.setMeasuredPower(tempConfig.getMeasuredPower());
            mBeacon.setAdIntervalMillis(tempConfig.getAdIntervalMillis());
            mBeacon.setBatteryIntervalMillis(tempConfig.getBatteryIntervalMillis());
            mBeacon.setTemperatureIntervalMillis(tempConfig.getTemperatureIntervalMillis());
            mBeacon.setLightIntervalMillis(tempConfig.getLightIntervalMillis());
            // autoSleep, advertising mode and device mode are copied only when the caller set
            // them. setModePowerInterval fills the numeric fields of tempConfig from the beacon
            // but not these three.
            if (ZalvaNiaConfig.DEFAULTVALUE != tempConfig.isAutoSleepEnable())
                mBeacon.setAutoSleep(tempConfig.isAutoSleepEnable());

            //广播的状态
            if (ZalvaNiaConfig.DEFAULTVALUE != tempConfig.getAdvMode())
                mBeacon.setAdvMode(tempConfig.getAdvMode());
            //开发者模式
            if (ZalvaNiaConfig.DEFAULTVALUE != tempConfig.getdevolMode())
                mBeacon.setDeviceMode(tempConfig.getdevolMode());

        } else if (uuid.equals(BrightUuidV2.BRT_CHARACTERISTIC_DEFAULT_UUID.toString().toUpperCase())) {
            // EddyStoneUrl
            mBeacon.setUrl(EddyStoneURL);
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_NAME_UUID.toString().toUpperCase())) {
            //名称
            mBeacon.setName(tempConfig.getName());
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_MAJOR_UUID.toString().toUpperCase())) {
            //Major
            mBeacon.setMajor(tempConfig.getMajor());
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_MINOR_UUID.toString().toUpperCase())) {
            //Minor
            mBeacon.setMinor(tempConfig.getMinor());
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_UUID_UUID.toString().toUpperCase())) {
            //UUID
            mBeacon.setUuid(tempConfig.getUuid());
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_MEASUREDPOWER_UUID.toString().toUpperCase())) {
            //M值
            mBeacon.setMeasuredPower(tempConfig.getMeasuredPower());
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_TXPOWER_UUID.toString().toUpperCase())) {
            //发射功率
            mBeacon.setTxPower(tempConfig.getTxPower());
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_TXINTERVAL_UUID.toString().toUpperCase())) {
            //广播时间单位ms
            mBeacon.setAdIntervalMillis(tempConfig.getAdIntervalMillis());
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_BATTERY_UUID.toString().toUpperCase())) {
            //电池电量
            mBeacon.setBattery(tempConfig.getAdIntervalMillis());
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_TEMPERATURE_UUID.toString().toUpperCase())) {
            //温度
            mBeacon.setTemperature(tempConfig.getTemperatureIntervalMillis());
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_BATTERYINTERVAL_UUID.toString().toUpperCase())) {
            //电池上传间隔时间单位ms
            mBeacon.setBatteryIntervalMillis(tempConfig.getBatteryIntervalMillis());
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_TEMPERATUREINTERVAL_UUID.toString().toUpperCase())) {
            //温度上传间隔时间单位ms
            mBeacon.setTemperatureIntervalMillis(tempConfig.getTemperatureIntervalMillis());
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_LIGHTINTERVAL_UUID.toString().toUpperCase())) {
            //光强上传间隔时间 单位ms
            mBeacon.setLightIntervalMillis(tempConfig.getLightIntervalMillis());
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_DEVOPUB_UUID.toString().toUpperCase())) {
            mBeacon.setDeviceMode(tempConfig.getdevolMode());
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_AUTO_SLEEP_UUID.toString().toUpperCase())) {
            mBeacon.setAutoSleep(tempConfig.isAutoSleepEnable());
        }
    }

    /**
     * Decodes one read or notification value into mBeacon, choosing the layout by characteristic
     * UUID; unknown UUIDs and null values are ignored. For the V3 notice characteristic the frame
     * is message id, total length and payload, and the id selects the field.
     */
    protected void initBeacon(String uuid, byte[] val) {
        if (val == null)
            return;
        if (uuid.equals(BrightMsgID.BRT_CHARACTERISTIC_READ_NOTICE_UUID.toString().toUpperCase())) {
            if (val.length < 2)
                return;
            byte msgId = val[0];
            byte length = val[1];
            // Here byte 1 is the whole frame length. It is accepted from 2 to 18 and not past the
            // end of val.
            int lenth = Utils.byte2Int(new byte[]{length});

            // The payload is the lenth - 2 bytes after the header, copied into an array of size
            // lenth whose last two bytes stay 0. A length of 6 fills value[0..3] from val[2..5].
            if (lenth > 18 || lenth < 2 || lenth > val.length)
                return;

            byte[] value = new byte[lenth];
            System.arraycopy(val, 2, value, 0, lenth - 2);
            switch (msgId) {
                // Model info: hardware type from payload bytes 0-1 and firmware number from bytes
                // 2-3, both big-endian. Bytes 0x00 0x05 0x01 0x2C give type 5 and firmware 300.
                case 0x01:
                    // 型号
                    int hardwareType = (((int) value[0] << 8) & 0xFF00) | (value[1] & 0xFF);
                    int firmwareNum = (((int) value[2] << 8) & 0xFF00) | (value[3] & 0xFF);
                    mBeacon.setHardwareType(hardwareType);
                    mBeacon.setFirmwareNum(firmwareNum);
                    break;
                // Battery goes through Utils.byte2Int, while temperature is the raw Java byte, so
                // 0xFB reads as -5.
                case 0x02:
                    //  battery  1
                    int battery = Utils.byte2Int(new byte[]{value[0]});
                    mBeacon.setBattery(battery);
                    //   temperature 1
                    int temperature = value[1];
                    mBeacon.setTemperature(temperature);
                    break;
                // Hex.encodeHex gives 32 lower-case hex digits without dashes. A UUID read back
                // therefore lacks dashes, while one confirmed by updateBeacon keeps the form given
                // in the config.
                case 0x04:
                    //  UUID
                    byte[] uuids = new byte[16];
                    System.arraycopy(value, 0, uuids, 0, 16);

                    String prouuid = new String(Hex.encodeHex(uuids));
                    mBeacon.setUuid(prouuid);
                    break;
                // Major is in payload bytes 0-1 and minor in 2-3, the same order writeValuesV3
                // sends with message 0x07.
                case 0x06:
                    // Major 2  Minor  2
                    byte[] majors = new byte[2];
                    System.arraycopy(value, 0, majors, 0, 2);
                    int major = Utils.byte2Int(majors);
                    mBeacon.setMajor(major);

                    byte[] minors = new byte[2];
                    System.arraycopy(value, 2, minors, 0, 2);
                    int minor = Utils.byte2Int(minors);
                    mBeacon.setMinor(minor);
                    break;
                // Measured power is Utils.byte2Int of the byte minus 256, so a decoded 191 becomes
                // -65.
                case 0x08:
                    // MeasuredPower    1
                    int mpower = Utils.byte2Int(new byte[]{value[0]}) - 256;
                    mBeacon.setMeasuredPower(mpower);
                    break;
                // V3 maps the raw level with matchTXValueV3_NEW, while the V2 frame uses
                // matchTXValueV3 and V1 uses matchTXValue.
                case 0x0A:
                    // TxPower  1
                    int txpower = Utils.byte2Int(new byte[]{value[0]});
                    mBeacon.setTxPower(Util.matchTXValueV3_NEW(txpower));
                    break;
                // Payload byte 0 is kept as the high mode byte. Byte 1 holds device mode in bit 0
                // and the advertising state in bits 2-4 (0x04, 0x08, 0x10). Bits 2 and 3 clear
                // give 0; bit 2 alone gives 1 or 2 by bit 4; bit 3 alone gives 3 or 4 by bit 4;
                // both give 5. For example, 0x15 sets bits 0, 2 and 4, giving advMode 2 and device
                // mode 1.
                case 0x0C:
                    // mode 1(高位状态) 1(mode)
                    //广播的状态
                    int advMode = 0;
                    //通过bit位判断广播的状态
                    int bit2 = value[1] & 0x04;
                    int bit3 = value[1] & 0x08;
                    int bit4 = value[1] & 0x10;
                    if (bit2 == 0 && bit3 == 0) {
                        advMode = 0;
                    } else if (bit2 != 0 && bit3 == 0 && bit4 == 0) {
                        advMode = 1;
                    } else if (bit2 != 0 && bit3 == 0 && bit4 != 0) {
                        advMode = 2;
                    } else if (bit2 == 0 && bit3 != 0 && bit4 == 0) {
                        advMode = 3;
                    } else if (bit2 == 0 && bit3 != 0 && bit4 != 0) {
                        advMode = 4;
                    } else if (bit2 != 0 && bit3 != 0) {
                        advMode = 5;
                    }
                    mBeacon.setAdvMode(advMode);

                    //开发者模式
                    int deviceMode = value[1] & 0x01;
                    mBeacon.setDeviceMode(deviceMode);

                    // Both raw bytes are stored so that setModePowerInterval and writeValuesV3 can
                    // change selected bits and send the rest back unchanged.
                    mBeacon.setModeByteHiegh(value[0]);
                    mBeacon.setModeByteLow(value[1]);
                    break;
                // The name is the payload decoded with the platform default charset, then passed
                // through Util.MatchCode.
                case 0x0E:
                    // Name
                    String name = new String(value);
                    mBeacon.setName(Util.MatchCode(name));
                    break;
                case 0x10:
                    // AdInterval 2
                    byte[] advintervals = new byte[2];
                    System.arraycopy(value, 0, advintervals, 0, 2);
                    int advinterval = Utils.byte2Int(advintervals);
                    mBeacon.setAdIntervalMillis(advinterval);
                    break;
                case 0x12:
                    // BatteryInterval  2
                    // TemperatureInterval  2
                    int batteryIntervalMillis = Utils.byte2Int(new byte[]{value[0], value[1]});
                    mBeacon.setBatteryIntervalMillis(batteryIntervalMillis);

                    int temperatureIntervalMillis = Utils.byte2Int(new byte[]{value[2],
                            value[3]});
                    mBeacon.setTemperatureIntervalMillis(temperatureIntervalMillis);
                    break;
                // The URL is decoded only when val holds at least 18 bytes; shorter frames leave
                // the stored URL as it was.
                case 0x16:
                    //  EddyStoneUrl
                    if (val.length >= 18) {
                        String eddystoneurl = new String(value);
                        mBeacon.setUrl(Util.MatchCode(eddystoneurl));
                    }
                    break;
                default:
                    break;
            }
        } else if (uuid.equals(BrightUuidV2.BRT_CHARACTERISTIC_UUID_UUID.toString().toUpperCase())) {
            //读 UUID Major  Minor
            if (val.length >= 20) {
                // The V2 UUID characteristic packs 16 UUID bytes, major at 16-17 and minor at
                // 18-19, the layout setUUIDMajorMinor writes. Values shorter than 20 bytes are
                // ignored.
                byte[] uuids = new byte[16];
                System.arraycopy(val, 0, uuids, 0, 16);
                String prouuid = new String(Hex.encodeHex(uuids));
                mBeacon.setUuid(prouuid);

                byte[] majors = new byte[2];
                System.arraycopy(val, 16, majors, 0, 2);
                int major = Utils.byte2Int(majors);
                mBeacon.setMajor(major);

                byte[] minors = new byte[2];
                System.arraycopy(val, 18, minors, 0, 2);
                int minor = Utils.byte2Int(minors);
                mBeacon.setMinor(minor);
            }
        } else if (uuid.equals(BrightUuidV2.BRT_CHARACTERISTIC_POWERANDINTERVAL_UUID.toString().toUpperCase())) {
            //Tx power
            int tx = 0;
            // The V2 power-and-interval value mirrors setModePowerInterval. Byte 0 is the high
            // mode byte, 1 the mode bits, 2 the tx level and 3 measured power. Then come two-byte
            // advertising, battery, temperature and light intervals at 4, 6, 8 and 10.
            tx = Utils.byte2Int(new byte[]{val[2]});
            mBeacon.setTxPower(Util.matchTXValueV3(tx));
            //mpower
            int ms = Utils.byte2Int(new byte[]{val[3]}) - 256;
            mBeacon.setMeasuredPower(ms);
            //广播间隔
            int advinterval = Utils.byte2Int(new byte[]{val[4], val[5]});
            mBeacon.setAdIntervalMillis(advinterval);

            //电池上传间隔
            int batinterval = Utils.byte2Int(new byte[]{val[6], val[7]});
            mBeacon.setBatteryIntervalMillis(batinterval);

            //温度上传间隔
            int tepinterval = Utils.byte2Int(new byte[]{val[8], val[9]});
            mBeacon.setTemperatureIntervalMillis(tepinterval);

            //光强上传间隔
            int liginterval = Utils.byte2Int(new byte[]{val[10], val[11]});
            mBeacon.setLightIntervalMillis(liginterval);

            //autoSleep
            int autoSleep = (val[1]) & 0x02;
            // autoSleep is the masked bit itself, so it is stored as 0 or 2.
            mBeacon.setAutoSleep(autoSleep);

            //广播的状态
            int advMode = 0;
            //通过bit位判断广播的状态
            int bit2 = val[1] & 0x04;
            // Same advertising-state bit table as the V3 mode message above.
            int bit3 = val[1] & 0x08;
            int bit4 = val[1] & 0x10;
            if (bit2 == 0 && bit3 == 0) {
                advMode = 0;
            } else if (bit2 != 0 && bit3 == 0 && bit4 == 0) {
                advMode = 1;
            } else if (bit2 != 0 && bit3 == 0 && bit4 != 0) {
                advMode = 2;
            } else if (bit2 == 0 && bit3 != 0 && bit4 == 0) {
                advMode = 3;
            } else if (bit2 == 0 && bit3 != 0 && bit4 != 0) {
                advMode = 4;
            } else if (bit2 != 0 && bit3 != 0) {
                advMode = 5;
            }
            mBeacon.setAdvMode(advMode);

            //开发者模式
            int deviceMode = val[1] & 0x01;
            mBeacon.setDeviceMode(deviceMode);

            mBeacon.setModeByteHiegh(val[0]);
            mBeacon.setModeByteLow(val[1]);

        } else if (uuid.equals(BrightUuidV2.BRT_CHARACTERISTIC_NAME_UUID.toString().toUpperCase())) {
            //读取设备名称
            String name = new String(val);
            mBeacon.setName(Util.MatchCode(name));
        } else if (uuid.equals(BrightUuidV2.BRT_CHARACTERISTIC_DEFAULT_UUID.toString().toUpperCase())) {
            //读取eddyStoneURL
            if (val.length > 18) {
                // The V2 URL value keeps its length in byte 18, capped at 18, so a length byte of
                // 10 takes val[0..9]. Values of 18 bytes or fewer are ignored.
                int len = Math.min((val[18]) & 0xff, 18);
                byte[] urls = new byte[len];
                System.arraycopy(val, 0, urls, 0, len);
                String eddystoneurl = new String(urls);
                mBeacon.setUrl(Util.MatchCode(eddystoneurl));
            }
        } else if (uuid.equals(BrightUuidV2.BRT_OAD_CHARACTERISTIC_NOTIFY_UUID.toString().toUpperCase())) {
            //读取版本信息
            int hardwareType = (int) Utils.byte2Int(new byte[]{val[0], val[1]});
            // Version info on the V2 OAD notify characteristic: type in bytes 0-1 and firmware
            // number in bytes 2-3.
            int firmwareNum = (int) Utils.byte2Int(new byte[]{val[2], val[3]});
            mBeacon.setHardwareType(hardwareType);
            mBeacon.setFirmwareNum(firmwareNum);
        } else if (uuid.equals(BrightUuidV2.BRT_CHARACTERISTIC_SENSOR_UUID.toString().toUpperCase())) {
            //电池 温度 光强
            int battery = Utils.byte2Int(new byte[]{val[0]});
            // Sensor value: battery in byte 0 and temperature in byte 1, both through
            // Utils.byte2Int, and light in bytes 2-3.
            int temperature = Utils.byte2Int(new byte[]{val[1]});
            int light = Utils.byte2Int(new byte[]{val[2], val[3]});
            mBeacon.setBattery(battery);
            mBeacon.setTemperature(temperature);
            mBeacon.setLight(light);
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_NAME_UUID.toString().toUpperCase())) {
            //读取设备名称
            String name = new String(val);
            mBeacon.setName(Util.MatchCode(name));
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_MAJOR_UUID.toString().toUpperCase())) {
            //读取Major
            int major = Utils.byte2Int(val);
            // V1 characteristics hold one field each, so the whole value is decoded as that field.
            mBeacon.setMajor(major);
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_MINOR_UUID.toString().toUpperCase())) {
            //读取Minor
            int minor = Utils.byte2Int(val);
            mBeacon.setMinor(minor);
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_UUID_UUID.toString().toUpperCase())) {
            //读取UUID
            String prouuid = new String(Hex.encodeHex(val));
            mBeacon.setUuid(prouuid);
        } else if (uuid.equals(BrightUuid.BRT_OAD_CHARACTERISTIC_VERSION_UUID.toString().toUpperCase())) {
            //读取硬件信息和固件版本信息
            if (val == null) {
                mBeacon.setHardwareType(0);
                mBeacon.setFirmwareNum(0);
                return;
            }
            // V1 version value: fewer than 3 bytes set hardware type and firmware to 0. Otherwise
            // the type is the signed byte 0 and the firmware is bytes 1-2 big-endian, so 0x01 0x00
            // 0x64 gives type 1 and firmware 100.
            if (val.length <= 2) {
                mBeacon.setHardwareType(0);
                mBeacon.setFirmwareNum(0);
                return;
            }
            int hardwareType = (int) val[0];
            int firmwareNum = (((int) val[1] << 8) & 0xFF00) | (val[2] & 0xFF);
            mBeacon.setHardwareType(hardwareType);
            mBeacon.setFirmwareNum(firmwareNum);
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_MEASUREDPOWER_UUID.toString().toUpperCase())) {
            //读取mpower
            int mpower = Utils.byte2Int(val) - 256;
            // Same minus-256 rule as the V3 measured power.
            mBeacon.setMeasuredPower(mpower);
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_TXPOWER_UUID.toString().toUpperCase())) {
            //读取tx值
            int txpower = Utils.byte2Int(val);
            mBeacon.setTxPower(Util.matchTXValue(txpower));
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_TXINTERVAL_UUID.toString().toUpperCase())) {
            //读取广播间隔
            int advinter = Utils.byte2Int(val);
            mBeacon.setAdIntervalMillis(advinter);
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_BATTERY_UUID.toString().toUpperCase())) {
            //读取电池电量
            int battery = Utils.byte2Int(val);
            mBeacon.setBattery(battery);
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_TEMPERATURE_UUID.toString().toUpperCase())) {
            //读取温度
            int temperature = Utils.byte2Int(val);
            mBeacon.setTemperature(temperature);
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_BATTERYINTERVAL_UUID.toString().toUpperCase())) {
            //读取电池上传间隔
            int batteryIntervalMillis = Utils.byte2Int(val);
            mBeacon.setBatteryIntervalMillis(batteryIntervalMillis);
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_TEMPERATUREINTERVAL_UUID.toString().toUpperCase())) {
            //读取温度上传间隔
            int temperatureIntervalMillis = Utils.byte2Int(val);
            mBeacon.setTemperatureIntervalMillis(temperatureIntervalMillis);
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_LIGHTINTERVAL_UUID.toString().toUpperCase())) {
            //读取光强上传间隔
            int lightIntervalMillis = Utils.byte2Int(val);
            mBeacon.setLightIntervalMillis(lightIntervalMillis);
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_DEVOPUB_UUID.toString().toUpperCase())) {
            //读取上传模式
            int mode = Utils.byte2Int(val);
            mBeacon.setDeviceMode(mode);
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_AUTO_SLEEP_UUID.toString().toUpperCase())) {
            int autoSleep = Utils.byte2Int(val);
            mBeacon.setAutoSleep(autoSleep);
        }
    }

    /**
     * Issues the next V1/V2 read 50 ms later. The following call comes from the read event in
     * mBleReceiver, so only one read is in flight. With the queue empty it ends the read and hands
     * mBeacon to onBeaconRead. new Handler() binds to the calling thread's looper, so this must
     * run on a looper thread such as the main thread.
     */
    private void readCharacteristics() {
        if (!toFetch.isEmpty()) {
            final BleGattCharacteristic characteristic = toFetch.remove();
            if (characteristic != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getIble().requestReadCharacteristic(mDeviceAddress,
                                characteristic);
                    }
                }, 50);
            }
        } else {
            hasReadBeacon = false;
            if (mListener != null) {
                mListener.onBeaconRead(mBeacon);
            }
        }
    }

    /**
     * V3 reads are writes: each message id is framed by Util.upload with no payload and written to
     * the V3 channel. The reply notification both decodes the field and calls this method again.
     */
    private void readCharacteristicsV3() {
        if (!toFetchV3.isEmpty()) {
            final Byte msgId = toFetchV3.remove();
            final BleGattCharacteristic characteristic = getBleGattCharacteristic(BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID);
            if (characteristic != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        characteristic.setValue(Util.upload(msgId, null));
                        getIble().requestWriteCharacteristic(mDeviceAddress,
                                characteristic, Util.byte2String(msgId));
                    }
                }, 50);
            }
        } else {
            hasReadBeacon = false;
            if (mListener != null) {
                mListener.onBeaconRead(mBeacon);
            }
        }
    }

    /**
     * True from the start of a writeValues call until its queue drains. While it is set,
     * confirmations go to updateBeacon instead of initBeacon.
     */
    boolean hasWriteBeacon = false;
    /**
     * Characteristic of the write about to be sent. The delayed runnable reads this field when it
     * fires, not its value at scheduling time.
     */
    BleGattCharacteristic currentCharacteristic = null;

    /**
     * Sends the next queued write 50 ms later. Version-3 entries go to the V3 channel; others go
     * to the characteristic named by their UUID string. The next entry is sent from the following
     * write or notification event. When the queue is empty it clears hasWriteBeacon and reports
     * SUCCESS.
     */
    private void writeCharacteristicsV3() {
        if (!toFetchWriteV3.isEmpty()) {
            final BeaconValue value = toFetchWriteV3.remove();
            if (3 == value.getVersion()) {
                currentCharacteristic = getBleGattCharacteristic(BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID);
            } else {
                currentCharacteristic = getBleGattCharacteristic(UUID.fromString(value.getUuid()));
            }
            if (currentCharacteristic != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The third request argument is a label built from the first value byte.
                        currentCharacteristic.setValue(value.getValue());
                        getIble().requestWriteCharacteristic(mDeviceAddress,
                                currentCharacteristic, BRTBeacons.toString(new byte[]{value.getValue()[0]}));
                    }
                }, 50);
            }
        } else {
            hasWriteBeacon = false;
            if (mListener != null) {
                mListener.onBeaconWrite(mBeacon, SUCCESS);
            }
        }
    }

    /**
     * 设备连接断开
     */
    private void onDeviceDisconnected(int status) {
        // Shared end of the disconnect event, failed discovery, a failed type-0 request and
        // rejected keys. It clears the connected flag, drops the receiver so no further events
        // arrive, and reports DISCONNECTED with the given status. Unregister errors are only
        // printed.
        mConnected = false;
        try {
            if (mRegisterReceiver) {
                mContext.unregisterReceiver(mBleReceiver);
                mRegisterReceiver = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mListener != null) {
            mListener.onConnectedState(DISCONNECTED, status);
        }
    }

    /**
     * 根据UUID获取GattCharacteristic
     */
    private BleGattCharacteristic getBleGattCharacteristic(UUID uuid) {
        // Keys are upper-case UUID strings, so the UUID is upper-cased before the lookup; an
        // unknown UUID gives null.
        return AllCharas.get(uuid.toString().toUpperCase());
    }

    /**
     * Set once displayGattServices has a service list. The disconnect handler uses it to tell a
     * drop before discovery (133) from later ones.
     */
    boolean hasDisplayGattServices = false;

    /**
     * Called on each successful discovery. It rebuilds the version, the firmware channel type and
     * the read queues, then starts the session for the version found. A null list leaves
     * everything unchanged, and no callback fires.
     */
    private void displayGattServices(List<BleGattService> gattServices) {
        if (gattServices == null) {
            return;
        }
        String uuid;
        version = Version.UNKNOWN;
        wareType = 0;
        hasDisplayGattServices = true;
        for (BleGattService gattService : gattServices) {
            uuid = gattService.getUuid().toString().toUpperCase();
            List<BleGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BleGattCharacteristic gattCharacteristic : gattCharacteristics) {
                uuid = gattCharacteristic.getUuid().toString().toUpperCase();
                AllCharas.put(uuid, gattCharacteristic);
                // The first characteristic matching any key UUID fixes the version for the rest of
                // the scan; V3 also fixes wareType to 3.
                if (version == Version.UNKNOWN) {
                    if (isAuthSeedCharacteristicV3(uuid)) {
                        wareType = 3;
                        version = Version.V3;
                    } else if (isAuthSeedCharacteristicV2(uuid)) {
                        version = Version.V2;
                    } else if (isAuthSeedCharacteristicV1(uuid)) {
                        version = Version.V1;
                    }
                }

                // Outside V3, the first OAD block characteristic found picks the firmware path: a
                // V2 block gives 2, a V1 block gives 1.
                if (version != Version.V3 && wareType == 0) {
                    if (isBlockCharacteristicV2(uuid)) {
                        wareType = 2;
                    } else if (isBlockCharacteristicV1(uuid)) {
                        wareType = 1;
                    }
                }

                // Characteristics named in the V1/V2 field maps join the read set. Any other
                // characteristic reloads the V3 message-id queue, which is cleared first so
                // repeats do not duplicate it.
                if (BrightUuidV2.BRTCHARSUUIDS.containsKey(uuid)) {
                    BeaconCharas.put(uuid, gattCharacteristic);
                } else if (BrightUuid.BRTCHARSUUIDS.containsKey(uuid)) {
                    BeaconCharas.put(uuid, gattCharacteristic);
                } else {
                    toFetchV3.clear();
                    toFetchV3.addAll(BrightMsgID.MsgIDs);

                }
            }
        }
        // Filled from BeaconCharas after the scan; readBeacon refills it again before each read.
        toFetch.clear();
        toFetch.addAll(BeaconCharas.values());

        // connected() must come before the key write, because writeAPPKEY calls connect() instead
        // of writing when isConnected() is false. V1 keys get the suffix "01".
        switch (version) {
            case V1:
                connected();
                writeAPPKEY(APPKEY + "01", getBleGattCharacteristic(BrightUuid.BRT_CHARACTERISTIC_KEY_UUID));
                break;
            case V2:
                connected();
                writeAPPKEY(APPKEY,
                        getBleGattCharacteristic(BrightUuidV2.BRT_CHARACTERISTIC_KEY_UUID));
                break;
            case V3:
                // V3 enables notifications on the notice characteristic before sending the key
                // frame, since the key's acceptance arrives as a 0x03 notification.
                connected();
                getIble().requestCharacteristicNotification(mDeviceAddress, getBleGattCharacteristic
                        (BrightMsgID.BRT_CHARACTERISTIC_READ_NOTICE_UUID));
                writeAPPKEYV3(APPKEY,
                        getBleGattCharacteristic(BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID));
                break;
            default:
                // No key characteristic was found, so the device is disconnected. When that
                // disconnection event arrives, the receiver reports INVALID_HARDWARE.
                getIble().disconnect(mDeviceAddress);
                break;
        }

    }

    /**
     * Marks the session usable and reports CONNECTED with status 0; authentication may still be
     * pending.
     */
    private void connected() {
        mConnected = true;
        if (mListener != null) {
            mListener.onConnectedState(CONNECTED, 0);
        }
    }

    /**
     * hasReadBeacon is true while a read queue is draining. needReadBeacon records a read
     * requested before the key was accepted, and the authentication handlers then start it.
     */
    boolean hasReadBeacon = false;
    boolean needReadBeacon = false;

    /**
     * 读取
     */
    public void readBeacon() {
        // Runs 800 ms after the call, on the caller's looper. Without a key write and without
        // authentication it reports error 19, marking the read pending only when a listener is
        // set. With a key write pending it only marks the read pending. Otherwise it starts the
        // queue for the current version. An unknown version does nothing, and no callback fires.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!hasCheckAppKey && !mAuthentication) {
                    if (mListener != null) {
                        needReadBeacon = true;
                        BRTThrowable throwable = new BRTThrowable("需要验证APPKEY，验证未通过。", 19);
                        mListener.onError(throwable);
                    }
                    return;
                }

                if (hasCheckAppKey && !mAuthentication) {
                    needReadBeacon = true;
                    return;
                }

                needReadBeacon = false;

                // V1 and V2 read characteristic by characteristic from BeaconCharas; V3 reads by
                // message id over one channel.
                switch (version) {
                    case V1:
                    case V2:
                        hasReadBeacon = true;
                        toFetch.clear();
                        toFetch.addAll(BeaconCharas.values());
                        readCharacteristics();
                        break;
                    case V3:
                        hasReadBeacon = true;
                        toFetchV3.clear();
                        toFetchV3.addAll(BrightMsgID.MsgIDs);
                        readCharacteristicsV3();
                        break;
                    default:
                        break;
                }
            }
        }, 800);

    }

    /**
     * The helpers compare an upper-case UUID string with one constant. For V3 the key
     * characteristic is the general read/write channel, so before authentication any write event
     * on it counts as a key write, and after authentication as a data write.
     */
    private boolean isAuthSeedCharacteristicV2(String uuid) {
        return uuid.equals(BrightUuidV2.BRT_CHARACTERISTIC_KEY_UUID.toString().toUpperCase());
    }

    private boolean isAuthSeedCharacteristicV1(String uuid) {
        return uuid.equals(BrightUuid.BRT_CHARACTERISTIC_KEY_UUID.toString().toUpperCase());
    }

    private boolean isAuthSeedCharacteristicV3(String uuid) {
        return uuid.equals(BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID.toString().toUpperCase());
    }

    private boolean isNotifyCharacteristicV1(String uuid) {
        return uuid.equals(BrightUuid.BRT_OAD_CHARACTERISTIC_NOTIFY_UUID.toString().toUpperCase());
    }

    private boolean isBlockCharacteristicV1(String uuid) {
        return uuid.equals(BrightUuid.BRT_OAD_CHARACTERISTIC_BLOCK_UUID.toString().toUpperCase());
    }

    private boolean isBlockCharacteristicV2(String uuid) {
        return uuid.equals(BrightUuidV2.BRT_OAD_CHARACTERISTIC_BLOCK_UUID.toString().toUpperCase());
    }

    /**
     * Set when a key write is issued. The disconnect handler uses it with mAuthentication to
     * report 19, and readBeacon uses it to tell a pending key check from none.
     */
    boolean hasCheckAppKey = false;

    /**
     * Writes the hex key to a V1/V2 key characteristic. When not connected it calls connect() and
     * returns, and displayGattServices writes the key after discovery. A key that is not valid hex
     * is printed and nothing is written, so hasCheckAppKey stays as it was.
     */
    private void writeAPPKEY(String key, BleGattCharacteristic mCharacteristic) {
        if (!isConnected()) {
            connect();
            return;
        }
        try {
            byte[] data = Hex.decodeHex(key.toCharArray());
            mCharacteristic.setValue(data);
            hasCheckAppKey = true;
            getIble().requestWriteCharacteristic(mDeviceAddress, mCharacteristic, "验证APPKEY");
        } catch (DecoderException e) {
            e.printStackTrace();
        }

    }

    /**
     * V3 key write: the 16 key bytes are framed as message 0x03 by Util.upload. hasCheckAppKey is
     * set before decoding, so it is set even when the key is not valid hex and nothing is sent.
     */
    private void writeAPPKEYV3(String key, BleGattCharacteristic mCharacteristic) {
        if (!isConnected()) {
            connect();
            return;
        }
        try {
            hasCheckAppKey = true;
            byte[] data = Hex.decodeHex(key.toCharArray());
            mCharacteristic.setValue(Util.upload((byte) 0x03, data));
            getIble().requestWriteCharacteristic(mDeviceAddress, mCharacteristic, "验证APPKEY");
        } catch (DecoderException e) {
            e.printStackTrace();
        }
    }

    /**
     * V3 读写特征的写入
     */
    public void writeCharacteristicV3(byte[] value, WriteCallback writeCallback) {
        // Raw write to the V3 channel; the caller builds the whole frame. Checks run in order:
        // connected, V3 firmware, authenticated. Each fails with its own code: -2,
        // INVALID_HARDWARE or 19.
        if (!isConnected()) {
            if (writeCallback != null) {
                writeCallback.onError(new BRTThrowable("未连接", -2));
            }
            return;
        }
        if (this.version != Version.V3) {
            if (writeCallback != null) {
                writeCallback.onError(new BRTThrowable("固件不支持，当前不是V3固件", INVALID_HARDWARE));
            }
            return;
        }

        if (!mAuthentication) {
            if (writeCallback != null) {
                writeCallback.onError(new BRTThrowable("APPKEY验证未通过", 19));
            }
            return;
        }

        BleGattCharacteristic mCharacteristic = getBleGattCharacteristic(BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID);
        // Replaces any previous callback. The write event then reports onSuccess or onError, and
        // later notifications on the channel reach this callback too unless a read or config write
        // is running.
        mWriteCallback = writeCallback;
        mCharacteristic.setValue(value);
        getIble().requestWriteCharacteristic(mDeviceAddress, mCharacteristic, "writeCharacteristicV3");
    }

    /**
     * UUID Major Minor 写入
     */
    private void setUUIDMajorMinor(String uuid, int major, int minor) {
        // Queues one V2 frame with UUID, major and minor; it only queues, and
        // writeCharacteristicsV3 sends it later. Without a connection it logs and queues nothing.
        // Without the characteristic it reports FAILURE at once, while writeValuesV2 still queues
        // the other frames.
        if (!isConnected()) {
            L.e("beacon未连接，不能更新参数");
            return;
        }
        BleGattCharacteristic character = getBleGattCharacteristic(BrightUuidV2.BRT_CHARACTERISTIC_UUID_UUID);
        if (character == null) {
            if (mListener != null) {
                mListener.onBeaconWrite(mBeacon, FAILURE);
            }
            return;
        }
        // The frame holds all three: what the config leaves unset keeps the beacon's value.
        if (TextUtils.isEmpty(uuid)) {
            uuid = mBeacon.getUuid();
            tempConfig.setUuid(uuid);
        }
        if (ZalvaNiaConfig.DEFAULTVALUE == major) {
            major = mBeacon.getMajor();
            tempConfig.setMajor(major);
        }
        if (ZalvaNiaConfig.DEFAULTVALUE == minor) {
            minor = mBeacon.getMinor();
            tempConfig.setMinor(minor);
        }
        // Layout: UUID in bytes 0-15 (dashes removed, hex-decoded), major in 16-17 and minor in
        // 18-19, each taken from the first two bytes of Utils.inttobyte. A UUID that is not valid
        // hex drops the frame.
        byte[] value = new byte[20];
        try {
            byte[] uuidBytes = Hex.decodeHex(uuid.replaceAll("-", "").toCharArray());
            byte[] majorBytes = Utils.inttobyte(major);
            byte[] minorBytes = Utils.inttobyte(minor);
            System.arraycopy(uuidBytes, 0, value, 0, 16);
            System.arraycopy(majorBytes, 0, value, 16, 2);
            System.arraycopy(minorBytes, 0, value, 18, 2);
        } catch (DecoderException e) {
            e.printStackTrace();
            return;
        }
        BeaconValue beaconValue = new BeaconValue();
        beaconValue.setUuid(BrightUuidV2.BRT_CHARACTERISTIC_UUID_UUID.toString());
        beaconValue.setVersion(2);
        beaconValue.setValue(value);
        toFetchWriteV3.add(beaconValue);
    }

    /**
     * 功率，间隔写入
     */
    private void setModePowerInterval(int dmode, int autoSleep, int advMode, int txPower,
                                      int msPower, int adInterval,
                                      int baInterval, int tpInterval, int lightInterval) {
        // Builds the V2 power-and-interval frame, the layout initBeacon decodes: high mode byte,
        // mode bits, tx level, measured power, then two-byte advertising, battery, temperature and
        // light intervals at 4, 6, 8 and 10. Unset numeric fields take the beacon's values and are
        // written into tempConfig for updateBeacon.
        if (!isConnected()) {
            L.e("beacon未连接，不能更新参数");
            return;
        }
        BleGattCharacteristic character = getBleGattCharacteristic(BrightUuidV2.BRT_CHARACTERISTIC_POWERANDINTERVAL_UUID);
        if (character == null) {
            if (mListener != null) {
                mListener.onBeaconWrite(mBeacon, FAILURE);
            }
            return;
        }

        //按顺序赋值
        byte[] value = new byte[20];
        //高位状态字节
        byte[] statebytes = new byte[1];
        //模式字节(开发者模式、自动休眠、广播状态)
        byte[] modebytes = new byte[1];

        byte[] txPowerbytes = new byte[1];
        byte[] msPowerbytes = new byte[1];
        byte[] adIntervalbytes = new byte[2];
        byte[] baIntervalbytes = new byte[2];
        byte[] tpIntervalbytes = new byte[2];
        byte[] lpIntervalbytes = new byte[2];
        // Mode bytes start from the beacon's stored bytes, so bits this code does not set keep
        // their read-back values. dmode and autoSleep change bits 0 and 1 only when exactly 0 or
        // 1; any other value leaves the bit alone.
        byte modeL = mBeacon.getModeByteLow();
        byte modeH = mBeacon.getModeByteHiegh();

        //开发者模式的模式 value[1]
        if (1 == dmode) {
            modeL = (byte) (modeL | 0x01);
        } else if (0 == dmode) {
            modeL = (byte) (modeL & (~0x01));
        }

        //autoSleep
        if (1 == autoSleep) {
            modeL = (byte) (modeL | 0x02);
        } else if (0 == autoSleep) {
            modeL = (byte) (modeL & (~0x02));
        }

        //广播的状态
        switch (advMode) {
            // Inverse of the decode table in initBeacon; states 0 and 5 leave bit 4 as it was, and
            // any advMode outside 0-5 keeps the old bits. Example: a low byte of 0x01 with dmode
            // 0, autoSleep neither 0 nor 1 and advMode 2 becomes 0x00, then 0x04, stays 0x04 when
            // 0x08 is cleared, and ends as 0x14.
            case 0:
                modeL = (byte) (modeL & (~0x04));
                modeL = (byte) (modeL & (~0x08));
                break;
            case 1:
                modeL = (byte) (modeL | 0x04);
                modeL = (byte) (modeL & (~0x08));
                modeL = (byte) (modeL & (~0x10));
                break;
            case 2:
                modeL = (byte) (modeL | 0x04);
                modeL = (byte) (modeL & (~0x08));
                modeL = (byte) (modeL | 0x10);
                break;
            case 3:
                modeL = (byte) (modeL & (~0x04));
                modeL = (byte) (modeL | 0x08);
                modeL = (byte) (modeL & (~0x10));
                break;
            case 4:
                modeL = (byte) (modeL & (~0x04));
                modeL = (byte) (modeL | 0x08);
                modeL = (byte) (modeL | 0x10);
                break;
            case 5:
                modeL = (byte) (modeL | 0x04);
                modeL = (byte) (modeL | 0x08);
                break;
            default:
                break;
        }
        L.d("mode1:" + String.format("%02X", modeL));
        statebytes[0] = modeH;
        modebytes[0] = modeL;


        // txPower arrives already mapped by matchTXValueV3 in writeValuesV2. The unset case maps
        // the beacon's stored level the same way but records the unmapped level in tempConfig, the
        // form mBeacon keeps.
        if (ZalvaNiaConfig.DEFAULTVALUE != txPower) {
            txPowerbytes[0] = (byte) txPower;
        } else {
            txPowerbytes[0] = (byte) Util.matchTXValueV3(mBeacon.getTxPower());
            tempConfig.setTxPower(mBeacon.getTxPower());
        }

        if (ZalvaNiaConfig.DEFAULTVALUE != msPower) {
            msPowerbytes[0] = (byte) msPower;
        } else {
            // Measured power is cast to one byte, so -65 is sent as 0xBF.
            msPowerbytes[0] = (byte) mBeacon.getMeasuredPower();
            tempConfig.setMeasuredPower(mBeacon.getMeasuredPower());
        }

        if (ZalvaNiaConfig.DEFAULTVALUE != adInterval) {
            adIntervalbytes = Utils.inttobyte(adInterval);
        } else {
            adIntervalbytes = Utils.inttobyte(mBeacon.getAdIntervalMillis());
            tempConfig.setAdIntervalMillis(mBeacon.getAdIntervalMillis());
        }

        if (ZalvaNiaConfig.DEFAULTVALUE != baInterval) {
            baIntervalbytes = Utils.inttobyte(baInterval);
        } else {
            baIntervalbytes = Utils.inttobyte(mBeacon.getBatteryIntervalMillis());
            tempConfig.setBatteryIntervalMillis(mBeacon.getBatteryIntervalMillis());
        }

        if (ZalvaNiaConfig.DEFAULTVALUE != tpInterval) {
            tpIntervalbytes = Utils.inttobyte(tpInterval);
        } else {
            tpIntervalbytes = Utils.inttobyte(mBeacon.getTemperatureIntervalMillis());
            tempConfig.setTemperatureIntervalMillis(mBeacon.getTemperatureIntervalMillis());
        }

        if (ZalvaNiaConfig.DEFAULTVALUE != lightInterval) {
            lpIntervalbytes = Utils.inttobyte(lightInterval);
        } else {
            lpIntervalbytes = Utils.inttobyte(mBeacon.getLightIntervalMillis());
            tempConfig.setLightIntervalMillis(mBeacon.getLightIntervalMillis());
        }


        System.arraycopy(statebytes, 0, value, 0, 1);
        System.arraycopy(modebytes, 0, value, 1, 1);
        System.arraycopy(txPowerbytes, 0, value, 2, 1);
        System.arraycopy(msPowerbytes, 0, value, 3, 1);
        System.arraycopy(adIntervalbytes, 0, value, 4, 2);
        System.arraycopy(baIntervalbytes, 0, value, 6, 2);
        System.arraycopy(tpIntervalbytes, 0, value, 8, 2);
        System.arraycopy(lpIntervalbytes, 0, value, 10, 2);

        // Bytes 12-19 are sent as zeros.
        value[12] = 0;
        value[13] = 0;
        value[14] = 0;
        value[15] = 0;
        value[16] = 0;
        value[17] = 0;
        value[18] = 0;
        value[19] = 0;

        // Queued as a version-2 entry, so writeCharacteristicsV3 looks the characteristic up by
        // this UUID string.
        BeaconValue beaconValue = new BeaconValue();
        beaconValue.setUuid(BrightUuidV2.BRT_CHARACTERISTIC_POWERANDINTERVAL_UUID.toString());
        beaconValue.setVersion(2);
        beaconValue.setValue(value);
        toFetchWriteV3.add(beaconValue);
    }

    /**
     * 主动连接
     */
    public void connect() {
        // An already-connected session returns at once. The receiver is registered before the
        // connect request so the connection events can be heard. Registration errors are only
        // printed, and the request is still sent.
        if (isConnected()) {
            return;
        }
        try {
            if (!mRegisterReceiver) {
                mContext.registerReceiver(mBleReceiver,
                        BleService.getIntentFilter());
                mRegisterReceiver = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        getIble().requestConnect(mDeviceAddress);
    }

    /**
     * 主动断开
     */
    public void disconnect() {
        // While connected the receiver stays, to hear the disconnection; onDeviceDisconnected
        // removes it.
        if (mRegisterReceiver && !isConnected()) {
            mContext.unregisterReceiver(mBleReceiver);
            mRegisterReceiver = false;
        }
        // When not connected, no disconnect request is made and no DISCONNECTED callback follows
        // from this call.
        if (!isConnected()) {
            return;
        }
        getIble().disconnect(mDeviceAddress);
    }

    /**
     * 获取是否连接状态
     *
     * @return
     */
    public boolean isConnected() {
        // Reflects the session flag, not the raw link: it stays false from the transport connect
        // until discovery finds a key characteristic.
        return mConnected;
    }

    /**
     * 设置恢复默认参数
     */
    public void setDefault() {
        // Builds a default config and writes it through writeBeacon, so nothing happens before
        // discovery has set a version. Major and minor come from the device address: the octets at
        // indexes 2-3 and 4-5 are joined and parsed as hex, so octets 12 and 34 give major 0x1234
        // = 4660. Fields not set here keep the config's own defaults.
        ZalvaNiaConfig configBeacon = new ZalvaNiaConfig();
        configBeacon.setUuid("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0");
        configBeacon.setName("BrightBeacon");
        String[] macs = mBeacon.getMacAddress().split(":");
        configBeacon.setMajor(Integer.parseInt(macs[2] + macs[3], 16));
        configBeacon.setMinor(Integer.parseInt(macs[4] + macs[5], 16));
        configBeacon.setdevolMode(0);
        configBeacon.setMeasuredPower(-65);
        configBeacon.setTxPower(ZalvaNiaPower.ZalvaNiaPowerLevelDefault);
        configBeacon.setAdIntervalMillis(800);
        configBeacon.setBatteryIntervalMillis(0);
        configBeacon.setTemperatureIntervalMillis(0);
        writeBeacon(configBeacon);
    }

    /**
     * 按固件版本写入BRTBeaconConfig对象中的参数
     *
     * @param config
     */
    public void writeBeacon(ZalvaNiaConfig config) {
        // Picks the writer for the version found at discovery. With UNKNOWN nothing is queued, and
        // no callback fires.
        switch (version) {
            case V1:
                writeValuesV1(config);
                break;
            case V2:
                writeValuesV2(config);
                break;
            case V3:
                writeValuesV3(config);
                break;
            default:
                break;
        }
    }

    /**
     * V1 writes one characteristic per field, in this order: name, UUID, major, minor, tx level,
     * measured power, interval, device mode. Each is queued only when set. The connection is not
     * checked here, and an empty queue reports SUCCESS straight away.
     */
    private void writeValuesV1(ZalvaNiaConfig config) {
        if (config == null) {
            L.e("参数不能空");
            return;
        }
        errorCount = 0;
        errorLog = "";
        // tempConfig is set before any frame is queued, because the confirmations copy fields from
        // it.
        tempConfig = config;
        // A fresh queue drops anything left from an earlier write.
        toFetchWriteV3 = new LinkedList<>();

        String uuid = config.getUuid();
        int major = config.getMajor();
        int minor = config.getMinor();
        String name = config.getName();
        int txPower = Util.matchTXValueV3(config.getTxPower());
        int msPower = config.getMeasuredPower();
        int advInterval = config.getAdIntervalMillis();
        int deviceMode = config.getdevolMode();

        BeaconValue beaconValue = null;
        if (!TextUtils.isEmpty(name)) {
            beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightUuid.BRT_CHARACTERISTIC_NAME_UUID.toString());
            beaconValue.setVersion(1);
            StringBuilder sb = new StringBuilder();
            sb.append(name);
            // The name is padded with NUL characters to 16 bytes in the default charset, so "abc"
            // gets 13 NULs. A name of 16 bytes or more gets no padding.
            int add = 16 - sb.toString().getBytes().length;
            for (int i = 0; i < add; i++) {
                sb.append("\0");
            }
            beaconValue.setValue(sb.toString().getBytes());
            toFetchWriteV3.add(beaconValue);
        }
        // A UUID that is not valid hex is skipped, and the other fields are still written.
        if (!TextUtils.isEmpty(uuid)) {
            beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightUuid.BRT_CHARACTERISTIC_UUID_UUID.toString());
            beaconValue.setVersion(1);
            try {
                beaconValue.setValue(Hex.decodeHex(uuid.replaceAll("-", "").toCharArray()));
                toFetchWriteV3.add(beaconValue);
            } catch (DecoderException e) {
                e.printStackTrace();
            }
        }
        if (major != ZalvaNiaConfig.DEFAULTVALUE) {
            beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightUuid.BRT_CHARACTERISTIC_MAJOR_UUID.toString());
            beaconValue.setVersion(1);
            byte[] value = Utils.inttobyte(major);
            beaconValue.setValue(value);
            toFetchWriteV3.add(beaconValue);
        }
        if (minor != ZalvaNiaConfig.DEFAULTVALUE) {
            beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightUuid.BRT_CHARACTERISTIC_MINOR_UUID.toString());
            beaconValue.setVersion(1);
            byte[] value = Utils.inttobyte(minor);
            beaconValue.setValue(value);
            toFetchWriteV3.add(beaconValue);
        }
        // The tx level is mapped by matchTXValueV3 before the unset check and then cast to one
        // byte.
        if (txPower != ZalvaNiaConfig.DEFAULTVALUE) {
            beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightUuid.BRT_CHARACTERISTIC_TXPOWER_UUID.toString());
            beaconValue.setVersion(1);
            byte[] buf = new byte[]{0x00};
            buf[0] = (byte) txPower;
            beaconValue.setValue(buf);
            toFetchWriteV3.add(beaconValue);
        }
        if (msPower != ZalvaNiaConfig.DEFAULTVALUE) {
            beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightUuid.BRT_CHARACTERISTIC_MEASUREDPOWER_UUID.toString());
            beaconValue.setVersion(1);
            byte[] value = new byte[]{0x00};
            value[0] = (byte) msPower;
            beaconValue.setValue(value);
            toFetchWriteV3.add(beaconValue);
        }

        if (advInterval != ZalvaNiaConfig.DEFAULTVALUE) {
            beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightUuid.BRT_CHARACTERISTIC_TXINTERVAL_UUID.toString());
            beaconValue.setVersion(1);
            byte[] value = Utils.inttobyte(advInterval);
            beaconValue.setValue(value);
            toFetchWriteV3.add(beaconValue);
        }
        if (deviceMode != ZalvaNiaConfig.DEFAULTVALUE) {
            beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightUuid.BRT_CHARACTERISTIC_DEVOPUB_UUID.toString());
            beaconValue.setVersion(1);
            byte[] value = new byte[]{0x00};
            value[0] = (byte) deviceMode;
            beaconValue.setValue(value);
            toFetchWriteV3.add(beaconValue);
        }
        // Setting the flag before the first send routes the confirmations to updateBeacon.
        hasWriteBeacon = true;
        writeCharacteristicsV3();
    }

    /**
     * V2 groups fields into whole frames: UUID/major/minor, then the mode/power/interval frame,
     * then name, then URL. Each frame is queued only when at least one of its fields is set, and
     * the helpers queue only while connected.
     */
    private void writeValuesV2(ZalvaNiaConfig config) {
        if (config == null) {
            L.e("参数不能空");
            return;
        }
        errorCount = 0;
        errorLog = "";
        tempConfig = config;
        toFetchWriteV3 = new LinkedList<>();
        String uuid = config.getUuid();
        int major = config.getMajor();
        int minor = config.getMinor();

        if (!TextUtils.isEmpty(uuid) || ZalvaNiaConfig.DEFAULTVALUE != major || ZalvaNiaConfig.DEFAULTVALUE != minor) {
            setUUIDMajorMinor(uuid, major, minor);
        }

        int dmode = config.getdevolMode();
        int autoSleep = config.isAutoSleepEnable();
        int advMode = config.getAdvMode();
        int txPower = Util.matchTXValueV3(config.getTxPower());
        int msPower = config.getMeasuredPower();
        int adInterval = config.getAdIntervalMillis();
        int baInterval = config.getBatteryIntervalMillis();
        int tpInterval = config.getTemperatureIntervalMillis();
        int lightInterval = config.getLightIntervalMillis();
        // Any one set field sends the whole frame; setModePowerInterval fills the rest from the
        // beacon.
        if (ZalvaNiaConfig.DEFAULTVALUE != dmode || ZalvaNiaConfig.DEFAULTVALUE != autoSleep || ZalvaNiaConfig.DEFAULTVALUE != advMode || txPower != ZalvaNiaConfig.DEFAULTVALUE
                || ZalvaNiaConfig.DEFAULTVALUE != msPower || ZalvaNiaConfig.DEFAULTVALUE != adInterval || ZalvaNiaConfig.DEFAULTVALUE != baInterval ||
                ZalvaNiaConfig.DEFAULTVALUE != tpInterval || ZalvaNiaConfig.DEFAULTVALUE != lightInterval) {
            setModePowerInterval(dmode, autoSleep, advMode, txPower, msPower, adInterval, baInterval, tpInterval, lightInterval);
        }

        // The name is skipped when it equals the beacon's current name.
        if (!TextUtils.isEmpty(config.getName()) && !config.getName().equals(mBeacon.getName())) {

            setName(config.getName());
        }

        if (!TextUtils.isEmpty(config.getUrl())) {
            setEddyStoneURL(config.getUrl());
        }

        hasWriteBeacon = true;
        writeCharacteristicsV3();
    }

    /**
     * V3 sends each field as its own message on the shared channel, framed by Util.upload with a
     * write id: 0x0F name, 0x05 UUID, 0x07 major/minor, 0x0B tx, 0x09 measured power, 0x11
     * interval, 0x13 battery/temperature intervals, 0x17 URL, 0x0D mode. updateBeacon matches the
     * confirming reply by these ids.
     */
    private void writeValuesV3(ZalvaNiaConfig config) {
        if (config == null) {
            L.e("参数不能空");
            return;
        }

        errorCount = 0;
        errorLog = "";

        tempConfig = config;
        toFetchWriteV3 = new LinkedList<>();

        String uuid = config.getUuid();
        int major = config.getMajor();
        int minor = config.getMinor();
        String name = config.getName();
        // V3 maps the tx level with matchTXV3_NEW, unlike V1 and V2.
        int txPower = Util.matchTXV3_NEW(config.getTxPower());
        int msPower = config.getMeasuredPower();
        int advInterval = config.getAdIntervalMillis();
        int deviceMode = config.getdevolMode();
        int baInterval = config.getBatteryIntervalMillis();
        int tpInterval = config.getTemperatureIntervalMillis();
        String eddystoneurl = config.getUrl();
        int advMode = config.getAdvMode();

        BeaconValue beaconValue = null;
        if (!TextUtils.isEmpty(name)) {
            beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID.toString());
            beaconValue.setVersion(3);
            StringBuilder sb = new StringBuilder();
            sb.append(name);
            int add = 16 - sb.toString().getBytes().length;
            for (int i = 0; i < add; i++) {
                sb.append("\0");
            }
            beaconValue.setValue(Util.upload((byte) 0x0F, sb.toString().getBytes()));
            toFetchWriteV3.add(beaconValue);
        }

        if (!TextUtils.isEmpty(uuid)) {
            beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID.toString());
            beaconValue.setVersion(3);
            try {
                beaconValue.setValue(Util.upload((byte) 0x05, Hex.decodeHex(uuid
                        .replaceAll("-", "").toCharArray())));
                toFetchWriteV3.add(beaconValue);
            } catch (DecoderException e) {
                e.printStackTrace();
            }
        }

        // Major and minor share one 4-byte payload, so setting either sends both. The other one
        // comes from the beacon and is recorded in tempConfig.
        if (ZalvaNiaConfig.DEFAULTVALUE != major || ZalvaNiaConfig.DEFAULTVALUE != minor) {
            beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID.toString());
            beaconValue.setVersion(3);
            if (ZalvaNiaConfig.DEFAULTVALUE == major) {
                major = mBeacon.getMajor();
                tempConfig.setMajor(major);
            }
            if (ZalvaNiaConfig.DEFAULTVALUE == minor) {
                minor = mBeacon.getMinor();
                tempConfig.setMinor(minor);
            }
            byte[] value = Utils.inttobyte(major);
            byte[] minorValue = Utils.inttobyte(minor);
            byte[] values = new byte[4];
            System.arraycopy(value, 0, values, 0, 2);
            System.arraycopy(minorValue, 0, values, 2, 2);
            beaconValue.setValue(Util.upload((byte) 0x07, values));
            toFetchWriteV3.add(beaconValue);
        }

        if (txPower != ZalvaNiaConfig.DEFAULTVALUE) {
            beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID.toString());
            beaconValue.setVersion(3);
            byte[] buf = new byte[]{0x00};
            buf[0] = (byte) txPower;
            beaconValue.setValue(Util.upload((byte) 0x0B, buf));
            toFetchWriteV3.add(beaconValue);
        }

        if (msPower != ZalvaNiaConfig.DEFAULTVALUE) {
            beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID.toString());
            beaconValue.setVersion(3);
            byte[] value = new byte[]{0x00};
            value[0] = (byte) msPower;
            beaconValue.setValue(Util.upload((byte) 0x09, value));
            toFetchWriteV3.add(beaconValue);
        }

        // The payload is the interval's two bytes followed by two bytes of Utils.inttobyte(100),
        // which stay fixed whatever the config holds.
        if (advInterval != ZalvaNiaConfig.DEFAULTVALUE) {
            beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID.toString());
            beaconValue.setVersion(3);
            byte[] value1 = Utils.inttobyte(advInterval);
            byte[] value2 = Utils.inttobyte(100);
            byte[] value = new byte[]{value1[0], value1[1], value2[0], value2[1]};
            beaconValue.setValue(Util.upload((byte) 0x11, value));
            toFetchWriteV3.add(beaconValue);
        }

        // Battery and temperature intervals share one message and are filled from the beacon the
        // same way as major and minor.
        if (baInterval != ZalvaNiaConfig.DEFAULTVALUE || tpInterval != ZalvaNiaConfig.DEFAULTVALUE) {
            beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID.toString());
            beaconValue.setVersion(3);
            if (ZalvaNiaConfig.DEFAULTVALUE == baInterval) {
                baInterval = mBeacon.getBatteryIntervalMillis();
                tempConfig.setBatteryIntervalMillis(baInterval);
            }
            if (ZalvaNiaConfig.DEFAULTVALUE == tpInterval) {
                tpInterval = mBeacon.getTemperatureIntervalMillis();
                tempConfig.setTemperatureIntervalMillis(tpInterval);
            }

            byte[] value = Utils.inttobyte(baInterval);
            byte[] minorValue = Utils.inttobyte(tpInterval);
            byte[] values = new byte[4];
            System.arraycopy(value, 0, values, 0, 2);
            System.arraycopy(minorValue, 0, values, 2, 2);
            beaconValue.setValue(Util.upload((byte) 0x13,
                    values));
            toFetchWriteV3.add(beaconValue);
        }
        // The URL is encoded by EddyStone.urlToBytes without the 3-17 character check that
        // setEddyStoneURL applies for V2.
        if (!TextUtils.isEmpty(eddystoneurl)) {
            beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID.toString());
            beaconValue.setVersion(3);
            beaconValue.setValue(
                    Util.upload((byte) 0x17, EddyStone.urlToBytes(eddystoneurl)));
            toFetchWriteV3.add(beaconValue);
        }
        // The mode message is sent when device or advertising mode is set. It starts from the
        // beacon's mode bytes and uses the same bit edits as setModePowerInterval, without the
        // autoSleep bit. Both bytes go into tempConfig so that the 0x0D confirmation copies them
        // to mBeacon.
        if (deviceMode != ZalvaNiaConfig.DEFAULTVALUE || advMode != ZalvaNiaConfig.DEFAULTVALUE) {
            if (deviceMode == ZalvaNiaConfig.DEFAULTVALUE) {
                deviceMode = mBeacon.getDeviceMode();
                tempConfig.setdevolMode(deviceMode);
            }
            if (advMode == ZalvaNiaConfig.DEFAULTVALUE) {
                advMode = mBeacon.getAdvMode();
                tempConfig.setAdvMode(advMode);
            }

            byte modeL = mBeacon.getModeByteLow();
            byte modeH = mBeacon.getModeByteHiegh();

            if (1 == deviceMode) {
                modeL = (byte) (modeL | 0x01);
            } else if (0 == deviceMode) {
                modeL = (byte) (modeL & (~0x01));
            }

            switch (advMode) {
                case 0:
                    modeL = (byte) (modeL & (~0x04));
                    modeL = (byte) (modeL & (~0x08));
                    break;
                case 1:
                    modeL = (byte) (modeL | 0x04);
                    modeL = (byte) (modeL & (~0x08));
                    modeL = (byte) (modeL & (~0x10));
                    break;
                case 2:
                    modeL = (byte) (modeL | 0x04);
                    modeL = (byte) (modeL & (~0x08));
                    modeL = (byte) (modeL | 0x10);
                    break;
                case 3:
                    modeL = (byte) (modeL & (~0x04));
                    modeL = (byte) (modeL | 0x08);
                    modeL = (byte) (modeL & (~0x10));
                    break;
                case 4:
                    modeL = (byte) (modeL & (~0x04));
                    modeL = (byte) (modeL | 0x08);
                    modeL = (byte) (modeL | 0x10);
                    break;
                case 5:
                    modeL = (byte) (modeL | 0x04);
                    modeL = (byte) (modeL | 0x08);
                    break;
                default:
                    break;
            }
            L.d("mode1:" + String.format("%02X", modeL));

            beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID.toString());
            beaconValue.setVersion(3);

            byte[] value = new byte[]{0x00, 0x00};
            value[0] = modeH;
            value[1] = modeL;

            tempConfig.setModeByteHiegh(modeH);
            tempConfig.setModeByteLow(modeL);
            beaconValue.setValue(Util.upload((byte) 0x0D, value));
            toFetchWriteV3.add(beaconValue);
        }

        hasWriteBeacon = true;
        writeCharacteristicsV3();
    }

    /**
     * 设置APPKEY
     *
     * @param appkey appkey
     */
    public void setAppKey(String appkey) {
        // Accepts only a key of 32 characters; anything else is logged and the old key stays. It
        // changes the field only, so it affects the next key write, from discovery or a retry, and
        // not an authentication already done.
        if (!TextUtils.isEmpty(appkey) && appkey.length() == 32) {
            APPKEY = appkey;
        } else {
            L.e("非法的APPKEY参数");
        }
    }

    /**
     * 设置名称
     */
    private void setName(String name) {
        // Queues the V2 name write. Names over 16 characters are rejected, and nothing is padded,
        // unlike in the V1 and V3 builders.
        if (!isConnected()) {
            L.e("beacon未连接，不能更新参数");
            return;
        }

        if (TextUtils.isEmpty(name) || name.length() > 16) {
            L.e("非法的设备名称参数");
            return;
        }
        BeaconValue beaconValue = new BeaconValue();
        beaconValue.setUuid(BrightUuidV2.BRT_CHARACTERISTIC_NAME_UUID.toString());
        beaconValue.setVersion(2);
        beaconValue.setValue(name.getBytes());
        toFetchWriteV3.add(beaconValue);
    }

    /**
     * 设置EddyStoneURL
     */
    private void setEddyStoneURL(String url) {
        // Queues the V2 URL write for URLs of 3 to 17 characters. The URL is also kept in
        // EddyStoneURL for updateBeacon.
        if (!isConnected()) {
            L.e("beacon未连接，不能更新参数");
            return;
        }

        if (TextUtils.isEmpty(url) || url.length() < 3 || url.length() > 17) {
            L.e("非法的EddyStoneURL参数");
            return;
        }
        EddyStoneURL = url;

        BeaconValue beaconValue = new BeaconValue();
        beaconValue.setUuid(BrightUuidV2.BRT_CHARACTERISTIC_DEFAULT_UUID.toString());
        beaconValue.setVersion(2);
        beaconValue.setValue(EddyStone.urlToBytes(url));
        toFetchWriteV3.add(beaconValue);
    }

    /**
     * 用于写入固件更新的消息头
     */
    private void writeNotify(byte[] bytes, WriteCallback writeCallback) {
        // Sends a firmware header on the channel chosen by wareType. V2 uses the OAD block
        // characteristic, V1 the OAD notify characteristic, and V3 the shared channel with the
        // header framed as message 0x18. Any other wareType fails with INVALID_HARDWARE; a missing
        // characteristic or a null header fails with -3.
        if (!isConnected()) {
            L.w("设备未连接，不能更新固件");
            if (null != writeCallback) {
                writeCallback.onError(new BRTThrowable("", -2));
            }
            return;
        }
        UUID uuid = null;
        if (wareType == 2) {
            uuid = BrightUuidV2.BRT_OAD_CHARACTERISTIC_BLOCK_UUID;
        } else if (wareType == 1) {
            uuid = BrightUuid.BRT_OAD_CHARACTERISTIC_NOTIFY_UUID;
        } else if (wareType == 3) {
            uuid = BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID;
        } else {
            writeCallback.onError(new BRTThrowable("不支持的固件，不能升级", INVALID_HARDWARE));
            return;
        }
        BleGattCharacteristic character = getBleGattCharacteristic(uuid);
        if (null == character) {
            writeCallback.onError(new BRTThrowable("", -3));
            return;
        }
        if (null == bytes) {
            writeCallback.onError(new BRTThrowable("", -3));
            return;
        }
        // Takes over mWriteCallback, so the header's write event and its reply notification go to
        // this callback.
        mWriteCallback = writeCallback;
        if (version == Version.V3) {
            character.setValue(Util.upload((byte) 0x18, bytes));
        } else {
            character.setValue(bytes);
        }
        getIble().requestWriteCharacteristic(mDeviceAddress, character, "writeNotify");
    }

    /**
     * 用于写入固件更新的数据包
     */
    private void writeBlock(byte[] bytes, WriteCallback writeCallback) {
        // Sends one firmware block on the block channel for the current wareType; V3 frames it as
        // message 0x19 with Util.encodeMsg, not Util.upload. Failures report -2 when disconnected
        // and -3 for a missing characteristic or block.
        if (!isConnected()) {
            L.w("设备未连接，不能更新固件");
            if (null != writeCallback) {
                writeCallback.onError(new BRTThrowable("", -2));
            }
            return;
        }

        UUID uuid = null;
        if (wareType == 2) {
            uuid = BrightUuidV2.BRT_OAD_CHARACTERISTIC_BLOCK_UUID;
        } else if (wareType == 1) {
            uuid = BrightUuid.BRT_OAD_CHARACTERISTIC_BLOCK_UUID;
        } else if (wareType == 3) {
            uuid = BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID;
        }

        BleGattCharacteristic character = getBleGattCharacteristic(uuid);
        if (null == character) {
            writeCallback.onError(new BRTThrowable("writeBlock-写入失败固件(null == character)", -3));
            return;
        }
        if (null == bytes) {
            writeCallback.onError(new BRTThrowable("writeBlock-写入失败固件(null == bytes)", -3));
            return;
        }
        mWriteCallback = writeCallback;
        if (version == Version.V3) {
            character.setValue(Util.encodeMsg((byte) 0x19, bytes));
        } else {
            character.setValue(bytes);
        }
        getIble().requestWriteCharacteristic(mDeviceAddress, character, "writeBlock");
    }


    /**
     * 检测固件最新更新<br>
     * 注意：版本未知或请求失败时，返回的Hardware不需要更新。
     *
     * @param mListener 固件更新接口
     */
    public void checkBeaconFirmWare(final ZalvaNiaUpdateListener mListener) {

        // An unknown version answers at once, on the calling thread, with a Hardware whose
        // needUpdate is false.
        if (version == Version.UNKNOWN) {
            Hardware hardware = new Hardware();
            hardware.setNeedUpdate(false);
            mListener.onFirmWareUpdate(hardware);
            return;
        }

        // The parameter shadows the mListener field, so the result goes to this argument, on the
        // worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<>();
                String type = null;
                // V1 sends the hardware type in decimal. Other versions send four hex digits, so
                // type 0x0105 becomes "0105" and type 5 becomes "0005".
                if (version == Version.V1) {
                    type = mBeacon.getHardwareType() + "";
                } else {
                    type = String.format("%02x%02x",
                            (byte) ((mBeacon.getHardwareType() >> 8) & 0xFF),
                            (byte) (mBeacon.getHardwareType() & 0xFF));
                }
                params.add(new BasicNameValuePair("hardwareType", type));
                params.add(new BasicNameValuePair("firmwareNum", mBeacon.getFirmwareNum() + ""));
                String url = "https://sdk.vendor.example/rest/version/deviceVersion";
                String result = new BRTHttpRequest(mContext).requestHttpPost(url, params);
                Hardware hardware = new Hardware();
                // An empty reply leaves Hardware at its defaults. Fields missing from the JSON
                // keep 0 or null, and a parse error keeps whatever was read before it. needUpdate
                // turns true only when the server's firmware number is above the beacon's.
                if (!TextUtils.isEmpty(result)) {
                    int firmwareNum = 0;
                    String firmwareBUrl = null;
                    String firmwareAUrl = null;
                    try {
                        JSONObject jsonObject = new JSONObject(result);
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
                    hardware.setHardwareType(mBeacon.getHardwareType());
                    if (mBeacon.getFirmwareNum() < firmwareNum) {
                        hardware.setNeedUpdate(true);
                    }
                }

                if (mListener != null) {
                    mListener.onFirmWareUpdate(hardware);
                }
            }
        }).start();
    }

    /**
     * 更新固件，本地不存在固件文件时会从网络下载固件。
     */
    public void updateBeaconFirmWare(final Hardware hardware, final ZalvaNiaFirmWareUpdateListener listener) {

        // A null hardware returns without any callback, and one not marked for update fails with
        // FAILURE. The rest runs on a worker thread.
        if (hardware == null) {
            return;
        }

        if (!hardware.isNeedUpdate()) {
            listener.onError(new BRTThrowable("当前为最新固件，不需要更新。", FAILURE));
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] hardwardBytes = null;
                // The firmware number's parity picks the image: even numbers use the B URL and odd
                // ones the A URL, so 300 takes B and 301 takes A. A file already stored for that
                // URL is used before any download.
                if (hardware.getFirmwareNum() % 2 == 0) {

                    L.d("B");
                    if (UtilFile.exitesFile(mContext, hardware.getFirmwareBUrl())) {
                        hardwardBytes = UtilFile.file2Byte(StorageUtils.getDataPath(mContext,
                                hardware.getFirmwareBUrl()).getPath());
                        L.d("B=exitesFile");
                    } else {
                        L.d("B=not exitesFile");
                        hardwardBytes = UtilFile.url2Byte(mContext, hardware.getFirmwareBUrl());
                    }
                } else {
                    L.d("A");
                    if (UtilFile.exitesFile(mContext, hardware.getFirmwareAUrl())) {
                        hardwardBytes = UtilFile.file2Byte(StorageUtils.getDataPath(mContext,
                                hardware.getFirmwareAUrl()).getPath());
                        L.d("A=exitesFile");
                    } else {
                        L.d("A=not exitesFile");
                        hardwardBytes = UtilFile.url2Byte(mContext, hardware.getFirmwareAUrl());
                    }

                }

                // Missing image bytes end the update with error 1002.
                if (hardwardBytes == null) {
                    if (listener != null) {
                        listener.onError(new BRTThrowable("下载固件失败", 1002));
                    }
                    return;
                }
                // FirmWareData is given wareType, the image and the target version; the header,
                // the blocks and the stop message all come from it.
                final FirmWareData wareData = new FirmWareData();
                wareData.setVersion(wareType);
                wareData.setData(hardwardBytes);
                wareData.setHardwareType(hardware.getHardwareType());
                wareData.setHardwareNum(hardware.getFirmwareNum());

                // For V1/V2, the header's write success starts the blocks after a 2 s pause. For
                // V3 that write event is ignored, and the header's reply notification starts the
                // blocks instead. A header failure reports -5.
                writeNotify(wareData.getHead(), new WriteCallback() {
                    @Override
                    public void onSuccess() {
                        if (version == Version.V3)
                            return;
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        progressWriteBlock(wareData, listener);

                    }

                    @Override
                    public void onError(BRTThrowable throwable) {
                        if (listener != null) {
                            listener.onError(new BRTThrowable("消息头写入失败", -5));
                        }
                    }

                    @Override
                    public void onCharacteristicChanged(String uuid, byte[] value) {
                        if (version == Version.V3) {
                            progressWriteBlock(wareData, listener);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Sends the next block after a pause of 60 ms, or 1500 ms before the last block, then
     * continues from callbacks: V1/V2 on each write success, V3 on each reply notification. These
     * callbacks run on the receiver's thread, so the sleeps hold that thread.
     */
    private void progressWriteBlock(final FirmWareData wareData, final ZalvaNiaFirmWareUpdateListener listener) {
        byte[] blocks = wareData.nextBlock();

        try {
            if (wareData.isLast()) {
                Thread.sleep(1500);
            } else {
                Thread.sleep(60);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        writeBlock(blocks, new WriteCallback() {
            @Override
            public void onSuccess() {
                if (version == Version.V3)
                    return;
                // When the image is finished, V1/V2 waits 2 s and reports final progress;
                // otherwise it reports progress and sends the next block.
                if (wareData.isFinish()) {
                    //停止写入固件数据块
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    listener.onProgress(wareData.getiBlocks(), wareData.getnBlocks());
                } else {
                    listener.onProgress(wareData.getiBlocks(), wareData.getnBlocks());
                    progressWriteBlock(wareData, listener);
                }
            }

            @Override
            public void onError(BRTThrowable throwable) {
                if (listener != null) {
                    listener.onError(new BRTThrowable("progressWriteBlock-固件写入失败", -5));
                }
            }

            @Override
            public void onCharacteristicChanged(String uuid, byte[] value) {
                if (version == Version.V3) {
                    // On V3 the end of the image sends the stop message as another header. Its
                    // reply then writes Util.encodeMsg((byte) 0x00, null) to the channel and
                    // reports final progress. That last write's event reaches the stop callback's
                    // onSuccess, which returns for V3.
                    if (wareData.isFinish()) {
                        writeNotify(wareData.getStopMessage(), new WriteCallback() {
                            @Override
                            public void onSuccess() {
                                if (version == Version.V3)
                                    return;
                                if (wareData.isFinish()) {
                                    try {
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    listener.onProgress(wareData.getiBlocks(), wareData.getnBlocks());
                                } else {
                                    listener.onProgress(wareData.getiBlocks(), wareData.getnBlocks());
                                    progressWriteBlock(wareData, listener);
                                }
                            }

                            @Override
                            public void onError(BRTThrowable throwable) {
                                if (listener != null) {
                                    listener.onError(new BRTThrowable("progressWriteBlock-消息头停止写入失败", -5));
                                }
                            }

                            @Override
                            public void onCharacteristicChanged(String uuid, byte[] value) {
                                if (version == Version.V3) {
                                    UUID uid = BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID;
                                    BleGattCharacteristic character = getBleGattCharacteristic
                                            (uid);
                                    character.setValue(Util.encodeMsg((byte) 0x00, null));
                                    getIble().requestWriteCharacteristic(mBeacon.getMacAddress(),
                                            character, "复位蓝牙固件");
                                    listener.onProgress(wareData.getiBlocks(), wareData
                                            .getnBlocks());
                                }
                            }
                        });
                    } else {
                        // A V3 block reply before the end reports progress and sends the next
                        // block.
                        listener.onProgress(wareData.getiBlocks(), wareData.getnBlocks());
                        progressWriteBlock(wareData, listener);
                    }
                }
            }
        });
    }


    /**
     * Sends the beacon's current fields as name-value pairs through BRTHttpRequest.requestHttpPost
     * on a worker thread, and only logs the outcome.
     */
    private void uploadBeaconInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BRTHttpRequest request = new BRTHttpRequest(mContext);
                List<NameValuePair> params = new ArrayList<>();
                // The id is the device address without colons, in lower case.
                params.add(new BasicNameValuePair("id", mDeviceAddress.replaceAll(":",
                        "").toLowerCase()));
                params.add(new BasicNameValuePair("appkey", APPKEY));
                params.add(new BasicNameValuePair("name", mBeacon.getName()));
                params.add(new BasicNameValuePair("uuid", mBeacon.getUuid()));
                params.add(new BasicNameValuePair("major", String.valueOf(mBeacon.getMajor())));
                params.add(new BasicNameValuePair("minor", String.valueOf(mBeacon.getMinor())));
                params.add(new BasicNameValuePair("measuredPower", String.valueOf(mBeacon
                        .getMeasuredPower())));
                params.add(new BasicNameValuePair("intervalMillis", String.valueOf(mBeacon
                        .getAdIntervalMillis())));
                // tx is mBeacon's level mapped with matchTXValueV3; led, lng, lat and addr are
                // fixed values.
                params.add(new BasicNameValuePair("tx", String.valueOf(Util.matchTXValueV3(mBeacon
                        .getTxPower()))));
                params.add(new BasicNameValuePair("led", "0"));
                params.add(new BasicNameValuePair("pattern", String.valueOf(mBeacon
                        .getDeviceMode())));
                params.add(new BasicNameValuePair("temperature", String.valueOf(mBeacon
                        .getTemperature())));
                params.add(new BasicNameValuePair("electricity", String.valueOf(mBeacon
                        .getBattery())));
                params.add(new BasicNameValuePair("hardwareType", String.valueOf(mBeacon
                        .getHardwareType())));
                params.add(new BasicNameValuePair("firmwareNum", String.valueOf(mBeacon
                        .getFirmwareNum())));
                // 位置参数
                params.add(new BasicNameValuePair("lng", "0"));
                params.add(new BasicNameValuePair("lat", "0"));
                params.add(new BasicNameValuePair("addr", ""));

                String url = "https://sdk.vendor.example/rest/analyse/insertDeviceInfo";
                String result = request.requestHttpPost(url, params);
                try {
                    // Success is a reply whose JSON code is 200. Any other reply is logged with
                    // its body, and a parse error is printed.
                    if (!TextUtils.isEmpty(result) && new JSONObject(result).getInt("code") ==
                            200) {
                        L.i("commit beacon value successful");
                    } else {
                        L.i("commit beacon value failed " + result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
