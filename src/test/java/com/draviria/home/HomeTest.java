/*
 * Drives the home screen through HomeScreen's helpers: each test launches the app, then swipes,
 * taps and uses the date dialog, and checks the result by reading the cells the grids draw, the
 * titles and the pagers' current items. Day pages are numbered from 42000 for the launch day, and
 * the launch month's page in the month pager is 1400. The static managers are cleared before and
 * after each test so that every test works on its own database.
 */
package com.draviria.home;

import static com.draviria.home.HomeScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import cn.teltelix.calendar.R;

import com.draviria.event.KiwiEvent;
import com.draviria.home.setting.DefaultSettingActivity;
import com.draviria.manageevent.EventCreationActivity;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.IOUtils;
import com.draviria.utils.Lunar;
import com.draviria.view.KiwiDrawerLayout;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The home screen's month grid, week strip, drawer and day pager. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {
	/**
	 * JUnit makes a new instance for each test, so every test reads its own today, before launch()
	 * records its own launch day.
	 */
	private final Calendar today = Calendar.getInstance();

	@Before
	public void openDatabase() {
		// The managers are static and outlive earlier tests' applications: open this test's database.
		KiwiManager.clearManager();
		KiwiManager.initSession();
	}

	@After
	public void closeDatabase() {
		// Clearing again here means no later test finds managers that still point at this test's
		// database.
		KiwiManager.clearManager();
	}

	private Calendar plusDays(Calendar day, int days) {
		Calendar c = (Calendar) day.clone();
		c.add(Calendar.DATE, days);
		return c;
	}

	/**
	 * Gives the same lunar month and day text that title() puts after the solar month.
	 */
	private static String lunar(Calendar day) {
		Lunar lunar = new Lunar(day);
		return lunar.getLunarMonthString() + lunar.getLunarDayString();
	}

	@Test
	public void homeShowsTodayAndFollowsTheUser() throws Exception {
		// Picks the next day, or the day before from the 28th on, so that other always falls in
		// today's month: on the 27th it is the 28th, and on the 30th it is the 29th.
		Calendar other = plusDays(today, today.get(Calendar.DATE) < 28 ? 1 : -1);
		other.set(Calendar.HOUR_OF_DAY, 10);
		HomeActivity home = launch();
		assertEquals((today.get(Calendar.MONTH) + 1) + "月 " + lunar(today), title());
		saveEvent("项目评审", other.getTime(), KiwiEvent.EventType.EventTypeNormal);
		// The week strip has one row, so today's column is its cell index mod 7; the selection
		// fill is drawn before the today ring and the date.
		String todayCell = cells(R.id.week_new_pager)[cellOf(today) % 7];
		assertTrue(todayCell, todayCell.startsWith("fill ring " + today.get(Calendar.DATE) + " "));

		// Pulling the week strip down opens the month: today's month, today ringed, the event's day dotted.
		KiwiDrawerLayout drawer = (KiwiDrawerLayout) home.findViewById(R.id.drawer_layout);
		// A 250-pixel drag downward from near the top of the week strip opens the month drawer.
		swipe(page(R.id.week_new_pager), 100, 20, 0, 250);
		assertTrue(drawer.isExpand());
		assertEquals(View.INVISIBLE, home.findViewById(R.id.layout_week_calendar).getVisibility());
		// Waits because the saved event's dot only shows once the looper and the background work
		// have run; until gives up after 200 rounds, and the assertions below then fail.
		until(() -> cells(R.id.new_month_pager)[cellOf(other)].contains("dot"));
		String[] month = cells(R.id.new_month_pager);
		for (Calendar d = plusDays(today, 1 - today.get(Calendar.DATE)); d.get(Calendar.MONTH) == today.get(Calendar.MONTH); d.add(Calendar.DATE, 1)) {
			// Every day of the month is drawn with an optional fill, an optional ring, its date
			// and then at least one more token, such as its lunar tip.
			assertTrue(month[cellOf(d)], month[cellOf(d)].matches("(fill )?(ring )?" + d.get(Calendar.DATE) + " \\S+.*"));
		}
		assertTrue(month[cellOf(today)].contains("ring"));
		// other is neither today nor selected yet, so its cell starts with the bare date.
		assertTrue(month[cellOf(other)], month[cellOf(other)].startsWith(other.get(Calendar.DATE) + " "));

		// Tapping the event's day selects it; the day pager shows its events.
		tapCell(R.id.new_month_pager, cellOf(other) / 7, cellOf(other) % 7);
		until(() -> dayPage().contains("项目评审"));
		assertEquals(pageOf(other), pager(R.id.events_gallery).getCurrentItem());
		assertTrue(title().endsWith(lunar(other)));
		assertTrue(cells(R.id.new_month_pager)[cellOf(other)].startsWith("fill"));
		assertFalse(cells(R.id.new_month_pager)[cellOf(today)].contains("fill"));

		// Swiping the month moves to the next one and selects its 1st.
		Calendar next = (Calendar) today.clone();
		next.set(Calendar.DATE, 1);
		next.add(Calendar.MONTH, 1);
		// Dragging the grid 200 pixels to the left pages the month forward.
		swipe(page(R.id.new_month_pager), 250, 50, -200, 0);
		until(() -> pager(R.id.events_gallery).getCurrentItem() == pageOf(next));
		// The month after launch is one page past the launch month's 1400.
		assertEquals(1401, pager(R.id.new_month_pager).getCurrentItem());
		assertTrue(title().contains((next.get(Calendar.MONTH) + 1) + "月 "));

		// Pushed up, the month closes to the week strip; the day pager then moves the day and the strip follows.
		swipe(page(R.id.events_gallery), 100, 100, 0, -250);
		// Pushing up on the day pager closes the drawer again.
		assertFalse(drawer.isExpand());
		assertEquals(View.VISIBLE, home.findViewById(R.id.layout_week_calendar).getVisibility());
		swipe(page(R.id.events_gallery), 250, 100, -200, 0);
		Calendar second = plusDays(next, 1);
		until(() -> cells(R.id.week_new_pager)[cellOf(second) % 7].startsWith("fill"));
		assertEquals(pageOf(second), pager(R.id.events_gallery).getCurrentItem());
		assertTrue(title().endsWith(lunar(second)));

		// Swiping the strip shows the next week and selects its Monday.
		Calendar monday = plusDays(second, 7 - cellOf(second) % 7);
		// monday is the first day of the following week: if second falls on a Wednesday (column
		// 2), 7 - 2 = 5 days are added.
		swipe(page(R.id.week_new_pager), 250, 20, -200, 0);
		until(() -> pager(R.id.events_gallery).getCurrentItem() == pageOf(monday));
		assertTrue(cells(R.id.week_new_pager)[0].startsWith("fill " + monday.get(Calendar.DATE)));

		// The today button comes back; + opens the editor on the selected day; settings opens settings.
		home.findViewById(R.id.iv_to_today).performClick();
		// The today button brings the day pager back to the launch day's page.
		until(() -> pager(R.id.events_gallery).getCurrentItem() == 42000);
		assertEquals((today.get(Calendar.MONTH) + 1) + "月 " + lunar(today), title());
		// Uses the column to the right of today, wrapping around: when today is a Sunday (column
		// 6), the column is 0 and picked is the Monday six days earlier.
		int column = (cellOf(today) + 1) % 7;
		Calendar picked = plusDays(today, column - cellOf(today) % 7);
		tapCell(R.id.week_new_pager, 0, column);
		home.findViewById(R.id.iv_add_btn).performClick();
		// Robolectric records the started intent without running the editor, so its extras can be
		// read.
		Intent editor = shadowOf(home).getNextStartedActivity();
		assertEquals(EventCreationActivity.class.getName(), editor.getComponent().getClassName());
		Calendar start = (Calendar) editor.getSerializableExtra("current_date");
		// Only the day of the year is compared, since the extra's time of day may differ.
		assertEquals(picked.get(Calendar.DAY_OF_YEAR), start.get(Calendar.DAY_OF_YEAR));
		home.findViewById(R.id.iv_setting_btn).performClick();
		assertEquals(DefaultSettingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// Leaving keeps the open or closed month for the next start.
		swipe(page(R.id.week_new_pager), 100, 20, 0, 250);
		// Runs Activity's own pause and stop steps on the live activity, so home's leaving code
		// stores the drawer state, here opened by the drag just before.
		ReflectionHelpers.callInstanceMethod(Activity.class, home, "performPause");
		ReflectionHelpers.callInstanceMethod(Activity.class, home, "performStop",
				ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "leave"));
		assertEquals("1", IOUtils.getPreferenceValue("show_calendar"));
		// A fresh launch must read back the stored "1" and start with the drawer open.
		launch();
		assertTrue(((KiwiDrawerLayout) shown.findViewById(R.id.drawer_layout)).isExpand());
	}

	@Test
	public void selectionCrossesTheMonthEnd() throws Exception {
		launch();
		swipe(page(R.id.week_new_pager), 100, 20, 0, 250);
		// The grey days after the month's last one belong to the next month: a tap jumps there.
		Calendar last = (Calendar) today.clone();
		last.set(Calendar.DATE, today.getActualMaximum(Calendar.DATE));
		Calendar first = plusDays(last, 1);
		// The cell just after the last day is the first grey one: for a 30-day month starting on a
		// Wednesday, the offset is 2, the last day's cell is 31 and grey is 32, at row 4, column
		// 4.
		int grey = cellOf(last) + 1;
		tapCell(R.id.new_month_pager, grey / 7, grey % 7);
		until(() -> pager(R.id.new_month_pager).getCurrentItem() == 1401);
		assertEquals(pageOf(first), pager(R.id.events_gallery).getCurrentItem());
		assertTrue(cells(R.id.new_month_pager)[cellOf(first)].startsWith("fill 1 "));
		// Back one day in the day pager: the month follows to the last day of the month before.
		swipe(page(R.id.events_gallery), 100, 100, 0, -250);
		// Dragging right by 200 pixels goes back one day, into the month before the one now shown.
		swipe(page(R.id.events_gallery), 50, 100, 200, 0);
		until(() -> pager(R.id.new_month_pager).getCurrentItem() == 1400);
		assertEquals(pageOf(last), pager(R.id.events_gallery).getCurrentItem());
		assertTrue(cells(R.id.new_month_pager)[cellOf(last)].startsWith("fill " + last.get(Calendar.DATE)));
	}

	@Test
	public void dateDialogMovesThePagerToTheDaysPage() throws Exception {
		launch();
		AlertDialog dialog = dateDialog();
		// One step on the solar/lunar wheel switches the dialog to lunar, which swaps the solar
		// day wheel for the lunar one.
		turn(dialog, R.id.numberPicker_solar_or_lunar, 1);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.numberPicker_lunar_day).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.numberPicker_solar_day).getVisibility());
		turn(dialog, R.id.numberPicker_solar_or_lunar, -1);
		// Back on solar, one step on the year wheel targets the same day next year.
		turn(dialog, R.id.numberPicker_solar_year, 1);
		dialog.findViewById(R.id.button_done).performClick();
		Calendar nextYear = (Calendar) today.clone();
		nextYear.add(Calendar.YEAR, 1);
		until(() -> pager(R.id.events_gallery).getCurrentItem() == pageOf(nextYear));
		assertTrue(title().startsWith(nextYear.get(Calendar.YEAR) + "年"));

		Calendar past = (Calendar) today.clone();
		// Calendar.add clamps the day of the month: on March 31 the month step lands on the last
		// day of February.
		past.add(Calendar.YEAR, -2);
		past.add(Calendar.MONTH, -1);
		// The month is shifted by one because Calendar counts months from 0, and goTo compares it
		// directly with the wheel's value.
		goTo(past.get(Calendar.YEAR), past.get(Calendar.MONTH) + 1, past.get(Calendar.DATE));
		until(() -> pager(R.id.events_gallery).getCurrentItem() == pageOf(past));
		assertEquals(pageOf(past), pager(R.id.events_gallery).getCurrentItem());

		// The dialog's today button returns the day pager to page 42000.
		dateDialog().findViewById(R.id.button_to_today).performClick();
		until(() -> pager(R.id.events_gallery).getCurrentItem() == 42000);
		assertEquals(42000, pager(R.id.events_gallery).getCurrentItem());
	}
}
