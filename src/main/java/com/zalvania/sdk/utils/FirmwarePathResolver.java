package com.zalvania.sdk.utils;

import android.content.Context;

import java.io.File;

/**
 * Where a firmware image downloaded from a URL is kept: one file per URL in the app's files.
 */
public final class FirmwarePathResolver {

	private FirmwarePathResolver() {
	}

	public static File getFile(Context context, String url) {
		File dir = new File(context.getFilesDir(), "firmware");
		// Characters other than letters, digits, '.', '_' and '-' become '_', so "a/b" and "a:b"
		// share one file.
		return new File(dir, url.replaceAll("[^A-Za-z0-9._-]", "_"));
	}
}
