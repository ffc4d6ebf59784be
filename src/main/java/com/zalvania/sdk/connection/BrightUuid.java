/*
 * Holds the fixed Bluetooth service and characteristic UUIDs for the first device layout, plus a
 * map from these UUIDs to readable labels. The iBeacon configuration service and its
 * characteristics share one suffix. The firmware-update service and its characteristics share a
 * different suffix. Every constant is parsed from its string once, when the class loads. AllUUID
 * has a label for every constant except the status-report characteristic.
 */
package com.zalvania.sdk.connection;

import java.util.HashMap;
import java.util.UUID;

/**
 * Has only static members, so no instance is ever needed to read a UUID or its label.
 */
public class BrightUuid {//用UUID记录属性

    /**
     * ibeacon 服务
     */
    public static final UUID RBL_IBSERVICE_SERVICE__UUID = UUID.fromString("b0702880-a295-a8ab-f734-031a98a512de");
    /**
     * UUID 属性
     */
    public static final UUID RBL_CHARACTERISTIC_UUID_UUID = UUID.fromString("b0702881-a295-a8ab-f734-031a98a512de");
    /**
     * Major属性
     */
    public static final UUID RBL_CHARACTERISTIC_MAJOR_UUID = UUID.fromString("b0702882-a295-a8ab-f734-031a98a512de");
    /**
     * Minor属性
     */
    public static final UUID RBL_CHARACTERISTIC_MINOR_UUID = UUID.fromString("b0702883-a295-a8ab-f734-031a98a512de");
    /**
     * 测量功率
     */
    public static final UUID RBL_CHARACTERISTIC_MEASUREDPOWER_UUID = UUID.fromString("b0702884-a295-a8ab-f734-031a98a512de");
    /**
     * 光感
     */
    public static final UUID RBL_CHARACTERISTIC_LIGHT_UUID = UUID.fromString("b0702885-a295-a8ab-f734-031a98a512de");
    /**
     * 发射间隔
     */
    public static final UUID RBL_CHARACTERISTIC_TXINTERVAL_UUID = UUID.fromString("b0702886-a295-a8ab-f734-031a98a512de");
    /**
     * 发射功率
     */
    public static final UUID RBL_CHARACTERISTIC_TXPOWER_UUID = UUID.fromString("b0702887-a295-a8ab-f734-031a98a512de");
    /**
     * APP Key
     */
    public static final UUID RBL_CHARACTERISTIC_KEY_UUID = UUID.fromString("b0702888-a295-a8ab-f734-031a98a512de");
    /**
     * 蓝牙名称
     */
    public static final UUID RBL_CHARACTERISTIC_NAME_UUID = UUID.fromString("b0702889-a295-a8ab-f734-031a98a512de");

    /**
     * 电量
     */
    public static final UUID RBL_CHARACTERISTIC_BATTERY_UUID = UUID.fromString("b0702890-a295-a8ab-f734-031a98a512de");

    /**
     * 温度
     */
    public static final UUID BRT_CHARACTERISTIC_TEMPERATURE_UUID = UUID.fromString("b0702891-a295-a8ab-f734-031a98a512de");

    /**
     * 设备模式
     */
    public static final UUID BRT_CHARACTERISTIC_DEVOPUB_UUID = UUID.fromString("b0702892-a295-a8ab-f734-031a98a512de");

    /**
     * 电量间隔
     */
    public static final UUID BRT_CHARACTERISTIC_BATTERYINTERVAL_UUID = UUID.fromString("b0702893-a295-a8ab-f734-031a98a512de");

    /**
     * 温感间隔
     */
    public static final UUID BRT_CHARACTERISTIC_TEMPERATUREINTERVAL_UUID = UUID.fromString("b0702894-a295-a8ab-f734-031a98a512de");

    /**
     * 光感间隔
     */
    public static final UUID BRT_CHARACTERISTIC_LIGHTINTERVAL_UUID = UUID.fromString("b0702895-a295-a8ab-f734-031a98a512de");

