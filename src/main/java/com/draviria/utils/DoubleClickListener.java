package com.draviria.utils;

import android.view.View;

/**
 * A click listener telling a single click from a second click within DOUBLE_CLICK_TIME.
 */
public abstract class DoubleClickListener implements View.OnClickListener {

	private static final long DOUBLE_CLICK_TIME = 300;

	private long lastClickTime = 0;

	@Override
	public void onClick(View v) {
		long now = System.currentTimeMillis();
		if (now - lastClickTime < DOUBLE_CLICK_TIME) {
			lastClickTime = 0;
			onDoubleClick(v);
		} else {
			lastClickTime = now;
			onSingleClick(v);
		}
	}

	public abstract void onSingleClick(View v);

	public abstract void onDoubleClick(View v);
}
