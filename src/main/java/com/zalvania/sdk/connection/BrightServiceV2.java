/*
 * Caches the GATT characteristics of a connected beacon's configuration and OAD services, keyed by
 * UUID, and decodes fixed byte offsets of their cached values into settings such as the iBeacon
 * UUID, major and minor, transmit power, intervals, mode flags, battery and temperature.
 * processGattServices must run first to fill the map; until then getValue returns null, and
 * getters that index straight into its result throw a NullPointerException. update and
 * onCharacteristicWrite replace entries with the latest characteristic objects. Writes are paired:
 * beforeCharacteristicWrite stores a callback per UUID, and onCharacteristicWrite removes it and
 * reports success or a BRTThrowable from the GATT status. The beacon's hardware type picks which
 * of two OAD UUID sets is used.
 */
package com.zalvania.sdk.connection;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.text.TextUtils;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BRTThrowable;
import com.zalvania.sdk.Utils;
import com.zalvania.sdk.utils.BRTBeacons;
import com.zalvania.sdk.utils.L;
import com.zalvania.sdk.utils.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public class BrightServiceV2 implements BluetoothService {

    /**
     * Entries can hold null values, because processGattServices stores whatever getCharacteristic
     * returns; hasCharacteristic still reports such a key as present, while
     * getAvailableCharacteristics filters the nulls out.
     */
    private final HashMap<UUID, BluetoothGattCharacteristic> characteristics =
            new HashMap<UUID, BluetoothGattCharacteristic>();

    /**
     * Holds one pending callback per UUID, so a second beforeCharacteristicWrite for the same UUID
     * before the first write completes replaces the earlier callback, which is then never invoked.
     */
    private final HashMap<UUID, WriteCallback> writeCallbacks =
            new HashMap<UUID, WriteCallback>();
    
    /**
     * Supplies the hardware type that selects the OAD UUID set, and the MAC address.
     */
    private ZalvaNia beacon;

    public BrightServiceV2(ZalvaNia beacon) {
    	this.beacon = beacon;
    }

    @Override
    public void processGattServices(BluetoothGatt gatt) {
        // Each configuration characteristic is put even when getCharacteristic returns null, so
        // the key exists with a null value.
        BluetoothGattService service = gatt.getService(BrightUuidV2.RBL_IBSERVICE_SERVICE__UUID);
        // base_1 devices expose the OAD service under the older UUIDs
        BluetoothGattService serviceOAD = null;
        // The hardware type comes from the beacon object here; this class's own getHardwareType
        // reads the cached version characteristic, which is only stored further down.
        if(BRTBeacons.isBrightBeaconBase1(beacon.getHardwareType()))
        	serviceOAD = gatt.getService(BrightUuid.BRT_OAD_SERVICE_UUID);
        else 
            serviceOAD = gatt.getService(BrightUuidV2.BRT_OAD_SERVICE_UUID);

        if (service != null) {
            characteristics.put(BrightUuidV2.RBL_CHARACTERISTIC_UUID_UUID,
                    service.getCharacteristic(BrightUuidV2.RBL_CHARACTERISTIC_UUID_UUID));
            characteristics.put(BrightUuidV2.RBL_CHARACTERISTIC_NAME_UUID,
                    service.getCharacteristic(BrightUuidV2.RBL_CHARACTERISTIC_NAME_UUID));
            characteristics.put(BrightUuidV2.RBL_CHARACTERISTIC_KEY_UUID,
                    service.getCharacteristic(BrightUuidV2.RBL_CHARACTERISTIC_KEY_UUID));

            characteristics.put(BrightUuidV2.RBL_CHARACTERISTIC_SENSOR_UUID,
                    service.getCharacteristic(BrightUuidV2.RBL_CHARACTERISTIC_SENSOR_UUID));
            characteristics.put(BrightUuidV2.RBL_CHARACTERISTIC_POWERANDINTERVAL_UUID,
                    service.getCharacteristic(BrightUuidV2.RBL_CHARACTERISTIC_POWERANDINTERVAL_UUID));
            characteristics.put(BrightUuidV2.RBL_CHARACTERISTIC_DEFAULT_UUID,
                    service.getCharacteristic(BrightUuidV2.RBL_CHARACTERISTIC_DEFAULT_UUID));
        }

        if (serviceOAD != null) {
        	// base_1 hardware gets a separate version characteristic; other hardware caches only
        	// notify and block, and getVer then reads the version bytes from the notify
        	// characteristic.
        	if(BRTBeacons.isBrightBeaconBase1(beacon.getHardwareType())){
                characteristics.put(BrightUuid.BRT_OAD_CHARACTERISTIC_NOTIFY_UUID,
                        serviceOAD.getCharacteristic(BrightUuid.BRT_OAD_CHARACTERISTIC_NOTIFY_UUID));
                characteristics.put(BrightUuid.BRT_OAD_CHARACTERISTIC_BLOCK_UUID,
                        serviceOAD.getCharacteristic(BrightUuid.BRT_OAD_CHARACTERISTIC_BLOCK_UUID));
                characteristics.put(BrightUuid.BRT_OAD_CHARACTERISTIC_VERSION_UUID,
                        serviceOAD.getCharacteristic(BrightUuid.BRT_OAD_CHARACTERISTIC_VERSION_UUID));
        	}else{
                characteristics.put(BrightUuidV2.BRT_OAD_CHARACTERISTIC_NOTIFY_UUID,
                        serviceOAD.getCharacteristic(BrightUuidV2.BRT_OAD_CHARACTERISTIC_NOTIFY_UUID));
                characteristics.put(BrightUuidV2.BRT_OAD_CHARACTERISTIC_BLOCK_UUID,
                        serviceOAD.getCharacteristic(BrightUuidV2.BRT_OAD_CHARACTERISTIC_BLOCK_UUID));
        	}
        }
    }
    @Override
    public String getUidorUrl() {
    	// Bytes 0 to length-1 are passed to Utils.encodedUrl, e.g. a 20-byte value with byte 18 =
    	// 10 encodes bytes 0..9; a length byte larger than the array, such as 25 on 20 bytes,
    	// returns null instead of overrunning.
    	byte[] value = getValue(BrightUuidV2.RBL_CHARACTERISTIC_DEFAULT_UUID);
    	// byte 18 holds the length of the encoded data
    	if(value == null || value.length < 19)
    		return null;
    	int length = value[18] & 0xff;
    	if(length > value.length)
    		return null;
    	byte data[] = new byte[length];
    	System.arraycopy(value, 0, data, 0, data.length);
    	return Utils.encodedUrl(data);
    }
    @Override
    public byte[] getVer() {
    	// Chooses the characteristic holding the 4-byte version record: bytes 0-1 hardware type,
    	// bytes 2-3 firmware number, read by getVersion, getHardwareType, getHardwareTypeVer and
    	// getFirmwareNum.
    	if(BRTBeacons.isBrightBeaconBase1(beacon.getHardwareType())) 
    		return getValue(BrightUuid.BRT_OAD_CHARACTERISTIC_VERSION_UUID);
    	else 
    		return getValue(BrightUuidV2.BRT_OAD_CHARACTERISTIC_NOTIFY_UUID);
    }
    @Override
    public String getVersion() {
        byte[] value = getVer();
        if (value == null)
            return null;
        // A value shorter than 4 bytes is returned as a plain hex dump, e.g. {0x01, 0x0A} gives
        // "010A".
        if (value.length < 4) {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < value.length; i++) {
                buffer.append(String.format("%02X", value[i]));
            }
            return buffer.toString();
        }
        byte high = value[0];
        byte low = value[1];
        // Shift binds tighter than the mask, so the 0xff00 mask strips sign extension: byte 0x80
        // gives -32768 after the shift and 0x8000 after masking.
        int version = (value[2] << 8 & 0xff00) | (value[3] & 0xff);

        // For base_1, bytes 00 01 00 07 give version 7, printed as "0001-3B" (7/2 = 3, odd so B);
        // other hardware prints "0001-7".
        int type = getHardwareType();
        // base_1 devices encode the A/B image in the lowest bit
        if(BRTBeacons.isBrightBeaconBase1(type))
        	return String.format("%02X%02X-%d%s", high, low, version/2,(version%2 == 0) ? "A" : "B");
        else 
        	return String.format("%02X%02X-%d", high, low, version);
    }
    @Override
    public int getHardwareType() {
    	// Assumes at least two bytes; 0x12, 0x34 combine big-endian to 0x1234 = 4660, and a
    	// missing value gives 0.
    	byte[] value = getVer();
        if (value == null)
            return 0;
        int type = (value[0] << 8 & 0xff00) | (value[1] & 0xff);
        return type;
    }
    public String getHardwareTypeVer() {
    	byte[] value = getVer();
        if (value == null)
            return null;
        // Same two bytes as getHardwareType, as hex text, e.g. "1234".
        String type = String.format("%02X%02X", value[0], value[1]);
        return type;
    }
    @Override
    public int getFirmwareNum() {
    	byte[] value = getVer();
        if (value == null)
            return 0;
        // The raw value before the base_1 halving that getVersion applies, e.g. 7 rather than 3.
        int firmwareNum = (value[2] << 8 & 0xff00) | (value[3] & 0xff);
        return firmwareNum;
    }
    @Override
    public String getUUID() {
        // Layout of this value: bytes 0-15 proximity UUID, 16-17 major, 18-19 minor, each
        // big-endian; the UUID comes back as 32 hex characters without dashes.
        byte[] value = getValue(BrightUuidV2.RBL_CHARACTERISTIC_UUID_UUID);
        if (value == null || value.length < 16)
            return null;
        byte data[] = new byte[16];
        System.arraycopy(value, 0, data, 0, data.length);
        String str = byte2HexStr(data);
        if(str != null)
        	str=str.toUpperCase();
        return str;
    }
    @Override
    public byte[] getUuidAsBytes() {
    	// Unlike getUUID there is no length or null check, so the cached value must already hold
    	// at least 16 bytes.
    	byte[] value = getValue(BrightUuidV2.RBL_CHARACTERISTIC_UUID_UUID);
    	byte data[] = new byte[16];
    	System.arraycopy(value, 0, data, 0, data.length);
    	return data;
    }
    @Override
    public Integer getMajor() {
    	// Bytes 16-17 as an unsigned big-endian number, e.g. 0x01, 0x02 gives 258; the value needs
    	// at least 18 bytes.
    	byte[] value = getValue(BrightUuidV2.RBL_CHARACTERISTIC_UUID_UUID);
    	byte data[] = new byte[2];
    	System.arraycopy(value, 16, data, 0, data.length);
    	return byte2Int(data);
    }
    @Override
    public byte[] getMajorAsBytes(){
    	byte[] value = getValue(BrightUuidV2.RBL_CHARACTERISTIC_UUID_UUID);
    	byte data[] = new byte[2];
    	System.arraycopy(value, 16, data, 0, data.length);
    	return data;
    }
    @Override
    public Integer getMinor() {
    	// Bytes 18-19, decoded the same way as the major; the value needs at least 20 bytes.
    	byte[] value = getValue(BrightUuidV2.RBL_CHARACTERISTIC_UUID_UUID);
    	byte data[] = new byte[2];
    	System.arraycopy(value, 18, data, 0, data.length);
    	return byte2Int(data);
    }
    @Override
    public byte[] getMinorAsBytes(){
    	byte[] value = getValue(BrightUuidV2.RBL_CHARACTERISTIC_UUID_UUID);
    	byte data[] = new byte[2];
    	System.arraycopy(value, 18, data, 0, data.length);
    	return data;
    }
    @Override
    public String getName() {
        // The raw bytes are decoded with the platform default charset, trimmed, then passed
        // through Util.MatchCode; a missing value gives null.
        String result = byte2Str(getValue(BrightUuidV2.RBL_CHARACTERISTIC_NAME_UUID));
        return result != null ? Util.MatchCode(result.trim()) : result;
    }
    @Override
    public int getBattery() {
        // Byte 0 of the sensor value read as unsigned, so the result lies in 0..255.
        double d = byte2Int(new byte[]{getValue(BrightUuidV2.RBL_CHARACTERISTIC_SENSOR_UUID)[0]});
        return (int) d;
    }
    @Override
    public int getTemperature() {
        // One signed byte, so a temperature below zero stays negative.
        int t = getValue(BrightUuidV2.RBL_CHARACTERISTIC_SENSOR_UUID)[1];

        // Clamps to -40..100, e.g. raw byte 0xF6 gives -10 unchanged, while 120 becomes 100.
        if (t < -40)
            t = -40;
        if (t > 100)
            t = 100;
        return t;
    }
    @Override
    public int getBatteryIntervalMillis() {
    	// Power-and-interval layout used by the getters below: byte 0 mode high, byte 1 mode
    	// flags, byte 2 TX power, byte 3 measured power, then big-endian pairs at 4-5 advertising,
    	// 6-7 battery, 8-9 temperature and 10-11 light intervals.
    	byte[] value = getValue(BrightUuidV2.RBL_CHARACTERISTIC_POWERANDINTERVAL_UUID);
    	byte[] ms = new byte[]{value[6], value[7]};
        return byte2Int(ms);
    }
    @Override
    public int getAdvertisingIntervalMillis() {
    	byte[] value = getValue(BrightUuidV2.RBL_CHARACTERISTIC_POWERANDINTERVAL_UUID);
    	byte[] ms = new byte[]{value[4], value[5]};
        return byte2Int(ms);
    }
    @Override
    public byte[] getAdvertisingIntervalMillisAsBytes() {
    	byte[] value = getValue(BrightUuidV2.RBL_CHARACTERISTIC_POWERANDINTERVAL_UUID);
    	byte[] ms = new byte[]{value[4], value[5]};
    	return ms;
    }
    @Override
    public byte[] getBatteryIntervalMillisAsBytes() {
    	byte[] value = getValue(BrightUuidV2.RBL_CHARACTERISTIC_POWERANDINTERVAL_UUID);
    	byte[] ms = new byte[]{value[6], value[7]};
    	return ms;
    }
    
    @Override
    public int getTemperatureIntervalMillis() {
    	byte[] value = getValue(BrightUuidV2.RBL_CHARACTERISTIC_POWERANDINTERVAL_UUID);
    	byte[] ms = new byte[]{value[8], value[9]};
        return byte2Int(ms);
    }
    @Override
    public byte[] getTemperatureIntervalMillisAsBytes(){
    	byte[] value = getValue(BrightUuidV2.RBL_CHARACTERISTIC_POWERANDINTERVAL_UUID);
    	byte[] ms = new byte[]{value[8], value[9]};
    	return ms;
    }
    @Override
    public void getBatteryNow(BluetoothGatt bluetoothGatt) {
        // Both the battery and temperature refreshes read the power-and-interval characteristic;
        // the read is asynchronous, so the getters see new bytes only once the cached
        // characteristic holds them.
        BluetoothGattCharacteristic bc = this.getBluetoothGattCharacteristic(BrightUuidV2.RBL_CHARACTERISTIC_POWERANDINTERVAL_UUID);
        if (bc != null) {
            bluetoothGatt.readCharacteristic(bc);
        }
    }
    @Override
    public void getTemperatureNow(BluetoothGatt bluetoothGatt) {
        BluetoothGattCharacteristic bc = this.getBluetoothGattCharacteristic(BrightUuidV2.RBL_CHARACTERISTIC_POWERANDINTERVAL_UUID);
        if (bc != null) {
            bluetoothGatt.readCharacteristic(bc);
        }
    }

    @Override
    public Integer getPMode() {
    	byte[] v = getValue(BrightUuidV2.RBL_CHARACTERISTIC_POWERANDINTERVAL_UUID);
    	// Only bit 0 of the mode byte, giving 0 or 1.
    	int pmode = v[1] & 0x01;
        return pmode;
    }
    @Override
    public byte getModeByte() {
    	byte[] v = getValue(BrightUuidV2.RBL_CHARACTERISTIC_POWERANDINTERVAL_UUID);
    	return v[1];
    }
    @Override
    public byte getModeHigh() {
    	byte[] v = getValue(BrightUuidV2.RBL_CHARACTERISTIC_POWERANDINTERVAL_UUID);
    	return v[0];
    }
    @Override
    public Integer getMeasuredPower() {
    	byte[] value = getValue(BrightUuidV2.RBL_CHARACTERISTIC_POWERANDINTERVAL_UUID);
    	byte[] power = new byte[]{value[3]};
    	// Byte 3 read unsigned and shifted down by 256, e.g. 0xC5 (197) gives -59; a zero byte
    	// gives -256.
    	int p = (byte2Int(power)) - 256;
        return p;
    }
    @Override
    public byte[] getMeasuredPowerAsBytes() {
    	byte[] value = getValue(BrightUuidV2.RBL_CHARACTERISTIC_POWERANDINTERVAL_UUID);
    	byte[] power = new byte[]{value[3]};
    	return power;
    }
    @Override
    public Integer getTXPower() {
    	byte[] value = getValue(BrightUuidV2.RBL_CHARACTERISTIC_POWERANDINTERVAL_UUID);
    	byte[] txpower = new byte[]{value[2]};
    	// Byte 2 read unsigned with no offset, so the result lies in 0..255.
    	int p = byte2Int(txpower);
        return p;
    }
    @Override
    public byte[] getTXPowerAsBytes() {
    	byte[] value = getValue(BrightUuidV2.RBL_CHARACTERISTIC_POWERANDINTERVAL_UUID);
    	byte[] txpower = new byte[]{value[2]};
    	return txpower;
    }
    @Override
    public void update(BluetoothGattCharacteristic characteristic) {
        // Adds or replaces the entry under the characteristic's own UUID, so later getters decode
        // its current value.
        characteristics.put(characteristic.getUuid(), characteristic);
    }

    @Override
    public Collection<BluetoothGattCharacteristic> getAvailableCharacteristics() {
        // Works on a copy so removing entries never touches the cache; nulls go first, then del
        // removes the key characteristic.
        List<BluetoothGattCharacteristic> chars = new ArrayList<BluetoothGattCharacteristic>(
                characteristics.values());
        chars.removeAll(Collections.singleton(null));
        return del(chars);
    }

    private List<BluetoothGattCharacteristic> del(List<BluetoothGattCharacteristic> chars) {
        // List.remove drops the first equal element; if no key characteristic is cached the lookup
        // is null and, with nulls already gone, nothing is removed.
        chars.remove(this.getBluetoothGattCharacteristic(BrightUuidV2.RBL_CHARACTERISTIC_KEY_UUID));
        return chars;
    }

    @Override
    public boolean hasCharacteristic(UUID uuid) {
        return characteristics.containsKey(uuid);
    }

    @Override
    public BluetoothGattCharacteristic beforeCharacteristicWrite(UUID uuid,
                                                                 WriteCallback callback) {
        // The callback is registered before the lookup, so it stays pending even when null is
        // returned for an unknown UUID.
        writeCallbacks.put(uuid, callback);
        if (!characteristics.containsKey(uuid))
            return null;
        return characteristics.get(uuid);
    }

    @Override
    public BluetoothGattCharacteristic getBluetoothGattCharacteristic(UUID uuid) {
        if (!characteristics.containsKey(uuid))
            return null;
        return characteristics.get(uuid);
    }

    /**
     * Big-endian unsigned decoding of up to four bytes, e.g. {0x01, 0x2C} gives 300; longer arrays
     * use only the first four, a set top bit of byte 0 then gives a negative int, and null or
     * empty gives 0.
     */
    private static int byte2Int(byte[] args) {
        if (args == null)
            return 0;
        if (args.length == 1)
            return (args[0] & 0xff);
        else if (args.length == 2)
            return (args[1] & 0xff) | ((args[0] & 0xff) << 8);
        else if (args.length == 3)
            return (args[2] & 0xff) | ((args[1] & 0xff) << 8)
                    | ((args[0] & 0xff) << 16);
        else if (args.length >= 4)
            return (args[3] & 0xff)

                    | ((args[2] & 0xff) << 8) | ((args[1] & 0xff) << 16)
                    | ((args[0] & 0xff) << 24);
        return 0;
    }

    /**
     * Decodes with the platform default charset; null stays null.
     */
    private String byte2Str(byte[] b) {
        if (b != null)
            return new String(b);
        return null;
    }

    /**
     * Parses the text as hexadecimal, e.g. "1F" gives 31; null or empty gives 0, and unparsable
     * text is logged and also gives 0.
     */
    private static int str2Int(String args) {

        if (TextUtils.isEmpty(args))
            return 0;
        try {
            return Integer.valueOf(args, 16);
        } catch (Exception e) {
            L.e("BrightService ReadCharacteristics str2Int");
            return 0;
        }
    }

    /**
     * Uppercase hex, two characters per byte; null or empty input gives null rather than an empty
     * string.
     */
    private static String byte2HexStr(byte[] b) {

        if (b != null && b.length > 0) {
            StringBuilder sb = new StringBuilder(b.length);
            for (byte byteChar : b)
                sb.append(String.format("%02X", byteChar));

            return sb.toString();
        }
        return null;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic,
                               int status) {
        // The callback is removed before the status check so it fires at most once, and the
        // written characteristic is cached whether or not the write succeeded.
        WriteCallback writeCallback = writeCallbacks.remove(characteristic.getUuid());
        characteristics.put(characteristic.getUuid(), characteristic);

        if (writeCallback == null)
            return;

        if (status == BluetoothGatt.GATT_SUCCESS) {
            writeCallback.onSuccess();
        } else {
            L.w("Failed to write characteristic " + characteristic.getUuid() + ",status:" + status);
            writeCallback.onError(new BRTThrowable(characteristic.getUuid().toString(), status));
        }
    }

    public BluetoothGattCharacteristic getAuthSeedCharacteristic() {
        return characteristics.get(BrightUuidV2.RBL_CHARACTERISTIC_KEY_UUID);
    }

    public BluetoothGattCharacteristic getUUIDCharacteristic() {
        return characteristics.get(BrightUuidV2.RBL_CHARACTERISTIC_UUID_UUID);
    }

    @Override
    public boolean isAuthSeedCharacteristic(BluetoothGattCharacteristic characteristic) {
        return characteristic.getUuid().equals(BrightUuidV2.RBL_CHARACTERISTIC_KEY_UUID);
    }

    /**
     * Both checks compare only against the V2 OAD UUIDs.
     */
    public boolean isNotifyCharacteristic(BluetoothGattCharacteristic characteristic) {
        return characteristic.getUuid().equals(BrightUuidV2.BRT_OAD_CHARACTERISTIC_NOTIFY_UUID);
    }

    public boolean isUpdateCharacteristic(BluetoothGattCharacteristic characteristic) {
        return characteristic.getUuid().equals(BrightUuidV2.BRT_OAD_CHARACTERISTIC_BLOCK_UUID);
    }

	@Override
	public byte[] getValue(UUID uuid) {
		// Returns the characteristic's current value array, which can itself be null when no value
		// has been read yet.
		if(this.getBluetoothGattCharacteristic(uuid) == null)
			return null;
		return this.getBluetoothGattCharacteristic(uuid).getValue();
	}

	@Override
	public String getMacAddress() {
		// A null beacon gives a null address.
		if(beacon == null)
			return null;
		return beacon.getMacAddress();
	}
	
	@Override
    public Integer getLED() {
		// Always 0, independent of any cached value.
		return 0;
    }

    @Override
    public int getLightIntervalMillis() {
    	// Bytes 10-11 of the power-and-interval value, big-endian, e.g. 0x03, 0xE8 gives 1000.
    	byte[] value = getValue(BrightUuidV2.RBL_CHARACTERISTIC_POWERANDINTERVAL_UUID);
    	byte[] ms = new byte[]{value[10], value[11]};
        return byte2Int(ms);
    }
    @Override
    public int getAutoSleepEnable(){
    	byte[] v = getValue(BrightUuidV2.RBL_CHARACTERISTIC_POWERANDINTERVAL_UUID);
    	// The bit is not shifted, so the result is 0 or 2, never 1.
    	int sleep = v[1] & 0x02;
        return sleep;
    }
    @Override
    public byte[] getLightIntervalMillisAsBytes() {
    	byte[] value = getValue(BrightUuidV2.RBL_CHARACTERISTIC_POWERANDINTERVAL_UUID);
    	byte[] ms = new byte[]{value[10], value[11]};
    	return ms;
    }
    
    @Override
    public int getAdvMode() {
    	// Mapping: neither 0x04 nor 0x08 gives 0 whatever 0x10 is; 0x04 alone 1; 0x04 with 0x10 2;
    	// 0x08 alone 3; 0x08 with 0x10 4; 0x04 with 0x08 5. For example a mode byte of 0x14 gives
    	// 2.
    	byte[] v = getValue(BrightUuidV2.RBL_CHARACTERISTIC_POWERANDINTERVAL_UUID);
    	// advertising mode is encoded in bits 2..4 of the mode byte
    	int g1102 = v[1] & 0x04;
    	int eddyService = v[1] & 0x08;
    	int eddyTlm = v[1] & 0x10;
    	if(g1102 == 0 && eddyService==0){
    		return 0;
    	}else if(g1102 != 0 && eddyService==0 && eddyTlm==0){
    		return 1;
    	}else if(g1102 != 0 && eddyService==0 && eddyTlm!=0){
    		return 2;
    	}else if(g1102 == 0 && eddyService!=0 && eddyTlm==0){
    		return 3;
    	}else if(g1102 == 0 && eddyService!=0 && eddyTlm!=0){
    		return 4;
    	}else if(g1102 != 0 && eddyService!=0){
    		return 5;
    	}
        return 0;
    }
    
}
