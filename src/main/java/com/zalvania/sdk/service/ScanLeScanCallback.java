/*
 * Turns each BLE advertisement into a beacon and records it, with the callback time, in
 * BRTScanService.beaconTimestamps, which ScanUpdateTask reads and clears at the end of each cycle.
 * A bright-beacon packet only refreshes the RSSI and flag of a beacon already recorded in this
 * cycle.
 */
package com.zalvania.sdk.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.Utils;
import com.zalvania.sdk.utils.BrightBeaconDetector;

import java.util.Map;

final class ScanLeScanCallback implements BluetoothAdapter.LeScanCallback {
    final BRTScanService service;

    ScanLeScanCallback(BRTScanService brtScanService) {
        this.service = brtScanService;
    }

    @Override
    public final void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        long currentTimeMillis = System.currentTimeMillis();
        BRTScanService.checkThread();
        ZalvaNia beacon = Utils.beaconFromLeScan(bluetoothDevice, rssi, scanRecord);
        if (beacon == null) {
            return;
        }
        // Such a packet is only kept when its MAC matches a beacon already seen in this cycle.
        if (BrightBeaconDetector.isBrightBeaconPacket(scanRecord, bluetoothDevice.getAddress())) {
            for (Map.Entry<ZalvaNia, Long> entry : this.service.beaconTimestamps.entrySet()) {
                // The MAC compare ignores case; on a match, the stored object is updated in place
                // and replaces the new one.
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
        // When sdkStarted is true (set from "enablebb" by RangingStartTask), only flagged entries
        // are stored; when false, every beacon is kept.
        if (!this.service.sdkStarted || beacon.isBrightBeacon()) {
            this.service.beaconTimestamps.put(beacon, currentTimeMillis);
        }
    }
}
