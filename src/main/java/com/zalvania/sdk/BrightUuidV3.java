/*
 * Declares one Bluetooth GATT service UUID and two characteristic UUIDs as shared constants for
 * code that connects to a beacon.
 */
package com.zalvania.sdk;

import java.util.UUID;

/**
 * BrightBeacon V3 UUID
 */
public class BrightUuidV3 {
	
    /* Service and characteristic UUIDs */
    public final static UUID BRT_IBSERVICE_SERVICE_UUID = UUID.fromString("e24bf790-334a-4f2b-afa5-a5c960c29c06");
    public final static UUID BRT_CHARACTERISTIC_READ_WRTITE_UUID = UUID.fromString("e24bf791-334a-4f2b-afa5-a5c960c29c06");
    public final static UUID BRT_CHARACTERISTIC_READ_NOTICE_UUID = UUID.fromString("e24bf792-334a-4f2b-afa5-a5c960c29c06");
    
}
