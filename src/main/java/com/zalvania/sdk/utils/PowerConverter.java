package com.zalvania.sdk.utils;

import com.zalvania.sdk.ZalvaNiaPower;

/**
 * The byte that a beacon's TX power characteristic takes for a power level: four steps below
 * hardware type 3, nine from it on (as BeaconCharacteristics reads them back). A level that the
 * hardware does not have, or none, is its default level.
 */
public final class PowerConverter {
	private static final ZalvaNiaPower[] LEGACY_LEVELS = { ZalvaNiaPower.ZalvaNiaPowerLevelMinus23,
			ZalvaNiaPower.ZalvaNiaPowerLevelMinus6, ZalvaNiaPower.ZalvaNiaPowerLevelDefault,
			ZalvaNiaPower.ZalvaNiaPowerLevelPlus4 };
	private static final ZalvaNiaPower[] LEVELS = { ZalvaNiaPower.ZalvaNiaPowerLevelMinus40,
			ZalvaNiaPower.ZalvaNiaPowerLevelMinus30, ZalvaNiaPower.ZalvaNiaPowerLevelMinus20,
			ZalvaNiaPower.ZalvaNiaPowerLevelMinus16, ZalvaNiaPower.ZalvaNiaPowerLevelMinus12,
			ZalvaNiaPower.ZalvaNiaPowerLevelMinus8, ZalvaNiaPower.ZalvaNiaPowerLevelMinus4,
			ZalvaNiaPower.ZalvaNiaPowerLevelDefault, ZalvaNiaPower.ZalvaNiaPowerLevelPlus4 };

	private PowerConverter() {
	}

	/**
	 * Example: Minus6 gives 1, while Minus40, which is not in this table, gives 2.
	 */
	public static int toLegacyTxPower(ZalvaNiaPower power) {
		return indexOf(LEGACY_LEVELS, power);
	}

	/**
	 * Example: Minus20 gives 2, while Minus23, which is not in this table, gives 7.
	 */
	public static int toTxPower(ZalvaNiaPower power) {
		return indexOf(LEVELS, power);
	}

	private static int indexOf(ZalvaNiaPower[] levels, ZalvaNiaPower power) {
		for (int i = 0; i < levels.length; i++) {
			if (levels[i] == power) {
				return i;
			}
		}
		// Both tables contain the default level, so this recursion always ends after one more
		// scan.
		return indexOf(levels, ZalvaNiaPower.ZalvaNiaPowerLevelDefault);
	}
}
