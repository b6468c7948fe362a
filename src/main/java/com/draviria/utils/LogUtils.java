/*
 * Routes each public level method into one private log method under a fixed tag; the public
 * methods only choose the Android level and an optional throwable.
 */
package com.draviria.utils;

import android.util.Log;

import com.draviria.base.PalendarConfig;

/**
 * Logging with String.format messages. Levels below PalendarConfig.MIN_LOG_LEVEL are dropped.
 */
public class LogUtils {

	private static final String TAG = "Palendar";

	public static void v(String fmt, Object... args) {
		log(Log.VERBOSE, null, fmt, args);
	}

	public static void d(String fmt, Object... args) {
		log(Log.DEBUG, null, fmt, args);
	}

	public static void i(String fmt, Object... args) {
		log(Log.INFO, null, fmt, args);
	}

	public static void w(String fmt, Object... args) {
		log(Log.WARN, null, fmt, args);
	}

	public static void w(Throwable t, String fmt, Object... args) {
		log(Log.WARN, t, fmt, args);
	}

	public static void e(String fmt, Object... args) {
		log(Log.ERROR, null, fmt, args);
	}

	public static void e(Throwable t, String fmt, Object... args) {
		log(Log.ERROR, t, fmt, args);
	}

	/**
	 * A warning about a failed background job.
	 */
	public static void dw(String fmt, Object... args) {
		log(Log.WARN, null, fmt, args);
	}

	private static void log(int level, Throwable t, String fmt, Object... args) {
		// The level check comes first, so a dropped message costs no String.format call.
		if (level < PalendarConfig.MIN_LOG_LEVEL) {
			return;
		}
		String msg = fmt;
		// Formatting runs only when arguments are given, so a message with a literal '%' and no
		// arguments prints as written.
		if (fmt != null && args != null && args.length > 0) {
			try {
				msg = String.format(fmt, args);
			} catch (Exception e) {
				// A bad pattern or a pattern and argument mismatch falls back to the raw pattern
				// instead of throwing from a log call.
				msg = fmt;
			}
		}
		if (t != null) {
			msg = msg + '\n' + Log.getStackTraceString(t);
		}
		// String.valueOf writes a null pattern as the text "null".
		Log.println(level, TAG, String.valueOf(msg));
	}
}
