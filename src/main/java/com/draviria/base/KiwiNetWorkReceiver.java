/*
 * Reacts to network broadcasts by keeping the session mode in line with actual connectivity;
 * nothing happens until KiwiManager.sessionManager exists.
 */
package com.draviria.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draviria.manager.KiwiManager;
import com.draviria.manager.KiwiSessionManager;
import com.draviria.utils.LogUtils;
import com.draviria.utils.WebUtils;

public class KiwiNetWorkReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (KiwiManager.sessionManager != null) {
			boolean isConnected = WebUtils.isNetworkConnected(context);
			LogUtils.d("isNetworkConnected %s", isConnected);
			// The weather manager is notified on every broadcast, whether or not connectivity
			// changed.
			if(KiwiManager.weatherManager != null)
				KiwiManager.weatherManager.notify(KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeWoeidChanged);
			boolean shouldBeOnline = (KiwiManager.sessionManager.getMode() == KiwiSessionManager.KiwiSessionMode.KiwiSessionModeOnline);
			// The mode is set only when it disagrees with connectivity, so repeated broadcasts for
			// the same state leave it alone.
			if (isConnected != shouldBeOnline) {
				KiwiManager.sessionManager.setMode(isConnected ? KiwiSessionManager.KiwiSessionMode.KiwiSessionModeOnline : KiwiSessionManager.KiwiSessionMode.KiwiSessionModeOffline);
			}
		}
	}

}
