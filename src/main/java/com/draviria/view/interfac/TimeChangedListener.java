package com.draviria.view.interfac;

/**
 * Told when the system time, date or time zone changes, and on every minute tick.
 */
public interface TimeChangedListener {
	public void onDateChangedListener();
}
