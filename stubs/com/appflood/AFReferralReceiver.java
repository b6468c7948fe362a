// Stand-in for the AppFlood ads SDK's install-referrer receiver: the referrer is logged, not reported.
package com.appflood;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AFReferralReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("AFReferralReceiver", "referrer=" + intent.getStringExtra("referrer"));
	}
}
