package com.zalvania.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.zalvania.sdk.base.HashCode;
import com.zalvania.sdk.base.Preconditions;
import com.zalvania.sdk.connection.CharacteristicCache;
import com.zalvania.sdk.utils.BrightBeaconDetector;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Helper functions for beacon scan records, distance estimates and Bluetooth.
 */
public class Utils {

	/** Advertising data plus scan response, as delivered zero-padded by the legacy LE scan callback. */
	private static final int LEGACY_SCAN_RECORD_LENGTH = 62;

	

	/**
	 * Creates a ZalvaNia from the result of an Android LE scan.
	 * @param bluetoothDevice from onLeScan callback
	 * @param rssi from onLeScan callback
	 * @param scanRecord from onLeScan callback
	 * @return beacon representing the result
	 */
	public static ZalvaNia beaconFromLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
	    // Zero-padding to 62 bytes keeps every fixed index below, up to byte 54, inside the array
	    // for short records.
	    if (scanRecord.length < LEGACY_SCAN_RECORD_LENGTH) {
	        scanRecord = Arrays.copyOf(scanRecord, LEGACY_SCAN_RECORD_LENGTH);
	    }
	    // In the UUID step, offset counts hex characters: 18 is byte 9, so the UUID is bytes 9 to
	    // 24. After that it counts bytes: major is 25-26, minor 27-28, tx power 29.
	    int offset = 18;	      
	    byte deviceType = 0;
        int humidity = 0;
        int txPower;
        boolean brightBeacon = false;     
        String hexRecord = HashCode.fromBytes(scanRecord).toString();     
        String uuid=String.format("%s-%s-%s-%s-%s", hexRecord.substring(offset, offset+8), hexRecord.substring(offset+8, offset+12), hexRecord.substring(offset+12, offset+16), hexRecord.substring(offset+16, offset+20), hexRecord.substring(offset+20, offset+32));
         // Big-endian unsigned, so the bytes 0x01 0x02 give 258.
         int major=(255& scanRecord[offset+7])*256 +(255& scanRecord[offset+8]);                         
         int minor=(255& scanRecord[offset+9])*256 +(255& scanRecord[offset+10]);        
         // Kept signed: 0xC5 reads as -59.
         txPower = scanRecord[offset+11];
         int batteryLevel = Math.max(0, Math.min(Utils.unsignedByteToInt(scanRecord[53]), 100));
         // Byte 54 holds the temperature plus 10. Raw 35 gives 25, and raw 0 gives 0 instead of
         // -10.
         int temperature  = Utils.unsignedByteToInt(scanRecord[54])-10==-10?0:Utils.unsignedByteToInt(scanRecord[54])-10;
		 StringBuffer broadcast = new StringBuffer();
		 for (byte b : scanRecord) {
			 broadcast.append(String.format("%02X", b));
		 }
         // A match on this marker in the uppercase hex dump replaces battery and temperature and
         // marks the beacon as brightBeacon.
         if (broadcast.toString().contains("1D03C5E2")) {
             deviceType = 1;
             // Byte 46 is read signed here, so raw values above 0x7F clamp to 0.
             batteryLevel = Math.max(0, Math.min(100, scanRecord[46]));
             temperature = 0;
             brightBeacon = true;
         } else if (BrightBeaconDetector.isBrightBeacon(scanRecord)) {
             deviceType = scanRecord[45];
             batteryLevel = Math.max(0, Math.min(100, scanRecord[46]));
             // Byte 47 is already a signed byte: 0xF6 gives -10.
             temperature = scanRecord[47] > 0x7F ? scanRecord[47] - 0x100 : scanRecord[47];
             humidity = CharacteristicCache.bytesToInt(new byte[]{scanRecord[48], scanRecord[49]});
             brightBeacon = true;
         }

