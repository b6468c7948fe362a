/*
 * Supplies the Chinese month and weekday names for the grids, maps a grid column to the weekday it
 * shows, and formats an event's start and end times.
 */
package com.draviria.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Month and weekday names.
 */
public class DayStyle {

	private static final String[] MONTH_NAMES = { "1月", "2月", "3月", "4月", "5月", "6月", "7月", "8月", "9月",
			"10月", "11月", "12月" };

	/**
	 * Indexed by Calendar.DAY_OF_WEEK - 1.
	 */
	private static final String[] WEEK_DAY_NAMES = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	private static final String[] SHORT_WEEK_DAY_NAMES = { "日", "一", "二", "三", "四", "五", "六" };

	/**
	 * 12 names, indexed by the 0-based month.
	 */
	public static String[] getMonthNames() {
		return MONTH_NAMES;
	}

	public static String getWeekDayName(int dayOfWeek) {
		// dayOfWeek is a Calendar.DAY_OF_WEEK (1 = Sunday); the % 7 wraps 8 back to Sunday.
		return WEEK_DAY_NAMES[(dayOfWeek - 1) % 7];
	}

	public static String getShortWeekDayName(int dayOfWeek) {
		return SHORT_WEEK_DAY_NAMES[(dayOfWeek - 1) % 7];
	}

	/**
	 * The Calendar.DAY_OF_WEEK shown in grid column (0-6) when weeks start on firstDayOfWeek.
	 */
	public static int getWeekDay(int column, int firstDayOfWeek) {
		// E.g. weeks starting Monday (2): column 0 gives 2, and column 6 gives (1 + 6) % 7 + 1 =
		// 1, which is Sunday.
		return (firstDayOfWeek - 1 + column) % 7 + 1;
	}

	/**
	 * E.g. "3月5日 10:00 - 11:00", or "3月5日 10:00 - 3月6日 11:00" across days.
	 */
	public static String formatStartAndEndDate(Date start, Date end) {
		SimpleDateFormat full = new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA);
		Calendar cs = Calendar.getInstance();
		cs.setTime(start);
		Calendar ce = Calendar.getInstance();
		ce.setTime(end);
		// Day of year alone repeats every year, so the year must match too; otherwise the end
		// shows its own date.
		boolean sameDay = cs.get(Calendar.YEAR) == ce.get(Calendar.YEAR)
				&& cs.get(Calendar.DAY_OF_YEAR) == ce.get(Calendar.DAY_OF_YEAR);
		String endText = sameDay ? new SimpleDateFormat("HH:mm", Locale.CHINA).format(end) : full.format(end);
		return full.format(start) + " - " + endText;
	}
}
