/*
 * Holds the UUIDs for a second device layout. It has one configuration service with six
 * characteristics and a firmware-update service with notify and block characteristics. Unlike
 * BrightUuid, it has no label map and no version or status-report characteristic. Per the inline
 * comments, sensor data sits in a single characteristic, and so do power and interval together.
 */
package com.zalvania.sdk.connection;

import java.util.UUID;

public class BrightUuidV2 { //用UUID记录属性

    public static final UUID RBL_IBSERVICE_SERVICE__UUID                           = UUID.fromString("e2049150-4645-417c-8125-983ec406d54a"); // IB 服务
    public static final UUID RBL_CHARACTERISTIC_UUID_UUID                       = UUID.fromString("e2049151-4645-417c-8125-983ec406d54a"); // uuid 属性
    public static final UUID RBL_CHARACTERISTIC_NAME_UUID                       = UUID.fromString("e2049152-4645-417c-8125-983ec406d54a"); // 名称 属性
    public static final UUID RBL_CHARACTERISTIC_KEY_UUID                        = UUID.fromString("e2049153-4645-417c-8125-983ec406d54a"); // APP Key 属性
    public static final UUID RBL_CHARACTERISTIC_SENSOR_UUID                     = UUID.fromString("e2049154-4645-417c-8125-983ec406d54a"); // 多感 属性
    public static final UUID RBL_CHARACTERISTIC_POWERANDINTERVAL_UUID           = UUID.fromString("e2049155-4645-417c-8125-983ec406d54a"); // 功率和间隔
    /**
     * Shares the configuration service's suffix like the others, but has no descriptive comment of
     * its own.
     */
    public static final UUID RBL_CHARACTERISTIC_DEFAULT_UUID = UUID.fromString("e2049156-4645-417c-8125-983ec406d54a");

    // 固件升级
    public static final UUID BRT_OAD_SERVICE_UUID                           = UUID.fromString("d2f17aa0-3c68-4bd5-aaea-57cc05371f86"); // 固件升级

    public static final UUID BRT_OAD_CHARACTERISTIC_NOTIFY_UUID             = UUID.fromString("d2f17aa1-3c68-4bd5-aaea-57cc05371f86"); // 固件升级 消息通知 属性
    /**
     * Block characteristic of the second firmware-update service; it pairs with the notify
     * characteristic just above.
     */
    public static final UUID BRT_OAD_CHARACTERISTIC_BLOCK_UUID              = UUID.fromString("d2f17aa2-3c68-4bd5-aaea-57cc05371f86");

}