         // The firmware number is always 0 for a scanned beacon.
         ZalvaNia beacon = new ZalvaNia(
				 uuid.toUpperCase(),
				 bluetoothDevice.getName(),
				 bluetoothDevice.getAddress(),
				 major,
				 minor,
				 txPower,
				 rssi,
				 batteryLevel,
				 temperature,
				 humidity,
				 deviceType,
				 0,
				 brightBeacon);
		return beacon;
	}

	/**
	 * 0B576E51-D43C-0153-A2DF-2CA9249E1D00 -> 0b576e51-d43c-0153-a2df-2ca9249e1d00
	 */
	public static String normalizeProximityUUID(String proximityUuid) {
		// Null gives an empty string rather than failing the length check below.
		if (proximityUuid == null)
			return "";

		proximityUuid = proximityUuid.replace("-", "").toLowerCase();
		// Dashes are removed first, so the dashed and plain forms both pass. Any other length
		// fails the precondition.
		Preconditions.checkArgument(proximityUuid.length() == 32, "Proximity UUID must be 32 characters without dashes");
		proximityUuid = String.format("%s-%s-%s-%s-%s",
				proximityUuid.substring(0, 8),  // 00010203
				proximityUuid.substring(8, 12), // 0405
				proximityUuid.substring(12, 16),// 0607
				proximityUuid.substring(16, 20),// 0809
				proximityUuid.substring(20, 32));// 0A0B0C0D0E0F
		return proximityUuid;
	}
 
	/**
	 * A null region field matches any beacon. Every non-null field must match for the beacon to
	 * count as inside.
	 */
	public static boolean isBeaconInRegion(ZalvaNia beacon, BRTRegion region) {
		
		if(region.getMacAddress()!=null){
			String addr = beacon.getMacAddress() != null ? beacon.getMacAddress() : "";
			// The region's address is compared as stored, so it must already be lowercase and
			// without colons.
			addr=addr.replaceAll(":", "").toLowerCase();
			if(!addr.equals(region.getMacAddress())){
				return false;
			}
		}
		if (region.getUuid() != null && !beacon.getUuid().equalsIgnoreCase(region.getUuid())) {
			return false;
		}
		if (region.getMajor() != null && beacon.getMajor()!=region.getMajor().intValue()) {
			return false;
		}
		if (region.getMinor() != null && beacon.getMinor()!=region.getMinor().intValue()) {
			return false;
		}
		return true;
	}

	/**
	 * Estimates the distance to the beacon from its RSSI and measured power.
	 *
	 * @return the estimate, or -1 if the RSSI or the measured power is not negative
	 */
	public static double computeAccuracy(ZalvaNia beacon) {
		if(beacon.getRssi()<0&&beacon.getMeasuredPower()<0){
			// Ratio of RSSI to measured power, e.g. -65 / -59 gives 1.10.
			final double distance = Double.parseDouble(String.valueOf(beacon.getRssi())) / beacon.getMeasuredPower();
			double baseAccuracy=Math.abs(beacon.getRssi());
			// Ranges from 0.96 to 1.02: the last digit of |rssi|^3 is divided by 150 and added.
			// For rssi -65, 274625 ends in 5, giving 0.9933.
			double PMrate = 0.96 + ((Math.pow(baseAccuracy, 3)) % 10)/150;
			if (distance <= 1.0) {
				// A ratio at or below 1 means a signal at least as strong as the measured power.
				// E.g. a ratio of 0.9 gives 0.9^9.98 ≈ 0.35 before PMrate.
				return Math.pow(distance, 9.98)*PMrate;
			} else {
				// E.g. a ratio of 1.1 gives 0.103 + 0.89978 × 2.04 ≈ 1.94 before PMrate.
				double accuracy = Math.max(0,(0.103 + 0.89978 * Math.pow(distance, 7.5))*PMrate);

				if(Double.NaN==accuracy){return -1;}
				return accuracy ;
			}

		}
		return -1;
	}

	/**
	 * Turns an accuracy value into a proximity value.
	 * @param accuracy
	 * @return unknown if the accuracy is negative
	 */
	public static Proximity proximityFromAccuracy(double accuracy) {
		if (accuracy <0.0)
			return Proximity.UNKNOWN;
		// 0.5 and 3.0 themselves both fall in NEAR.
		if (accuracy < 0.5) {
			return Proximity.IMMEDIATE;
		}
		if (accuracy <= 3.0) {
			return Proximity.NEAR;
		}
		// above 3.0 it is far
		return Proximity.FAR;
	}
	/**
	 * Keeps the low 16 bits, big-endian: 800 gives 03 20, and 65536 gives 00 00.
	 */
	public static byte[] inttobyte(int temp) {  
        byte[] b = new byte[2];
        b[0] = (byte) ((temp >> 8) & 0xff);  
        b[1] = (byte) (temp & 0xff);  
        return b;  
    }
	
	/**
	 * Big-endian four-byte form of the value.
	 */
    public static byte[] inttobyte4(int temp) {
        byte[] b = new byte[4];  
        b[3] = (byte) (temp & 0xff);  
        b[2] = (byte) ((temp >> 8) & 0xff);  
        b[1] = (byte) ((temp >> 16) & 0xff);  
        b[0] = (byte) ((temp >> 24) & 0xff);  
        return b;  
    }  
	
	/**
     * Parses a hex string into bytes.
     * @param hex
     * @return the bytes, or null if hex is null
     */
    public static byte[] fromString(String hex) {
        if (hex == null) {
            return null;
        }

        // An odd length throws StringIndexOutOfBoundsException at the last character. Any non-hex
        // character throws IllegalArgumentException.
        byte[] array = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i += 2) {
            final int value = hexCharToInt(hex.charAt(i)) << 4 | hexCharToInt(hex.charAt(i + 1));
            array[i / 2] = (byte) value;
        }
        return array;
    }

    private static int hexCharToInt(char c) {
        // There has to be a better way, right?
        if (c >= '0' && c <= '9') {
            return c - '0';
        } else if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        } else if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        } else {
            throw new IllegalArgumentException("Illegal hexadecimal character: " + c);
        }
    }

	/**
	 * Disables Bluetooth and registers a receiver that follows the adapter's state changes.
	 * @param pContext
	 */
	public static void restartBluetooth(Context pContext, final RestartCallback restartCallback) {
		// 关闭蓝牙
		BluetoothManager bluetoothManager = (BluetoothManager) pContext.getSystemService(Context.BLUETOOTH_SERVICE);
		final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

		// The receiver is registered before disable() so that it sees the state change disable()
		// causes.
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		BroadcastReceiver broadcastReceiver = new BluetoothStateReceiver(bluetoothAdapter, restartCallback);
		pContext.registerReceiver(broadcastReceiver,filter);

		bluetoothAdapter.disable();// 关闭
	}

    public static Comparator<ZalvaNia> BEACON_MAJOR_COMPARATOR = new MajorMinorComparator();
    public static Comparator<ZalvaNia> BEACON_RSSI_COMPARATOR = new RssiComparator();


	public static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }
}
