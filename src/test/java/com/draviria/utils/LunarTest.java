/*
 * Plain JUnit tests, without Robolectric. They cover Lunar's solar/lunar conversion in both
 * directions, a leap month, the lunar year boundary, a day that does not exist, solar terms and
 * fixed-date holidays. They also check the sizes of PickerConstant's month and day arrays, and
 * CalendarHelper's month grids, week arithmetic and floating holidays. The `day` helper builds
 * mid-afternoon instants that the conversions take as input, and `assertDay` compares only the
 * calendar date of a result.
 */
package com.draviria.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draviria.view.timepicker.PickerConstant;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class LunarTest {

	/**
	 * Month is 1-based and becomes Calendar's 0-based month; the fixed 15:30 time keeps every
	 * instant in the middle of its date.
	 */
	private static Calendar day(int y, int m, int d) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, m - 1, d, 15, 30);
		return c;
	}

	/**
	 * Packs both dates as yyyymmdd integers, so 2023-02-20 becomes 20230220. A mismatch then
	 * prints readable dates, and the time of day is ignored.
	 */
	private static void assertDay(int y, int m, int d, Calendar c) {
		assertEquals(y * 10000 + m * 100 + d,
				c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void leapMonthBothWays() {
		// 2023 has a leap second month (闰二月), 2023-03-22..2023-04-19.
		assertDay(2023, 2, 20, Lunar.toSolar(2023, 2, 1));
		// Month 3 starts on 20 April, the day after the leap month ends.
		assertDay(2023, 4, 20, Lunar.toSolar(2023, 3, 1));
		Lunar leap = new Lunar(day(2023, 3, 22));
		assertEquals(2023, leap.getYear());
		// Inside the leap month, getMonth still reports 2; only the text forms add "闰".
		assertEquals(2, leap.getMonth());
		assertEquals(1, leap.getDay());
		assertEquals("闰二月初一", leap.getMonthAndDay());
		assertEquals("二月初一", leap.getMonthAndDayNotLeap());
		assertEquals("二月", leap.GetMonthNotLeap(day(2023, 3, 22)));
		assertEquals("闰二月", leap.toString());
		Lunar after = new Lunar(day(2023, 4, 24));
		// 24 April is the fifth day of the month that began on 20 April.
		assertEquals(3, after.getMonth());
		assertEquals("初五", after.getLunarDayString());
		assertEquals("初五", after.toString());
		assertDay(2023, 4, 24, Lunar.toSolar(after.getYear(), after.getMonth(), after.getDay()));
	}

	@Test
	public void yearEndAndMissingDay() {
		Lunar eve = new Lunar(day(2024, 2, 9));
		// 9 February 2024 is the last day of lunar 2023's twelfth month, so it is New Year's Eve
		// of lunar 2023.
		assertEquals(2023, eve.getYear());
		assertEquals(12, eve.getMonth());
		assertEquals("除夕", eve.getChineseHoliday());
		assertDay(2024, 2, 10, Lunar.toSolar(2024, 1, 1));
		Lunar newYear = new Lunar(day(2024, 2, 10));
		assertEquals(2024, newYear.getLunarYear());
		assertEquals("春节", newYear.getChineseHoliday());
		assertEquals("正月初一", newYear.getMonthAndDay());
		// Lunar 2023/1 has 29 days: day 30 does not exist.
		assertEquals(29, Lunar.monthDays(2023, 1));
		assertNull(Lunar.toSolar(2023, 1, 30));
		// The day before the eve has no lunar holiday, which gives an empty string rather than
		// null.
		assertEquals("", new Lunar(day(2024, 2, 8)).getChineseHoliday());
	}

	@Test
	public void solarTermsAndDateHolidays() {
		assertEquals("立春", new Lunar(day(2021, 2, 3)).getChineseTwentyFourDay());
		assertEquals("清明", new Lunar(day(2021, 4, 4)).getChineseTwentyFourDay());
		assertEquals("", new Lunar(day(2021, 2, 2)).getChineseTwentyFourDay());
		// A date in January 2021 yields that year's 立春, 3 February 2021.
		assertDay(2021, 2, 3, toCalendar(new Lunar(day(2021, 1, 10)).getLichunDate()));
		assertEquals("国庆节", new Lunar(day(2021, 10, 1)).getDateHoliday());
		assertEquals("", new Lunar(day(2021, 10, 2)).getDateHoliday());
		assertEquals(12, PickerConstant.mLunarMonthDisplayValues.length);
		assertEquals(29, PickerConstant.mLunarDayDisplayValues29Days.length);
		assertEquals(30, PickerConstant.mLunarDayDisplayValues30Days.length);
	}

	private static Calendar toCalendar(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c;
	}

	@Test
	public void monthGridAndWeeks() {
		// February 2015 starts on a Sunday and has 28 days.
		ArrayList<DateTime> grid = CalendarHelper.getFullWeeks(2, 2015, Calendar.MONDAY, true);
		// 42 cells make six rows of seven. With weeks starting on Monday the grid runs from 26
		// January to 8 March.
		assertEquals(42, grid.size());
		assertEquals(DateTime.forDateOnly(2015, 1, 26), grid.get(0));
		assertEquals(DateTime.forDateOnly(2015, 3, 8), grid.get(41));
		// Starting on Sunday, the four weeks from 1 February hold exactly 28 days.
		assertEquals(28, CalendarHelper.getFullWeeks(2, 2015, Calendar.SUNDAY, false).size());
		DateTime sat = CalendarHelper.convertDateToDateTime(day(2015, 2, 28).getTime());
		assertEquals(DateTime.forDateOnly(2015, 2, 28), sat);
		// With Monday rows starting 26 Jan, 2 Feb, 9 Feb, 16 Feb and 23 Feb, 28 February falls in
		// row 4.
		assertEquals(4, CalendarHelper.getRowIndexOfThisWeek(sat, Calendar.MONDAY));
		assertEquals(DateTime.forDateOnly(2015, 2, 23), CalendarHelper.getThisWeek(sat, Calendar.MONDAY).get(0));
		Date sun = day(2015, 3, 1).getTime();
		// Sunday 1 March closes the Monday-start week that began 23 February, but it opens a new
		// Sunday-start week.
		assertTrue(CalendarHelper.isInThisWeek(sun, sat, Calendar.MONDAY));
		assertFalse(CalendarHelper.isInThisWeek(sun, sat, Calendar.SUNDAY));
		assertEquals(0, CalendarHelper.weeksBetweenDate(sun, day(2015, 2, 28).getTime(), Calendar.MONDAY));
		assertEquals(1, CalendarHelper.weeksBetweenDate(sun, day(2015, 2, 28).getTime(), Calendar.SUNDAY));
		// The week of 1 January starts on 29 December and the week of 28 February starts on 23
		// February, 56 days later. That gives −8, negative because the first date is earlier.
		assertEquals(-8, CalendarHelper.weeksBetweenDate(day(2015, 1, 1).getTime(), day(2015, 2, 28).getTime(), Calendar.MONDAY));
		// These are the second Sunday of May, the third Sunday of June and the fourth Thursday of
		// November 2015.
		assertEquals(DateTime.forDateOnly(2015, 5, 10), CalendarHelper.getMotherDay(2015, 5));
		assertEquals(DateTime.forDateOnly(2015, 6, 21), CalendarHelper.getFatherDay(2015, 6));
		assertEquals(DateTime.forDateOnly(2015, 11, 26), CalendarHelper.getThanksgivingDay(2015, 11));
	}
}
