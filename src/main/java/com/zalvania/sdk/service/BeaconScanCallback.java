/*
 * Receives each Bluetooth LE advertisement, parses it into a ZalvaNia and records the ones that
 * pass the check with their sighting time in service.foundBeacons. ScanCycleTask later drains that
 * map.
 */
package com.zalvania.sdk.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.Utils;
import com.zalvania.sdk.utils.L;

final class BeaconScanCallback
  implements BluetoothAdapter.LeScanCallback
{
  final ZalvaNiaService service;

  BeaconScanCallback(ZalvaNiaService service)
  {
    this.service = service;
  }

  public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) 
  {
	// checkThread is called before touching foundBeacons, which the scan cycle also reads and
	// clears.
	this.service.checkThread();
    ZalvaNia beacon = Utils.beaconFromLeScan(device, rssi,scanRecord);
    // byte 58 of the scan record must be 0x42 for the device to count
    if((beacon != null)&&((String.format("%02X", scanRecord[58]).equals("42"))))
    {
    	// When the same beacon is seen again, put overwrites its timestamp, so the map holds the
    	// latest sighting time.
    	this.service.foundBeacons.put(beacon, System.currentTimeMillis());
    }
    else
    {
    	L.v("Device " + device + " is not an Bright beacon");
    	return;
    }
  }
}
