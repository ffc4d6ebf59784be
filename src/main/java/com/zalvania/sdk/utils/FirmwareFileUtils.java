/*
 * Downloads firmware images over HTTP, saves each one to the file that FirmwarePathResolver maps
 * its URL to, and reads saved images back. Failures are logged and returned as null rather than
 * thrown.
 */
package com.zalvania.sdk.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches firmware images and keeps them where FirmwarePathResolver says.
 */
public final class FirmwareFileUtils {

	private FirmwareFileUtils() {
	}

	public static boolean isDownloaded(Context context, String url) {
		File file = FirmwarePathResolver.getFile(context, url);
		// A zero-length file counts as not downloaded.
		return file.isFile() && file.length() > 0;
	}

	/** @return the file's bytes, or null when it cannot be read */
	public static byte[] readBytes(String path) {
		try (InputStream in = new FileInputStream(path)) {
			return readAll(in);
		} catch (IOException e) {
			L.w("Could not read firmware " + path + ": " + e);
			return null;
		}
	}

	/** @return the image at url, also kept for later, or null when it cannot be fetched */
	public static byte[] download(Context context, String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15 * 1000);
			connection.setReadTimeout(15 * 1000);
			// Any status other than 200 returns null and writes no file.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				L.w("Firmware download failed, status " + connection.getResponseCode() + ": " + url);
				return null;
			}
			byte[] image;
			try (InputStream in = connection.getInputStream()) {
				// The whole body is read into memory before the file is opened, so a failed read
				// leaves any saved file untouched.
				image = readAll(in);
			}
			File file = FirmwarePathResolver.getFile(context, url);
			// Creates the firmware directory on first use; FileOutputStream cannot create the file
			// without it.
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				out.write(image);
			}
			return image;
		} catch (IOException | RuntimeException e) {
			L.w("Firmware download failed: " + url + ": " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies in 4 KB chunks until read returns -1 at the end of the stream.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
