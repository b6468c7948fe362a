package com.draviria.home.week;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Memory cache of the dates of each week, keyed by the week's first day.
 */
public class WeekViewCache {
	private static WeekViewCache sInstance;

	private HashMap<DateTime, ArrayList<DateTime>> mDateTimeLists = new HashMap<DateTime, ArrayList<DateTime>>();

	public static synchronized WeekViewCache getInstance() {
		if (sInstance == null) {
			sInstance = new WeekViewCache();
		}
		return sInstance;
	}

	public synchronized ArrayList<DateTime> getDateTimeList(DateTime weekStart) {
		return mDateTimeLists.get(weekStart);
	}

	public synchronized void clearCache() {
		mDateTimeLists.clear();
	}
}
