/*
 * Turns Android BLE scan records into Eddystone objects and converts URLs to and from the compact
 * byte form carried in URL frames. parseEddystone first checks that the record lists the Eddystone
 * service with service data, then picks UID, URL or telemetry by the high nibble of raw byte 11
 * and reads fixed offsets from the raw bytes, while URL text comes from the service data.
 * encodedUrl and urlToBytes work in opposite directions over the same two tables, built once in
 * the static block.
 */
package com.zalvania.sdk.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.os.ParcelUuid;

import com.zalvania.sdk.base.Preconditions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okio.ByteString;

/**
 * 为 Eddystone 设备提供工具类
 */
@SuppressLint("NewApi")
public class EddystoneUtils {

    /**
     * Read-only table used both to expand bytes when decoding and to compress matching text in
     * urlToBytes.
     */
    public static final Map<Byte, String> BYTE_EXPANSIONS;
    public static final Map<Byte, String> URL_SCHEMES;
    private static final ParcelUuid EDDYSTONE_SERVICE_UUID = new ParcelUuid(
            UUID.fromString("0000feaa-0000-1000-8000-00805f9b34fb"));
    /**
     * The same HashMap that URL_SCHEMES wraps; the unmodifiable map is a view, so changes made
     * through this field show up in URL_SCHEMES.
     */
    static HashMap<Byte, String> urlSchemes;

    static {
        HashMap<Byte, String> expansions = new HashMap<>();

        expansions.put((byte) 0x00, ".com/");
        expansions.put((byte) 0x01, ".org/");
        expansions.put((byte) 0x02, ".edu/");
        expansions.put((byte) 0x03, ".net/");
        expansions.put((byte) 0x04, ".info/");
        expansions.put((byte) 0x05, ".biz/");
        expansions.put((byte) 0x06, ".gov/");
        expansions.put((byte) 0x07, ".com");
        expansions.put((byte) 0x08, ".org");
        expansions.put((byte) 0x09, ".edu");
        expansions.put((byte) 0x0a, ".net");
        expansions.put((byte) 0x0b, ".info");
        expansions.put((byte) 0x0c, ".biz");
        expansions.put((byte) 0x0d, ".gov");
        BYTE_EXPANSIONS = Collections.unmodifiableMap(expansions);

        urlSchemes = new HashMap<>();

        urlSchemes.put((byte) 0x00, "http://www.");
        urlSchemes.put((byte) 0x01, "https://www.");
        urlSchemes.put((byte) 0x02, "http://");
        urlSchemes.put((byte) 0x03, "https://");
        URL_SCHEMES = Collections.unmodifiableMap(urlSchemes);
    }

    /**
     * Returns null rather than throwing for a missing or non-Eddystone record, a record too short
     * for its frame, an unknown frame type or an unknown URL scheme.
     */
    public static Eddystone parseEddystone(BluetoothDevice device, int rssi, ScanRecord scanRecord, long timeMillis) {
        if (!isEddystone(scanRecord)) {
            return null;
        }

        byte[] bytes = scanRecord.getBytes();
        // Thirteen bytes cover byte 11, read by the frame-type tests, and byte 12, read just
        // below.
        if (bytes == null || bytes.length < 13) {
            return null;
        }

        // The byte is signed, so the TX power stays within -128 to 127.
        int calibratedTxPower = bytes[12];

        if (isUidPacket(scanRecord)) {
            // UID reads 10 bytes from offset 13 and 6 from offset 23, ending at index 28, hence
            // the minimum of 29; as hex these give 20 and 12 characters.
            if (bytes.length < 29) {
                return null;
            }
            return new Eddystone(
                    device.getAddress(),
                    calibratedTxPower,
                    rssi,
                    ByteString.of(scanRecord.getBytes(), 13, 10).hex(),
                    ByteString.of(scanRecord.getBytes(), 23, 6).hex(),
                    null, null, null);
        } else if (isUrlPacket(scanRecord)) {
            byte[] serviceData = scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID);
            // Rejects an unknown scheme here so that urlScheme, which fails its precondition on
            // unknown bytes, is not reached; service data shorter than 3 bytes passes, and url()
            // then returns an empty string.
            if (serviceData.length >= 3
                    && !URL_SCHEMES.containsKey((byte) (serviceData[2] & 0xf))) {
                return null;
            }
            return new Eddystone(
                    device.getAddress(),
                    calibratedTxPower,
                    rssi,
                    null,
                    null,
                    url(scanRecord),
                    null, null);
        } else if (isTelemetryPacket(scanRecord)) {
            // Telemetry fields run from offset 13 through index 24, the last byte of the uptime.
            if (bytes.length < 25) {
                return null;
            }
            // TX power is stored as 0 for telemetry frames, and timeMillis becomes the telemetry's
            // last-seen time.
            return new Eddystone(
                    device.getAddress(), 0, rssi, null, null, null, timeMillis, extractTelemetry(scanRecord));
        }

