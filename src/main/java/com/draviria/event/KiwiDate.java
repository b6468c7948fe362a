/*
 * A day/month/year value with no time part, which converts to and from java.util.Date through the
 * default Calendar and LangUtils. Equality, hashing and ordering all use only the three integer
 * fields, so any two instances with matching fields are equal however they were built. getDate
 * hands the month straight to Calendar.set, which counts January as 0.
 */
package com.draviria.event;

import com.draviria.utils.LangUtils;

import java.util.Calendar;
import java.util.Date;

public class KiwiDate implements Comparable<KiwiDate>{
	private int day = 0;
	private int month = 0;
	private int year = 0;

	public KiwiDate(int d, int m, int y) {
		day = d;
		month = m;
		year = y;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public static KiwiDate date() {
		Date _date = new Date();
		return dateFromNSDate(_date);
	}

	public static KiwiDate dateForDayMonthYear(int day, int month, int year) {
		KiwiDate date = new KiwiDate(day, month, year);
		return date;
	}

	public static KiwiDate dateFromNSDate(Date date) {
		KiwiDate ret = new KiwiDate(LangUtils.getDay(date),
				LangUtils.getMonth(date), LangUtils.getYear(date));
		return ret;
	}

	/**
	 * Calendar.getInstance starts at the current moment and set changes only the date fields, so
	 * the result keeps the current time of day.
	 */
	public Date getDate() {
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, day);
		return cal.getTime();
	}

	/**
	 * Compares against a fresh instance built from the current time. equals ignores the time of
	 * day because it checks only the fields.
	 */
	public boolean isToday() {
		return this.equals(date());
	}

	/**
	 * Goes through Calendar so that months and years roll over: adding 1 to the last day of a
	 * month yields the first of the next.
	 */
	public KiwiDate dateByAddingDays(int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(getDate());
		cal.add(Calendar.DAY_OF_MONTH, days);
		return dateFromNSDate(cal.getTime());
	}

	@Override
	public String toString() {
		return LangUtils.format("%d/%d/%d", month, day, year);
	}

	@Override
	public int hashCode() {
		// For example, year 2020, month 3, day 15 gives (2020*31+3)*31+15 = 1941328.
		return (year * 31 + month) * 31 + day;
	}

	@Override
	public boolean equals(Object object) {
		if (object != null && object instanceof KiwiDate) {
			KiwiDate date = (KiwiDate) object;
			if (date.getDay() == day && date.getMonth() == month
					&& date.getYear() == year)
				return true;
		}
		return false;
	}

	public int daysToDate(KiwiDate date) {
		long time = LangUtils
				.timeIntervalSinceDate(date.getDate(), getDate());
		// Rounds to the nearest whole day, so clock drift between the two dates and daylight-saving
		// shifts do not lose a day.
		return (int) Math.round((double) time / (1000 * 3600 * 24));
	}

	public KiwiDate copyWithZone() {
		KiwiDate date = new KiwiDate(day, month, year);
		return date;
	}

	public KiwiDate mutableCopyWithZone() {
		return copyWithZone();
	}

	@Override
	public int compareTo(KiwiDate another) {
		// Packs each date as year*10000+month*100+day; for example 2024, 5, 9 becomes 20240509.
		// This orders correctly while month and day stay below 100.
		int y1 = year * 10000 + month * 100 + day;
		int y2 = another.getYear() * 10000 + another.getMonth() * 100
				+ another.getDay();
		return (y1 < y2) ? -1 : ((y1 == y2) ? 0 : 1);
	}
}
