package com.draviria.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** The recurrence rules the device calendar's events are expanded by. */
@RunWith(RobolectricTestRunner.class)
public class RecurrenceTest {

	private static long at(int year, int month, int day, int hour) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day, hour, 0);
		return c.getTimeInMillis();
	}

	private static KiwiEventRecurrence rule(long start, String rrule) {
		return new KiwiEventRecurrence(new Date(start), new Date(start + 3600000L), TimeZone.getDefault(), rrule);
	}

	/** The series' estimated end reaches its last occurrence and stops short of the one after. */
	@Test
	public void countEndsMonthlyAndYearlySeriesAtTheirLastOccurrence() {
		// Five years from 2026 take in 29 February 2028.
		long yearly = rule(at(2026, 12, 16, 8), "FREQ=YEARLY;COUNT=5").lastOccurrenceDateTime();
		assertTrue(yearly >= at(2030, 12, 16, 8) && yearly < at(2031, 12, 16, 8));
		long monthly = rule(at(2027, 1, 15, 8), "FREQ=MONTHLY;COUNT=3").lastOccurrenceDateTime();
		assertTrue(monthly >= at(2027, 3, 15, 8) && monthly < at(2027, 4, 15, 8));
		long everyOther = rule(at(2027, 1, 15, 8), "FREQ=MONTHLY;INTERVAL=2;COUNT=3").lastOccurrenceDateTime();
		assertTrue(everyOther >= at(2027, 5, 15, 8) && everyOther < at(2027, 7, 15, 8));
	}

	/** FREQ=WEEKLY without BYDAY repeats on the start's weekday, at its time. */
	@Test
	public void weeklyWithoutByDayRepeatsOnTheStartsWeekday() {
		long start = at(2026, 12, 9, 19);
		List<Long> found = new ArrayList<Long>(rule(start, "FREQ=WEEKLY;WKST=SU").allOccurencesSince(start, at(2026, 12, 24, 0), false));
		Collections.sort(found);
		assertEquals(Arrays.asList(start, at(2026, 12, 16, 19), at(2026, 12, 23, 19)), found);
	}

	/** Occurrences found one day at a time, as the home screen and the month counts ask. */
	private static List<Long> dayByDay(KiwiEventRecurrence rule, int year, int month, int day, int days) {
		List<Long> found = new ArrayList<Long>();
		for (int i = 0; i < days; i++) {
			for (long t : rule.allOccurencesSince(at(year, month, day + i, 0), at(year, month, day + i + 1, 0) - 1, false)) {
				if (!found.contains(t)) found.add(t);
			}
		}
		Collections.sort(found);
		return found;
	}

	/** Imported rules: INTERVAL and COUNT run from the series start, and monthly weekdays match. */
	@Test
	public void intervalCountAndMonthlyWeekdayHoldInDayWindows() {
		assertEquals(Arrays.asList(at(2027, 1, 6, 19), at(2027, 1, 20, 19)),
				dayByDay(rule(at(2026, 12, 9, 19), "FREQ=WEEKLY;INTERVAL=2;BYDAY=WE"), 2027, 1, 1, 31));
		assertEquals(Arrays.asList(at(2026, 12, 11, 19), at(2026, 12, 12, 19), at(2026, 12, 13, 19)),
				dayByDay(rule(at(2026, 12, 9, 19), "FREQ=DAILY;COUNT=5"), 2026, 12, 11, 10));
		assertEquals(Arrays.asList(at(2027, 1, 11, 9), at(2027, 2, 8, 9)),
				dayByDay(rule(at(2026, 12, 14, 9), "FREQ=MONTHLY;BYDAY=2MO"), 2027, 1, 1, 59));
	}
}
