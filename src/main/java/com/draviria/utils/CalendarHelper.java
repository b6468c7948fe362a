package com.draviria.utils;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Day and week arithmetic of the month and week grids. All DateTime values made here are date
 * only (no time of day), so grid cells, today and map keys compare with equals. Week starts are
 * Calendar.SUNDAY..SATURDAY, which are also DateTime's weekday numbers.
 */
public class CalendarHelper {

	/** The day of date in the default time zone, without its time. */
	public static DateTime convertDateToDateTime(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return DateTime.forDateOnly(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH));
	}

	/** 00:00 of the day in the default time zone; any time of day is dropped. */
	public static Date convertDateTimeToDate(DateTime dateTime) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(dateTime.getYear(), dateTime.getMonth() - 1, dateTime.getDay());
		return c.getTime();
	}

	public static DateTime getFirstDateOfThisWeek(DateTime dateTime, int startDayOfWeek) {
		DateTime day = DateTime.forDateOnly(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay());
		return day.minusDays((day.getWeekDay() - startDayOfWeek + 7) % 7);
	}

	/** The 7 days of the week that holds dateTime. */
	public static ArrayList<DateTime> getThisWeek(DateTime dateTime, int startDayOfWeek) {
		return daysFrom(getFirstDateOfThisWeek(dateTime, startDayOfWeek), 7);
	}

	/**
	 * The month grid: whole weeks from the week of the 1st to the week of the last day, or always
	 * 6 weeks (42 days) when sixWeeks is true.
	 */
	public static ArrayList<DateTime> getFullWeeks(int month, int year, int startDayOfWeek,
			boolean sixWeeks) {
		DateTime firstOfMonth = DateTime.forDateOnly(year, month, 1);
		DateTime first = getFirstDateOfThisWeek(firstOfMonth, startDayOfWeek);
		int days = first.numDaysFrom(firstOfMonth) + firstOfMonth.getNumDaysInMonth();
		return daysFrom(first, sixWeeks ? 42 : (days + 6) / 7 * 7);
	}

	private static ArrayList<DateTime> daysFrom(DateTime first, int count) {
		ArrayList<DateTime> list = new ArrayList<DateTime>();
		for (int i = 0; i < count; i++) {
			list.add(first.plusDays(i));
		}
		return list;
	}

	/** Row (0..5) of dateTime in the grid of its month. */
	public static int getRowIndexOfThisWeek(DateTime dateTime, int startDayOfWeek) {
		DateTime first = getFirstDateOfThisWeek(
				DateTime.forDateOnly(dateTime.getYear(), dateTime.getMonth(), 1), startDayOfWeek);
		return first.numDaysFrom(getFirstDateOfThisWeek(dateTime, startDayOfWeek)) / 7;
	}

	public static boolean isInThisWeek(Date date, DateTime weekDay, int startDayOfWeek) {
		return isInThisWeek(convertDateToDateTime(date), weekDay, startDayOfWeek);
	}

	public static boolean isInThisWeek(DateTime dateTime, DateTime weekDay, int startDayOfWeek) {
		return getFirstDateOfThisWeek(dateTime, startDayOfWeek)
				.equals(getFirstDateOfThisWeek(weekDay, startDayOfWeek));
	}

	/** Weeks from the week of today to the week of date; negative when date is earlier. */
	public static int weeksBetweenDate(Date date, Date today, int startDayOfWeek) {
		DateTime from = getFirstDateOfThisWeek(convertDateToDateTime(today), startDayOfWeek);
		return from.numDaysFrom(getFirstDateOfThisWeek(convertDateToDateTime(date), startDayOfWeek)) / 7;
	}

	/** Second Sunday of the month (May). */
	public static DateTime getMotherDay(int year, int month) {
		return nthWeekDay(year, month, Calendar.SUNDAY, 2);
	}

	/** Third Sunday of the month (June). */
	public static DateTime getFatherDay(int year, int month) {
		return nthWeekDay(year, month, Calendar.SUNDAY, 3);
	}

	/** Fourth Thursday of the month (November). */
	public static DateTime getThanksgivingDay(int year, int month) {
		return nthWeekDay(year, month, Calendar.THURSDAY, 4);
	}

	private static DateTime nthWeekDay(int year, int month, int weekDay, int n) {
		DateTime first = DateTime.forDateOnly(year, month, 1);
		return first.plusDays((weekDay - first.getWeekDay() + 7) % 7 + (n - 1) * 7);
	}
}
