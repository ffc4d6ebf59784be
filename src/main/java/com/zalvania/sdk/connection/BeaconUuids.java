/*
 * Holds the GATT service UUID and the nine characteristic UUIDs that GattCharacteristicStore looks
 * up under that service and that BeaconConnection reads and writes.
 */
package com.zalvania.sdk.connection;

import java.util.UUID;

public final class BeaconUuids {

    /**
     * storeCharacteristics scans only a discovered service with this UUID.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("b0702880-a295-a8ab-f734-031a98a512de");
    public static final UUID KEY_UUID = UUID.fromString("b0702881-a295-a8ab-f734-031a98a512de");
    public static final UUID MAJOR_UUID = UUID.fromString("b0702882-a295-a8ab-f734-031a98a512de");
    public static final UUID MINOR_UUID = UUID.fromString("b0702883-a295-a8ab-f734-031a98a512de");
    public static final UUID MEASURED_POWER_UUID = UUID.fromString("b0702884-a295-a8ab-f734-031a98a512de");
    public static final UUID LED_UUID = UUID.fromString("b0702885-a295-a8ab-f734-031a98a512de");
    public static final UUID ADVERTISING_INTERVAL_UUID = UUID.fromString("b0702886-a295-a8ab-f734-031a98a512de");
    public static final UUID TX_POWER_UUID = UUID.fromString("b0702887-a295-a8ab-f734-031a98a512de");
    /**
     * Written by writeKey and read by ReadCharacteristicTask; it is distinct from KEY_UUID, which
     * holds the beacon's UUID value.
     */
    public static final UUID KEY_CHARACTERISTIC_UUID = UUID.fromString("b0702888-a295-a8ab-f734-031a98a512de");
    public static final UUID NAME_UUID = UUID.fromString("b0702889-a295-a8ab-f734-031a98a512de");
}
