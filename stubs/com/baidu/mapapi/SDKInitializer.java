// Stand-in for the Baidu map SDK's initializer: the stand-in map needs no set-up, so this only records the call.
package com.baidu.mapapi;

import android.content.Context;
import android.util.Log;

public class SDKInitializer {

	public static void initialize(Context context) {
		Log.d("SDKInitializer", "initialize");
	}
}
