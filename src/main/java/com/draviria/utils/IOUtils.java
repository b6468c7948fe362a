package com.draviria.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.draviria.base.PalendarApplication;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * The app-wide preference store (String to String, in the application's SharedPreferences) and
 * file helpers.
 */
public class IOUtils {

	private static final String PREFERENCE_NAME = "palendar";

	private static SharedPreferences preferences() {
		return PalendarApplication.getApplication().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The stored value, or "" for a key never set.
	 */
	public static String getPreferenceValue(String key) {
		return preferences().getString(key, "");
	}

	/**
	 * A null value removes the key.
	 */
	public static void savePreferenceValue(String key, String value) {
		if (value == null) {
			removePreferenceValue(key);
		} else {
			preferences().edit().putString(key, value).commit();
		}
	}

	public static void removePreferenceValue(String key) {
		preferences().edit().remove(key).commit();
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 text.
	 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			LogUtils.e(e, "md5 failed");
			return null;
		}
	}

	/**
	 * A new RFC 2445 event UID.
	 */
	public static String generateUID2445() {
		return UUID.randomUUID().toString().toUpperCase();
	}

	/**
	 * The file's bytes, or null when it cannot be read.
	 */
	public static byte[] dataFromFile(File file) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(file.length(), 32));
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return out.toByteArray();
		} catch (Exception e) {
			LogUtils.w(e, "Failed to read %s", file);
			return null;
		} finally {
			close(in);
		}
	}

	public static void writeBytesToFile(File file, byte[] data) {
		FileOutputStream out = null;
		try {
			mkdirs(file);
			out = new FileOutputStream(file);
			out.write(data);
		} catch (Exception e) {
			LogUtils.w(e, "Failed to write %s", file);
		} finally {
			close(out);
		}
	}

	/**
	 * Creates the parent folders of the file.
	 */
	public static void mkdirs(File file) {
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
	}

	public static void deleteFile(File file) {
		if (file != null && file.exists()) {
			file.delete();
		}
	}

	public static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				LogUtils.w(e, "Failed to close %s", c);
			}
		}
	}

	/**
	 * Decodes the bytes, scaled to width x height when both are positive.
	 */
	public static Bitmap getBitmap(byte[] data, int width, int height) {
		if (data == null) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap != null && width > 0 && height > 0) {
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
		return bitmap;
	}

	public static class Base64 {
		public static String encode(byte[] data) {
			return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
		}
	}
}
