package com.zalvania.sdk.utils;

import android.content.Context;
import android.provider.Settings;

import com.zalvania.sdk.ZalvaNiaPower;

/**
 * The TX power index that the beacon reports for a power level, and this device's id for the
 * server.
 */
public final class TxPowerConverter {

	private TxPowerConverter() {
	}

	public static Integer toLegacyTxPowerIndex(ZalvaNiaPower power) {
		// Both converters only delegate; they return whatever PowerConverter gives for the level.
		return PowerConverter.toLegacyTxPower(power);
	}

	public static Integer toTxPowerIndex(ZalvaNiaPower power) {
		return PowerConverter.toTxPower(power);
	}

	/** The device's Android id. */
	public static String getUdid(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** The id under which the sighting records of this device are uploaded. */
	public static String getDeviceId(Context context) {
		// The upload id is the Android id itself.
		return getUdid(context);
	}
}
