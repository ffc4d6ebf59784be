package com.zalvania.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times as the records store them ("yyyy-MM-dd HH:mm:ss"), and the network check before an
 * upload.
 */
public final class TimeUtils {
	/**
	 * Every field is zero-padded and fixed-width, so comparing two such strings as text orders
	 * them by time.
	 */
	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	private TimeUtils() {
	}

	public static String currentTime() {
		// A new formatter on each call because SimpleDateFormat is not thread-safe. Locale.US
		// keeps the digits ASCII whatever the device locale is.
		return new SimpleDateFormat(FORMAT, Locale.US).format(new Date());
	}

	/** @return the time in milliseconds, or 0 when it is missing or not in the records' format */
	public static long toMillis(String time) {
		if (time == null) {
			return 0;
		}
		try {
			// Parsed in the default time zone, the same zone that currentTime() formats in.
			return new SimpleDateFormat(FORMAT, Locale.US).parse(time).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service counts as no network, not as an error.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
