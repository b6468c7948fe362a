package com.draviria.utils;

import com.draviria.base.PalendarConfig;

/**
 * Server URLs. The upload prefixes end with a query parameter to which the url-encoded,
 * encrypted JSON is appended.
 */
public class Constant {

	public static final String STRING_UPLOAD_WIFI_MAC = PalendarConfig.DEFAULT_HOST_RILI + "client/device_info?info=";

	public static final String STRING_UPLOAD_PUSH_TOKEN = PalendarConfig.DEFAULT_HOST_RILI + "client/push_token?info=";

	public static final String STRING_UPLOAD_DEVICE_TAG = PalendarConfig.DEFAULT_HOST_RILI + "client/device_tag?info=";

	/**
	 * POST word and timedesc; the reply is JSON with the "url" of the share page.
	 */
	public static final String FISH_SHARE_URL = PalendarConfig.DEFAULT_HOST_RILI + "client/fish_share";
}
