/*
 * Holds build-time flags, version numbers and the default host, which is parsed once into
 * DEFAULT_WEB_URL when the class loads.
 */
package com.draviria.base;

import com.draviria.database.KiwiDatabaseConfig;
import com.draviria.utils.LogUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class PalendarConfig {

	public static final boolean DEV_BUILD = false;

	public static final boolean LOG_LINE_NUMBER = false;

	public static final int MIN_LOG_LEVEL = android.util.Log.INFO;

	public static final int KIWI_API_VERSION = 1;

	public static final int KIWI_GUIDE_VERSION = 1;

	/**
	 * Follows the database config's version constant.
	 */
	public static final int KIWI_DB_VERSION = KiwiDatabaseConfig.kDBVersion;

	public static String DEFAULT_HOST_RILI = "http://calendar.example/";

	/**
	 * Stays null if parsing fails, since the error is only logged; reassigning DEFAULT_HOST_RILI
	 * later does not update it.
	 */
	public static URL DEFAULT_WEB_URL;

	static {
		try {
			PalendarConfig.DEFAULT_WEB_URL = new URL(
					PalendarConfig.DEFAULT_HOST_RILI);
		} catch (MalformedURLException e) {
			LogUtils.e(e, "falied to generate default url %s",
					PalendarConfig.DEFAULT_HOST_RILI);
		}
	}
}
