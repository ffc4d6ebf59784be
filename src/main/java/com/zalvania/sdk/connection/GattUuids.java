/*
 * Fixed GATT UUIDs for the beacon configuration service, the firmware update service and their
 * characteristics, shared by the cache, the GATT callback and the connection. All beacon UUIDs
 * share one suffix, and all firmware UUIDs share another.
 */
package com.zalvania.sdk.connection;

import java.util.UUID;

public final class GattUuids
{
  /**
   * Written during setup, and its write result decides whether the read chain starts.
   * CharacteristicCache leaves it out of getCharacteristics.
   */
  public static final UUID authKeyChar = UUID.fromString("b0702888-a295-a8ab-f734-031a98a512de");
  public static final UUID beaconService = UUID.fromString("b0702880-a295-a8ab-f734-031a98a512de");
  public static final UUID counterChar = UUID.fromString("b0702894-a295-a8ab-f734-031a98a512de");
  public static final UUID electricityChar = UUID.fromString("b0702890-a295-a8ab-f734-031a98a512de");
  public static final UUID enabledChar = UUID.fromString("b0702896-a295-a8ab-f734-031a98a512de");
  /**
   * firmwareControl and firmwareStatus are also left out of getCharacteristics, while firmwareInfo
   * supplies the hardware type and firmware number.
   */
  public static final UUID firmwareControl = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
  public static final UUID firmwareData = UUID.fromString("f000ffc4-0451-4000-b000-000000000000");
  public static final UUID firmwareInfo = UUID.fromString("f000ffc3-0451-4000-b000-000000000000");
  public static final UUID firmwareService = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
  public static final UUID firmwareStatus = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
  public static final UUID intervalChar = UUID.fromString("b0702886-a295-a8ab-f734-031a98a512de");
  public static final UUID ledChar = UUID.fromString("b0702885-a295-a8ab-f734-031a98a512de");
  public static final UUID majorChar = UUID.fromString("b0702882-a295-a8ab-f734-031a98a512de");
  public static final UUID measuredPowerChar = UUID.fromString("b0702884-a295-a8ab-f734-031a98a512de");
  public static final UUID minorChar = UUID.fromString("b0702883-a295-a8ab-f734-031a98a512de");
  public static final UUID nameChar = UUID.fromString("b0702889-a295-a8ab-f734-031a98a512de");
  public static final UUID patternChar = UUID.fromString("b0702892-a295-a8ab-f734-031a98a512de");
  public static final UUID statusChar = UUID.fromString("b0702893-a295-a8ab-f734-031a98a512de");
  public static final UUID temperatureChar = UUID.fromString("b0702891-a295-a8ab-f734-031a98a512de");
  public static final UUID txChar = UUID.fromString("b0702887-a295-a8ab-f734-031a98a512de");
  public static final UUID versionChar = UUID.fromString("b0702895-a295-a8ab-f734-031a98a512de");
  public static final UUID uuidChar = UUID.fromString("b0702881-a295-a8ab-f734-031a98a512de");

  // The settings that ZalvaNiaConnection writes, under the characteristics that
  // CharacteristicCache and BeaconCharacteristics read them back from.
  public static final UUID txPowerChar = txChar;
  /**
   * Each alias is the same UUID object as its original, so map lookups treat the two as one key. A
   * callback registered under advIntervalChar is completed by a write reported for intervalChar.
   */
  public static final UUID advIntervalChar = intervalChar;
  public static final UUID devolModeChar = patternChar;
  public static final UUID lightIntervalChar = statusChar;
  public static final UUID batteryIntervalChar = versionChar;
  public static final UUID temperatureIntervalChar = counterChar;
  public static final UUID autoSleepChar = enabledChar;
  public static final UUID firmwareNotify = firmwareControl;
}
