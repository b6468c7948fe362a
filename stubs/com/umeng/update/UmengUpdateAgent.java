// Stand-in for the Umeng update SDK: there is no update server, so a check finds no newer version.
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {

	private static boolean updateOnlyWifi = true;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		updateOnlyWifi = onlyWifi;
	}

	public static void update(Context context) {
		Log.d("UmengUpdateAgent", "update (onlyWifi=" + updateOnlyWifi + "): no newer version");
	}
}
