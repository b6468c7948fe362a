/*
 * Robolectric tests that check holiday rows, solar terms, official duty/rest days and per-day
 * event counts, each against a freshly opened database. The first test drives the home screen
 * through the statically imported HomeScreen helpers. The second feeds duty/rest lists first from
 * AppServer and then from a local HttpServer. The third checks KiwiEventsCountHelper and the event
 * manager's same-day filter. Helper listeners report by setting the shared `notified` flag, which
 * `wait` polls; a test resets it before each new wait.
 */
package com.draviria.utils;

import static com.draviria.home.HomeScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.teltelix.calendar.R;

import com.draviria.event.KiwiEvent;
import com.draviria.manager.KiwiManager;
import com.sun.net.httpserver.HttpServer;

import hirondelle.date4j.DateTime;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import server.AppServer;

/** Holidays, solar terms, official duty/rest days and per-day counts on the calendar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HolidayCalendarTest {
	/**
	 * Selection passed to countForTable. The home test expects 174 matching rows after the first
	 * launch and still 174 after a second launch.
	 */
	private static final String HOLIDAYS = "event_type = 3 or event_type = 5";
	/**
	 * Listeners write this flag and the polling loop in `wait` reads it; `volatile` makes a write
	 * from another thread visible to that loop.
	 */
	private volatile boolean notified;

	@Before
	public void openDatabase() {
		// The managers are static and outlive earlier tests' applications: open this test's database.
		KiwiManager.clearManager();
		KiwiManager.initSession();
	}

	@After
	public void closeDatabase() {
		KiwiManager.clearManager();
	}

	/**
	 * Month is 1-based here and becomes Calendar's 0-based month. clear() zeroes seconds and
	 * milliseconds, so day(2026, 10, 1) is always exactly 10:00 local time on 1 October.
	 */
	private static Calendar day(int y, int m, int d) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, m - 1, d, 10, 0);
		return c;
	}

	/**
	 * Polls at most 1500 times, each running 50 ms of queued main-looper work and sleeping 10 ms,
	 * then asserts once more so that a timeout fails the test.
	 */
	private static void wait(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1500 && !done.call(); i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		assertTrue(done.call());
	}

	@Test
	public void homeShowsHolidaysSolarTermsDutyRestAndBirthdays() throws Exception {
		launch();
		// The birthday is dated 2000, yet the October 2026 assertions below expect it on 9
		// October, so birthdays repeat every year.
		saveEvent("小明生日", day(2000, 10, 9).getTime(), KiwiEvent.EventType.EventTypeBirthday);
		until(() -> KiwiManager.databaseHelper.countForTable("Events", HOLIDAYS) == 174);
		swipe(page(R.id.week_new_pager), 100, 20, 0, 250);

		goTo(2026, 10, 1);
		// Duty/rest marks arrive later than the month grid, so this waits for 10 October to show
		// "work" before reading any cell.
		until(() -> cells(R.id.new_month_pager)[cellOf(day(2026, 10, 10))].contains("work"));
		String[] october = cells(R.id.new_month_pager);
		// The cell text must match as a whole: day number, holiday name, then the rest mark.
		assertTrue(october[cellOf(day(2026, 10, 1))], october[cellOf(day(2026, 10, 1))].matches("fill 1 国庆节 rest"));
		assertTrue(october[cellOf(day(2026, 10, 7))].endsWith("rest"));
		assertTrue(october[cellOf(day(2026, 10, 10))].endsWith("work"));
		assertFalse(october[cellOf(day(2026, 10, 9))].contains("rest"));
		// A solar-term day shows the term's name right after the day number.
		assertTrue(october[cellOf(day(2026, 10, 8))].startsWith("8 寒露"));
		until(() -> cells(R.id.new_month_pager)[cellOf(day(2026, 10, 9))].contains("小明生日"));
		assertTrue(cells(R.id.new_month_pager)[cellOf(day(2026, 10, 9))].contains("dot"));

		// A built-in holiday: its cell and its day page.
		goTo(2015, 10, 1);
		// Waits for the day page to show the holiday before reading that month's cell.
		until(() -> dayPage().contains("国庆节"));
		assertTrue(cells(R.id.new_month_pager)[cellOf(day(2015, 10, 1))].startsWith("fill 1 国庆节"));

		// The next start adds no second set of holidays.
		launch();
		settle(40);
		// A second launch must leave the count at 174, so the built-in holidays are inserted only
		// once.
		assertEquals(174, KiwiManager.databaseHelper.countForTable("Events", HOLIDAYS));
	}

	@Test
	public void serverListsReplaceOnlyTheKindThatCame() throws Exception {
		DateTime oldDuty = DateTime.forDateOnly(2020, 1, 19);
		IOUtils.savePreferenceValue(KiwiDutyRestSelectDateHelper.SP_DUTY_KEY, "2020-01-19,");
		IOUtils.savePreferenceValue(KiwiDutyRestSelectDateHelper.SP_REST_KEY, "2020-01-24,2020-01-25");
		KiwiDutyRestSelectDateHelper.setListener(() -> notified = true);
		AppServer.start();
		// Right after this call, before any reply, the duty map already holds the day saved in
		// preferences; the server's answer replaces it later.
		KiwiDutyRestSelectDateHelper.getStringArray();
		assertTrue(KiwiDutyRestSelectDateHelper.getDutyHashMap().containsKey(oldDuty));
		wait(() -> notified);
		assertFalse(KiwiDutyRestSelectDateHelper.getDutyHashMap().containsKey(oldDuty));
		assertTrue(KiwiDutyRestSelectDateHelper.getDutyHashMap().containsKey(DateTime.forDateOnly(2026, 10, 10)));
		assertTrue(KiwiDutyRestSelectDateHelper.getRestHashMap().containsKey(DateTime.forDateOnly(2026, 10, 1)));
		// The new duty list is also written back to preferences, each date followed by a comma.
		assertTrue(IOUtils.getPreferenceValue(KiwiDutyRestSelectDateHelper.SP_DUTY_KEY).contains("2026-10-10,"));

		// A server that sends only rest days leaves the duty days as they were.
		HttpServer only = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		only.createContext("/", ex -> {
			byte[] body = "{\"duty\":[],\"rest\":[\"2030-02-01\"]}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		only.start();
		// The helper's next request is sent through this server because its port replaces the
		// http.proxyPort property.
		System.setProperty("http.proxyPort", String.valueOf(only.getAddress().getPort()));
		try {
			notified = false;
			KiwiDutyRestSelectDateHelper.getStringArray();
			wait(() -> notified);
		} finally {
			only.stop(0);
			// Stops the one-off server and restarts AppServer even when the wait fails.
			AppServer.start();
		}
		// The rest map now holds exactly one key, so the incoming rest list replaced the whole
		// set, while the empty duty list left duty days untouched.
		assertEquals(Arrays.asList(DateTime.forDateOnly(2030, 2, 1)),
				Arrays.asList(KiwiDutyRestSelectDateHelper.getRestHashMap().keySet().toArray()));
		assertTrue(KiwiDutyRestSelectDateHelper.getDutyHashMap().containsKey(DateTime.forDateOnly(2026, 10, 10)));
		assertTrue(IOUtils.getPreferenceValue(KiwiDutyRestSelectDateHelper.SP_DUTY_KEY).contains("2026-10-10,"));
	}

	@Test
	public void countsPerDayLeaveHolidaysOutAndNameBirthdays() throws Exception {
		saveEvent("例会", day(2030, 3, 5).getTime(), KiwiEvent.EventType.EventTypeNormal);
		saveEvent("体检", day(2030, 3, 6).getTime(), KiwiEvent.EventType.EventTypeNormal);
		saveEvent("聚餐", day(2030, 3, 6).getTime(), KiwiEvent.EventType.EventTypeNormal);
		saveEvent("纪念日", day(2030, 3, 7).getTime(), KiwiEvent.EventType.EventTypeHoliday);
		saveEvent("小红生日", day(1995, 3, 8).getTime(), KiwiEvent.EventType.EventTypeBirthday);
		KiwiEventsCountHelper.setKiwiEventsCountNotifyListener(() -> notified = true);
		Date march = day(2030, 3, 15).getTime();
		// The month has not been counted yet, so the first call returns null and counting finishes
		// later, reported through the listener.
		assertNull(KiwiEventsCountHelper.getEventsCount(march));
		wait(() -> notified);
		assertEquals(1, KiwiEventsCountHelper.getEventsCountOfDate(day(2030, 3, 5).getTime()));
		assertEquals(2, KiwiEventsCountHelper.getEventsCountOfDate(day(2030, 3, 6).getTime()));
		// The holiday-type event on 7 March is not counted.
		assertEquals(0, KiwiEventsCountHelper.getEventsCountOfDate(day(2030, 3, 7).getTime()));
		// The 1995 birthday counts on 8 March 2030.
		assertEquals(1, KiwiEventsCountHelper.getEventsCountOfDate(day(2030, 3, 8).getTime()));
		assertTrue(KiwiEventsCountHelper.getBirthdayNameOfDate(day(2030, 3, 8).getTime()).get(0).contains("小红"));
		assertNull(KiwiEventsCountHelper.getBirthdayNameOfDate(day(2030, 3, 5).getTime()));

		// A new event clears the month it touches and counts it again.
		notified = false;
		saveEvent("复诊", day(2030, 3, 5).getTime(), KiwiEvent.EventType.EventTypeNormal);
		// The event's start and end, plus a date in the affected month, make that month be counted
		// again.
		KiwiEventsCountHelper.addEventsCount(day(2030, 3, 5).getTime(), day(2030, 3, 5).getTime(), march);
		wait(() -> notified);
		assertEquals(2, KiwiEventsCountHelper.getEventsCountOfDate(day(2030, 3, 5).getTime()));

		// Two server holidays and a local all-day event of one name: only the local one goes.
		java.util.ArrayList<KiwiEvent> newYear = new java.util.ArrayList<KiwiEvent>();
		for (int i = 0; i < 3; i++) {
			KiwiEvent e = new KiwiEvent();
			e.setTitle("元旦");
			e.setAllDay(true);
			e.setDtStart(LangUtils.cc_dateByMovingToBeginningOfDay(march));
			// 24 × 3,600,000 ms = 86,400,000 ms, one day.
			e.setDuration(24 * 3600000L);
			e.setEventType(i < 2 ? KiwiEvent.EventType.EventTypeHoliday : KiwiEvent.EventType.EventTypeNormal);
			e.setIsLocalCalendar(i == 2);
			newYear.add(e);
		}
		// Two server holidays and one local normal event share the title "元旦"; only the local one
		// is dropped.
		assertEquals(2, KiwiManager.eventManager.filterSomeEventsOfDate(march, newYear).size());
	}
}
