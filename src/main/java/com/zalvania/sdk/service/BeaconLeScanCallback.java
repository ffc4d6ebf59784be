/*
 * Turns each BLE advertisement into a beacon and records it, with the callback time, in
 * ZalvaNiaService.beaconTimestamps, which BeaconUpdateTask reads and clears at the end of each
 * scan cycle. A bright-beacon packet adds no entry of its own; it only updates the RSSI and flag
 * of an entry already recorded in this cycle.
 */
package com.zalvania.sdk.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.Utils;
import com.zalvania.sdk.utils.BrightBeaconDetector;

import java.util.Map;

final class BeaconLeScanCallback implements BluetoothAdapter.LeScanCallback {
    final ZalvaNiaService service;

    BeaconLeScanCallback(ZalvaNiaService zalvaNiaService) {
        this.service = zalvaNiaService;
    }

    @Override
    public final void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        long currentTimeMillis = System.currentTimeMillis();
        ZalvaNiaService.checkThread();
        ZalvaNia beacon = Utils.beaconFromLeScan(bluetoothDevice, rssi, scanRecord);
        if (beacon == null) {
            return;
        }
        // Such a packet is only kept when its MAC matches a beacon already seen in this cycle.
        if (BrightBeaconDetector.isBrightBeaconPacket(scanRecord, bluetoothDevice.getAddress())) {
            for (Map.Entry<ZalvaNia, Long> entry : this.service.beaconTimestamps.entrySet()) {
                // The MAC compare ignores case, so "AA:BB" finds an entry stored as "aa:bb"; the
                // stored object is then reused and updated in place.
                if (entry.getKey().getMacAddress().toLowerCase().equals(beacon.getMacAddress().toLowerCase())) {
                    beacon = entry.getKey();
                    beacon.setRssi(rssi);
                    beacon.setBrightBeacon(true);
                    break;
                }
            }
            if (!beacon.isBrightBeacon()) {
                return;
            }
        }
        // With sdkStarted true, only flagged entries are stored: a plain beacon packet is dropped
        // here, while with sdkStarted false every beacon is kept.
        if (!this.service.sdkStarted || beacon.isBrightBeacon()) {
            this.service.beaconTimestamps.put(beacon, currentTimeMillis);
        }
    }
}
