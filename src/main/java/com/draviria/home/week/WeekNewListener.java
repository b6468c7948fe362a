package com.draviria.home.week;

import android.view.View;

import java.util.Date;

/**
 * Every method but onSelectDate has an empty default, so a subclass overrides only what it needs.
 * WeekNewPagerFragment passes a null view to onSelectDate.
 */
public abstract class WeekNewListener {
	/**
	 * Called when a day on screen is long pressed.
	 * 
	 * @param view
	 *            The view of the day on screen.
	 * @param date
	 *            The corresponding date of the day on screen.
	 */
	public void onLongClickDate(Date date, View view) {

	}

	/**
	 * Called when a grid view (one week) on screen is swiped.
	 * 
	 * @param day
	 *            The day of the first date shown on the screen.
	 * @param Month
	 *            The month of the first date shown on the screen.
	 * @param year
	 *            The year of the first date shown on the screen.
	 */
	public void onChangeWeek(int day, int Month, int year) {

	}

	/**
	 * Called when KiwiWeekAndDay view is created on the screen.
	 */
	public void onKiwiWeekAndDayViewCreated() {

	}

	/**
	 * Called when a date on screen is clicked.
	 * 
	 * @param date
	 *            The date selected.
	 * @param view
	 *            The view of the day on screen. (Can be null)
	 */
	public abstract void onSelectDate(Date date, View view);
}
