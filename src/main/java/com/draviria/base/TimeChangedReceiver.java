/*
 * Logs each broadcast it receives and calls the listener's onDateChangedListener whatever the
 * action, so date and time changes are treated alike.
 */
package com.draviria.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draviria.utils.LogUtils;
import com.draviria.view.interfac.TimeChangedListener;

/**
 * Passes the time broadcasts it is registered for on to its listener.
 */
public class TimeChangedReceiver extends BroadcastReceiver {

	private TimeChangedListener mListener;

	public TimeChangedReceiver() {
	}

	public void setListener(TimeChangedListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtils.d("TimeChangedReceiver onReceive action=%s", intent.getAction());
		// A receiver with no listener set only logs.
		if (mListener != null) {
			mListener.onDateChangedListener();
		}
	}
}
