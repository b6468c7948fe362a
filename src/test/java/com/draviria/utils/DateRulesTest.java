/*
 * Robolectric tests pin the LangUtils date helpers at month and year ends, the empty-string
 * default of IOUtils preferences, and how JumpCenter starts activities. Dates come from at(),
 * which clears the calendar so minutes, seconds and milliseconds are zero and getTime comparisons
 * are exact.
 */
package com.draviria.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.draviria.home.HomeActivity;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The date, preference and navigation rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class DateRulesTest {

	private static Date at(int y, int m, int d, int h) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes every field first, so only the fields set next and the default time zone
		// decide the instant.
		c.clear();
		// Months are passed 1-based and shifted to Calendar's 0-based months.
		c.set(y, m - 1, d, h, 0);
		return c.getTime();
	}

	@Test
	public void boundariesCrossMonthAndYearEnds() {
		Date lastOfYear = at(2025, 12, 31, 22);
		assertEquals(at(2026, 1, 1, 0).getTime(), LangUtils.cc_dateByMovingToFollowingDay(lastOfYear).getTime());
		assertEquals(at(2026, 1, 1, 0).getTime(), LangUtils.cc_dateByMovingToFirstDayOfTheFollowingMonth(lastOfYear).getTime());
		assertEquals(at(2026, 1, 1, 0).getTime(), LangUtils.cc_dateByMovingToFirstDayOfTheFollowingYear(lastOfYear).getTime());
		// From 01:00 on 1 March 2025, moving to the last day gives 00:00 on 28 February, since
		// 2025 is not a leap year.
		assertEquals(at(2025, 2, 28, 0).getTime(), LangUtils.cc_dateByMovingToLastDay(at(2025, 3, 1, 1)).getTime());
		assertEquals(at(2025, 12, 1, 0).getTime(), LangUtils.cc_dateByMovingToFirstDayOfTheCurrentMonth(lastOfYear).getTime());
		// Calendar days and months, not 24-hour spans.
		assertEquals(1, LangUtils.daysBetweenDate(at(2026, 1, 1, 0), lastOfYear));
		assertEquals(-1, LangUtils.daysBetweenDate(lastOfYear, at(2026, 1, 1, 0)));
		assertEquals(1, LangUtils.monthsBetweenDate(at(2026, 1, 1, 0), lastOfYear));
		// The earlier and later of two dates are one of the two given.
		Date a = at(2026, 5, 1, 8), b = at(2026, 5, 1, 9);
		assertSame(a, LangUtils.earlierDate(b, a));
		assertSame(b, LangUtils.laterDate(a, b));
	}

	@Test
	public void preferenceNeverSetReadsEmpty() {
		// Preferences are touched only after an activity has been set up.
		Robolectric.buildActivity(Activity.class).setup();
		assertEquals("", IOUtils.getPreferenceValue("never_set_key"));
		IOUtils.savePreferenceValue("cityid", "101010100");
		assertEquals("101010100", IOUtils.getPreferenceValue("cityid"));
	}

	@Test
	public void jumpStartsPlainlyOrForResult() {
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		Bundle extras = new Bundle();
		extras.putString("event_id", "evt1001");
		// A request code of -1 starts the activity plainly and copies the bundle's extras. Code 7
		// starts it for result with that code, and a null bundle is accepted.
		JumpCenter.Jump2Activity(from, HomeActivity.class, -1, extras);
		Intent plain = shadowOf(from).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), plain.getComponent().getClassName());
		assertEquals("evt1001", plain.getStringExtra("event_id"));
		JumpCenter.Jump2Activity(from, HomeActivity.class, 7, null);
		ShadowActivity.IntentForResult forResult = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(7, forResult.requestCode);
	}
}