    /**
     * 自动休眠
     */
    public static final UUID BRT_CHARACTERISTIC_AUTO_SLEEP_UUID = UUID.fromString("b0702896-a295-a8ab-f734-031a98a512de");

    /**
     * 固件升级 service
     */
    public static final UUID BRT_OAD_SERVICE_UUID = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");

    /**
     * 固件升级 消息通知 属性
     */
    public static final UUID BRT_OAD_CHARACTERISTIC_NOTIFY_UUID = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");

    /**
     * 固件升级 写入固件块 属性
     */
    public static final UUID BRT_OAD_CHARACTERISTIC_BLOCK_UUID = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");

    /**
     * 固件升级 版本信息
     */
    public static final UUID BRT_OAD_CHARACTERISTIC_VERSION_UUID = UUID.fromString("f000ffc3-0451-4000-b000-000000000000");

    /**
     * Status-report characteristic of the firmware-update service. It is the one constant never
     * put into AllUUID, so AllUUID.get returns null for it.
     */
    public static final UUID BRT_OAD_CHARACTERISTIC_STATUS_REPORT_UUID = UUID.fromString("f000ffc4-0451-4000-b000-000000000000");
    /**
     * 字符值和uuid的HashMap集合
     */
    public static HashMap<UUID, String> AllUUID = new HashMap<UUID, String>();

    static {
        // Runs once, when the class is first initialised, so AllUUID is already filled before any
        // code outside the class can read it. Keys are the constants above and values are display
        // labels.
        AllUUID.put(RBL_IBSERVICE_SERVICE__UUID, "ibeacon服务");
        AllUUID.put(RBL_CHARACTERISTIC_UUID_UUID, "UUID");
        AllUUID.put(RBL_CHARACTERISTIC_MAJOR_UUID, "Major");
        AllUUID.put(RBL_CHARACTERISTIC_MINOR_UUID, "Minor");
        AllUUID.put(RBL_CHARACTERISTIC_MEASUREDPOWER_UUID, "测量功率");
        AllUUID.put(RBL_CHARACTERISTIC_LIGHT_UUID, "光感");
        // The put order has no effect on AllUUID. HashMap keeps no insertion order, so iterating
        // the map gives these labels in hash order.
        AllUUID.put(RBL_CHARACTERISTIC_TXPOWER_UUID, "发射功率");
        AllUUID.put(RBL_CHARACTERISTIC_TXINTERVAL_UUID, "发射间隔");
        AllUUID.put(RBL_CHARACTERISTIC_KEY_UUID, "APP KEY");
        AllUUID.put(RBL_CHARACTERISTIC_NAME_UUID, "名称");
        AllUUID.put(RBL_CHARACTERISTIC_BATTERY_UUID, "电量");
        AllUUID.put(BRT_CHARACTERISTIC_TEMPERATURE_UUID, "温度");
        AllUUID.put(BRT_CHARACTERISTIC_DEVOPUB_UUID, "设备模式");
        AllUUID.put(BRT_CHARACTERISTIC_BATTERYINTERVAL_UUID, "电量间隔");
        AllUUID.put(BRT_CHARACTERISTIC_TEMPERATUREINTERVAL_UUID, "温感间隔");
        AllUUID.put(BRT_CHARACTERISTIC_LIGHTINTERVAL_UUID, "光感间隔");
        AllUUID.put(BRT_CHARACTERISTIC_AUTO_SLEEP_UUID, "自动休眠");
        // Service and characteristic UUIDs share this one map, so the label alone shows which kind
        // a UUID is.
        AllUUID.put(BRT_OAD_SERVICE_UUID, "固件服务");
        AllUUID.put(BRT_OAD_CHARACTERISTIC_NOTIFY_UUID, "固件通知");
        AllUUID.put(BRT_OAD_CHARACTERISTIC_BLOCK_UUID, "固件写入");
        AllUUID.put(BRT_OAD_CHARACTERISTIC_VERSION_UUID, "版本信息");
    }

}
