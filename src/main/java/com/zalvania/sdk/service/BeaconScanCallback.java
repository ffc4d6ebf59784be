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

  private BeaconScanCallback(ZalvaNiaService service)
  {
    this.service = service;
  }

  public final void onLeScan(BluetoothDevice paramBluetoothDevice, int paramInt, byte[] paramArrayOfByte) 
  {
	// Must run on the service thread, the only writer of foundBeacons.
	this.service.checkThread();
    ZalvaNia beacon = Utils.beaconFromLeScan(paramBluetoothDevice, paramInt,paramArrayOfByte);
    // byte 58 of the scan record must be 0x42 for the device to count
    if((beacon != null)&&((String.format("%02X", paramArrayOfByte[58]).equals("42"))))
    {
    	// Rescanning a beacon replaces its timestamp with the latest sighting.
    	this.service.foundBeacons.put(beacon, Long.valueOf(System.currentTimeMillis()));
    }
    else
    {
    	L.v("Device " + paramBluetoothDevice + " is not an Bright beacon");
    	return;
    }
  }

  BeaconScanCallback(ZalvaNiaService service, byte paramByte)
  {
    this(service);
  }
}