        return null;
    }

    static boolean isEddystone(ScanRecord scanRecord) {
        return scanRecord != null
                && scanRecord.getServiceUuids() != null
                && scanRecord.getServiceUuids().contains(EDDYSTONE_SERVICE_UUID)
                && scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID) != null;
    }

    static boolean isTelemetryPacket(ScanRecord scanRecord) {
        // Only the high nibble of byte 11 is compared, against 0x20 here, 0x00 for UID and 0x10
        // for URL, so at most one of the three tests succeeds.
        return (scanRecord.getBytes()[11] & 0xf0) == 0x20;
    }

    static boolean isUidPacket(ScanRecord scanRecord) {
        return (scanRecord.getBytes()[11] & 0xf0) == 0x00;
    }

    static boolean isUrlPacket(ScanRecord scanRecord) {
        return (scanRecord.getBytes()[11] & 0xf0) == 0x10;
    }


    static String url(ScanRecord scanRecord) {
        if (scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID).length < 3) {
            return "";
        }
        // Only the low nibble of service-data byte 2 selects the scheme; bytes from index 3 onward
        // are the encoded rest of the URL.
        return urlScheme(
                (byte) (scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID)[2] & 0xf))
                + encodedUrl(scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID), 3);
    }

    /**
     * @param schemeByte the byte representing the url scheme.
     * @return the String representing schemeByte (ie "http://www.")
     */
    public static String urlScheme(byte schemeByte) {
        Preconditions.checkArgument(URL_SCHEMES.containsKey(schemeByte),
                String.format("Unknown url scheme, byte: %X", schemeByte));
        return URL_SCHEMES.get(schemeByte);
    }

    // Unpacks url from byte arr starting at index start
    public static String encodedUrl(byte[] packet, int start) {
        StringBuilder httpUrl = new StringBuilder();
        // Example: the bytes 'a', 'b', 0x07 decode to "ab.com"; a byte with no table entry is
        // appended as a character.
        for (int i = start; i < packet.length; i++) {
            String expansion = urlExpansionsForByte(packet[i]);
            if (expansion != null) {
                httpUrl.append(expansion);
            } else {
                httpUrl.append((char) packet[i]);
            }
        }
        return httpUrl.toString();
    }

    public static byte[] urlToBytes(String url) {
        Preconditions.checkNotNull(url, "Url cannot be null");
        Preconditions.checkArgument(doesStartWithValidScheme(url),
                "URL needs to start with " + URL_SCHEMES.values());

        // HashMap order is not fixed. Prefixes that overlap are handled because only the leading
        // scheme is replaced, after the startsWith check, and the result no longer starts with one.
        for (Map.Entry<Byte, String> urlScheme : URL_SCHEMES.entrySet()) {
            if (url.startsWith(urlScheme.getValue())) {
                url = (char) urlScheme.getKey().byteValue() + url.substring(urlScheme.getValue().length());
            }
        }
        for (Map.Entry<Byte, String> expansion : BYTE_EXPANSIONS.entrySet()) {
            // String.replace rewrites every occurrence, so a matching suffix in the middle of the
            // URL is compressed as well.
            url = url.replace(expansion.getValue(), String.valueOf((char) expansion.getKey().byteValue()));
        }
        Preconditions.checkArgument(url.length() <= 17, "URL cannot be bigger than 17 bytes.");
        byte[] urlBytes = new byte[url.length()];
        for (int i = 0; i < url.length(); i++) {
            urlBytes[i] = (byte) url.charAt(i);
        }
        return urlBytes;
    }

    private static boolean doesStartWithValidScheme(String url) {
        for (String scheme : URL_SCHEMES.values()) {
            if (url.startsWith(scheme)) {
                return true;
            }
        }
        return false;
    }

    private static String urlExpansionsForByte(byte packet) {
        return BYTE_EXPANSIONS.get(packet);
    }

    /**
     * Reads battery at offset 13, temperature at 15, packet count at 17 and uptime at 21. For
     * temperature, bytes 0x19 0x80 give 6528, so 25.5; bytes 0xFF 0x80 give 65408, which the short
     * cast turns into -128, so -0.5.
     */
    private static EddystoneTelemetry extractTelemetry(ScanRecord scanRecord) {
        return new EddystoneTelemetry(
                unsignedInt16(scanRecord.getBytes(), 13),
                // Units are signed 8.8 fixed point degrees Celsius, so divide by 256:
                (short) unsignedInt16(scanRecord.getBytes(), 15) / 256.0,
                unsignedInt32(scanRecord.getBytes(), 17),
                // Units are 0.1 seconds, so multiply by 100 to get milliseconds:
                unsignedInt32(scanRecord.getBytes(), 21) * 100L);
    }

    // Reads 4 big-endian bytes into a long.
    private static long unsignedInt32(byte[] bytes, int startIndex) {
        // The result ranges from 0 to 2^32 - 1.
        return ((unsignedByteToInt(bytes[startIndex]) << 24)
                + (unsignedByteToInt(bytes[startIndex + 1]) << 16)
                + (unsignedByteToInt(bytes[startIndex + 2]) << 8)
                + (unsignedByteToInt(bytes[startIndex + 3]))) & 0xFFFFFFFFL;
    }

    // Reads 2 big-endian bytes into an int.
    private static int unsignedInt16(byte[] bytes, int startIndex) {
        // The result ranges from 0 to 65535; the temperature is cast to short for its sign.
        return unsignedByteToInt(bytes[startIndex + 1])
                + (unsignedByteToInt(bytes[startIndex]) << 8);
    }

    // Takes in a byte and, if it is non negative, outputs it, but if it is negative then it adds
    // 256 to it.  This is used for binary calculations in java as the byte primitive type in java
    // is signed
    private static int unsignedByteToInt(byte packetByte) {
        // Example: (byte) 0xF0 widens to -16 as an int, and the mask leaves 240.
        return packetByte & 0xFF;
    }
}
