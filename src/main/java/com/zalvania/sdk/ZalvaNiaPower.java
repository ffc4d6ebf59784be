/*
 * Lists the transmit power levels a beacon can be set to; ZalvaNiaPowerLevel_Default is the unset
 * marker that ZalvaNiaConfig uses.
 */
package com.zalvania.sdk;

/**
 * 设备发射功率
 */
public enum ZalvaNiaPower {
	ZalvaNiaPowerLevel_Default,
    ZalvaNiaPowerLevelMinus23,
    ZalvaNiaPowerLevelMinus6,
    ZalvaNiaPowerLevelDefault,
    ZalvaNiaPowerLevelPlus4,
    ZalvaNiaPowerLevelMinus40,
    ZalvaNiaPowerLevelMinus30,
    ZalvaNiaPowerLevelMinus20,
    ZalvaNiaPowerLevelMinus16,
    ZalvaNiaPowerLevelMinus12,
    ZalvaNiaPowerLevelMinus8,
    ZalvaNiaPowerLevelMinus4,
}
