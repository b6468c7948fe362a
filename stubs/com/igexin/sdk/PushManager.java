// Stand-in for the Getui push SDK: initialize/turnOnPush/turnOffPush keep the push switch (saved in the
// app's preferences "getui_stub", as the SDK keeps it across starts); no server is reached, so no client
// id is ever assigned and getClientid answers null, as the SDK does before it registers.
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class PushManager {

	private static final PushManager instance = new PushManager();

	public static PushManager getInstance() {
		return instance;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("getui_stub", Context.MODE_PRIVATE);
	}

	/** Starts the push service; it is on unless turnOffPush switched it off. */
	public void initialize(Context context) {
		SharedPreferences sp = prefs(context);
		if (!sp.contains("push_on")) {
			sp.edit().putBoolean("push_on", true).apply();
		}
	}

	public void turnOnPush(Context context) {
		prefs(context).edit().putBoolean("push_on", true).apply();
	}

	public void turnOffPush(Context context) {
		prefs(context).edit().putBoolean("push_on", false).apply();
	}

	public boolean isPushTurnedOn(Context context) {
		return prefs(context).getBoolean("push_on", false);
	}

	public String getClientid(Context context) {
		return null;
	}
}
