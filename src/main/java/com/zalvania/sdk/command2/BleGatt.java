/*
 * Wraps a BluetoothGatt together with its beacon and works out the device's protocol version once,
 * when it is constructed. detectVersion probes three service UUIDs in the order V1, V2, V3. Each
 * match overwrites the earlier result, so the newest version present wins. It leaves the version
 * UNKNOWN when the gatt is null or none of the services match. createCommands builds the start-up
 * commands for the detected version.
 */
package com.zalvania.sdk.command2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.BrightUuid;
import com.zalvania.sdk.BrightUuidV2;
import com.zalvania.sdk.BrightUuidV3;
import com.zalvania.sdk.Version;
import com.zalvania.sdk.command.InitNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleGatt {

    private ZalvaNia beacon = null;

    private BluetoothGatt gatt;

    public BleGatt(ZalvaNia b, BluetoothGatt g) {
        this.beacon = b;
        this.gatt = g;
        detectVersion();
    }

    private Version version = Version.UNKNOWN;

    private BluetoothGattCharacteristic characteristic = null;

    /**
     * A device exposing both the V1 and V3 services ends as V3, and only a V3 match caches the
     * read/write characteristic.
     */
    private void detectVersion() {
        if (gatt == null) {
            return;
        }
        BluetoothGattService s = gatt.getService(BrightUuid.BRT_IBSERVICE_SERVICE__UUID);
        if (s != null) {
            version = Version.V1;
        }
        s = gatt.getService(BrightUuidV2.BRT_IBSERVICE_SERVICE__UUID);
        if (s != null) {
            version = Version.V2;
        }
        s = gatt.getService(BrightUuidV3.BRT_IBSERVICE_SERVICE_UUID);
        if (s != null) {
            version = Version.V3;
            characteristic = s.getCharacteristic(BrightUuidV3.BRT_CHARACTERISTIC_READ_WRTITE_UUID);
        }
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public Version getVersion() {
        return version;
    }

    /**
     * Returns null when the gatt is null or when the service or characteristic is absent.
     */
    public BluetoothGattCharacteristic getCharacteristic(UUID serviceUUID, UUID charUUID) {
        if (gatt == null) {
            return null;
        }
        BluetoothGattService s = gatt.getService(serviceUUID);
        if (s == null) {
            return null;
        }
        return s.getCharacteristic(charUUID);
    }


    /**
     * V3 devices get one InitNotification tagged -1; any other version gets an empty list.
     */
    public List<BaseCommand> createCommands() {
        List<BaseCommand> cmds = new ArrayList<BaseCommand>();
        if (getVersion() == Version.V3) {
            BaseCommand cmd = new InitNotification();
            cmd.setTag(-1);
            cmds.add(cmd);
        }
        return cmds;
    }




}
