/*
 * Tests the daily local notifications and the holiday notification texts. A boot broadcast makes
 * the app schedule daily repeating LocalNotifyService alarms, each tagged with a kind in
 * local_notify_text. A test fires one alarm, runs the service start it requests, and inspects the
 * notifications posted through the shadow NotificationManager. Results depend on today's lunar
 * data, so findDay picks a suitable day and liveOn moves the default time zone onto it;
 * restoreZone puts the zone back after every test. resetApp from AlarmTest clears the static
 * managers first.
 */
package com.draviria.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cn.teltelix.calendar.R;

import com.draviria.event.KiwiEvent;
import com.draviria.home.HomeActivity;
import com.draviria.manageevent.ViewEventActivity;
import com.draviria.manager.KiwiEventManager.KiwiSpan;
import com.draviria.manager.KiwiManager;
import com.draviria.pet.KiwiFishActivity;
import com.draviria.pet.KiwiPet;
import com.draviria.utils.AddHolidayEventsHelper;
import com.draviria.utils.IOUtils;
import com.draviria.utils.Lunar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
	/**
	 * One day in milliseconds: the expected repeat interval of the daily alarms.
	 */
	private static final long DAY = 86400000L;
	private final Application app = RuntimeEnvironment.getApplication();
	private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Captured when the test instance is built, before any liveOn call, so restoreZone can undo
	 * it.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void freshAppState() throws Exception {
		AlarmTest.resetApp();
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** The first day from today on, up to 3 weeks ahead, whose lunar data matches. */
	private static Calendar findDay(Predicate<Lunar> wanted) {
		// Checks today plus the next 21 days, built fresh from today each time; no match fails the
		// test.
		for (int i = 0; i < 22; i++) {
			Calendar day = Calendar.getInstance();
			day.add(Calendar.DATE, i);
			if (wanted.test(new Lunar(day))) {
				return day;
			}
		}
		throw new AssertionError("no such day in reach");
	}

	/**
	 * Makes day "today": the code reads the date through new Date() and Calendar in the default
	 * time zone, so a zone whose offset moves the clock onto that day at 10:00 does it.
	 */
	private static void liveOn(Calendar day) {
		// Only the calendar fields of day are used. They are rebuilt as 10:00 UTC so the offset
		// below is measured against a fixed instant.
		Calendar wanted = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		wanted.clear();
		wanted.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE), 10, 0);
		// The raw offset is that target minus now. For example, if now is 06:00 UTC on the wanted
		// date, the offset is +4 hours, and local clocks read 10:00 on that date. System time
		// itself is unchanged.
		TimeZone.setDefault(new SimpleTimeZone((int) (wanted.getTimeInMillis() - System.currentTimeMillis()), "Test"));
	}

	/** The re-arm receiver as the boot broadcast reaches it; returns the daily service alarm of that kind. */
	private ScheduledAlarm boot(int kind) {
		// The broadcast is only queued; idling the main looper runs the receiver that schedules
		// the alarms.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (LocalNotifyService.class.getName().equals(intent.getComponent().getClassName())
					&& intent.getIntExtra("local_notify_text", -1) == kind) {
				return alarm;
			}
		}
		throw new AssertionError("no alarm for kind " + kind);
	}

	/** Fires the alarm and runs the service start it asks for. */
	private void fire(ScheduledAlarm alarm, int hour) {
		// Before firing, checks that the alarm is at the given local hour, repeats daily, and has
		// its next run within the coming day.
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(DAY, alarm.interval);
		assertTrue(alarm.triggerAtTime > System.currentTimeMillis() && alarm.triggerAtTime <= System.currentTimeMillis() + DAY);
		shadowOf(am).fireAlarm(alarm);
		Intent start = shadowOf(app).getNextStartedService();
		// The service is built from the start intent the alarm issued, then given one start
		// command (flags 0, start id 1).
		Robolectric.buildService(LocalNotifyService.class, start).create().startCommand(0, 1);
	}

	private List<Notification> posted() {
		return shadowOf(nm).getAllNotifications();
	}

	private static Intent tap(Notification notification) {
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	private static String title(Notification notification) {
		// String.valueOf turns a missing title into "null", so assertions still compare strings.
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	private static String text(Notification notification) {
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	@Test
	public void morningNotificationOnSolarTermOpensItsText() {
		// Needs a day that is a solar term but not a lunar holiday, so the term notification is
		// the one posted.
		Calendar day = findDay(lunar -> lunar.getChineseTwentyFourDay().length() > 0 && lunar.getChineseHoliday().isEmpty());
		String term = new Lunar(day).getChineseTwentyFourDay();
		liveOn(day);

		fire(boot(0), 8);
		Notification notification = posted().get(0);
		// One term has its own festival title; every other term is prefixed with the day's label.
		assertEquals("清明".equals(term) ? "清明节" : "今日节气：" + term, title(notification));
		Intent tap = tap(notification);
		assertEquals(ViewEventActivity.class.getName(), tap.getComponent().getClassName());
		// the term's own text, the same that the tapped screen shows (no "today" prefix)
		assertEquals(tap.getStringExtra("name"), text(notification));
		assertTrue(text(notification).length() > 0 && !text(notification).startsWith("今日节气"));
		assertEquals(title(notification), ((KiwiEvent) tap.getSerializableExtra("event")).getTitle());
	}

	@Test
	public void solarTermAfterDateHolidayOpensItsTextInTheRunningService() {
		Calendar term = findDay(lunar -> lunar.getChineseTwentyFourDay().length() > 0 && lunar.getChineseHoliday().isEmpty());
		liveOn(term);
		for (int hour : new int[] { 9, 15 }) {
			Calendar at = Calendar.getInstance();
			// Two events today give the morning some events to count, so the term has to win over
			// the event count.
			at.set(Calendar.HOUR_OF_DAY, hour);
			KiwiManager.eventManager.saveEvent(KiwiManager.eventManager.createEventInCalendar(at.getTime()), KiwiSpan.PPYSpanAllEvents);
		}
		// The service still runs from an earlier morning with a fixed-date holiday (平安夜), which
		// the clock of a test can't reach in every season: the state that morning leaves.
		ServiceController<LocalNotifyService> service = Robolectric.buildService(LocalNotifyService.class).create();
		// The service instance is kept and reused: the field is set before the alarm fires. The
		// second start command, start id 2, goes to the same service, as it would in a running
		// process.
		ReflectionHelpers.setField(service.get(), "isOther", true);
		shadowOf(am).fireAlarm(boot(0));
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		Notification notification = posted().get(0);
		assertEquals(ViewEventActivity.class.getName(), tap(notification).getComponent().getClassName());
		assertEquals(tap(notification).getStringExtra("name"), text(notification));
	}

	@Test
	public void ordinaryMorningCountsTodaysEventsAndStaysQuietWithout() {
		Calendar day = findDay(lunar -> lunar.getChineseTwentyFourDay().isEmpty() && lunar.getChineseHoliday().isEmpty()
				&& lunar.getDateHoliday().isEmpty());
		// Steps past the four listed month/day dates, so none of them is the chosen day.
		while (new SimpleDateFormat("MM/dd").format(day.getTime()).matches("07/01|12/20|09/18|10/31")) {
			day.add(Calendar.DATE, 1);
		}
		liveOn(day);
		// With no events saved, the morning run must post nothing.
		fire(boot(0), 8);
		assertEquals(0, posted().size());

		for (int hour : new int[] { 9, 15 }) {
			Calendar at = Calendar.getInstance();
			at.set(Calendar.HOUR_OF_DAY, hour);
			KiwiEvent event = KiwiManager.eventManager.createEventInCalendar(at.getTime());
			event.setTitle("日程" + hour);
			KiwiManager.eventManager.saveEvent(event, KiwiSpan.PPYSpanAllEvents);
		}
		// Only this run posts anything, so index 0 is its notification.
		fire(boot(0), 8);
		Notification notification = posted().get(0);
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// The title is today's date, then the lunar month and day, with a trailing space.
		assertEquals(date + " 农历" + new Lunar(Calendar.getInstance()).getMonthAndDay() + " ", title(notification));
		assertEquals("早上好！今天有2个日程，记得按时完成哦", text(notification));
		assertEquals(HomeActivity.class.getName(), tap(notification).getComponent().getClassName());
		// The tap opens home flagged as coming from the notification.
		assertTrue(tap(notification).getBooleanExtra("is_notification", false));
	}

	@Test
	public void unfedFishGetsEveningNotificationThatOpensFishScreen() {
		// Made now with one heart, this pet is not hungry, so the 20:00 run stays quiet.
		KiwiPet fed = KiwiManager.petManager.createKiwiPet(new Date());
		fed.setHp(1);
		KiwiManager.petManager.saveKiwiPet(fed);
		fire(boot(10), 20);
		assertEquals(0, posted().size());

		// the last pet counts: raised 3 days ago with one heart, 1 - 3 + 1 <= 0
		KiwiPet hungry = KiwiManager.petManager.createKiwiPet(new Date(System.currentTimeMillis() - 3 * DAY));
		hungry.setHp(1);
		KiwiManager.petManager.saveKiwiPet(hungry);
		fire(boot(10), 20);
		Notification notification = posted().get(0);
		assertEquals("你的小鱼饿了，快去喂喂它吧", title(notification));
		assertEquals(KiwiFishActivity.class.getName(), tap(notification).getComponent().getClassName());
		// Posting the fish notification also records a preference flag.
		assertEquals("is_fish_notification_value", IOUtils.getPreferenceValue("is_fish_notification_key"));
	}

	@Test
	public void grownFishIsNotCalledHungry() {
		// five hearts, last fed a week ago: the fish page shows it grown and refuses food
		KiwiPet grown = KiwiManager.petManager.createKiwiPet(new Date(System.currentTimeMillis() - 7 * DAY));
		grown.setHp(5);
		KiwiManager.petManager.saveKiwiPet(grown);
		fire(boot(10), 20);
		assertEquals(0, posted().size());
	}

	@Test
	public void lunarHolidayNotificationsCarryTheirTextToTheTappedScreen() {
		int[][] holidays = { { R.string.chunjie_title, R.string.chunjie_details_noti },
				{ R.string.yuanxiao_title, R.string.yuanxiao_detail_noti }, { R.string.duanwu_title, R.string.duanwu_detail_noti },
				{ R.string.qixi_title, R.string.qixi_detail_noti }, { R.string.zhongqiu_title, R.string.zhongqiu_detail_noti },
				{ R.string.chongyang_title, R.string.chongyang_detail_noti }, { R.string.chuxi_title, R.string.chuxi_detail_noti } };
		for (int[] holiday : holidays) {
			String detail = app.getString(holiday[1]);
			// Posts each lunar holiday's notification directly with its title and detail. The
			// tapped intent must carry the same detail text as "name", for the screen it opens.
			KiwiGCMManager.getGCMManager().sendNotification(app, detail, 11, -8, app.getString(holiday[0]), 1);
			assertEquals(detail, tap(posted().get(0)).getStringExtra("name"));
		}
	}

	@Test
	public void holidayEventsSpanTheirWholeDay() throws Exception {
		AddHolidayEventsHelper.addLeadHolidays();
		// addLeadHolidays works in the background. This polls its done preference every 50 ms, for
		// up to 200 tries (10 s), before querying.
		for (int i = 0; i < 200 && !"1".equals(IOUtils.getPreferenceValue("add_lead_holidays_new_change")); i++) {
			Thread.sleep(50);
		}
		Calendar noon = Calendar.getInstance();
		noon.set(2014, Calendar.OCTOBER, 1, 12, 0);
		// a window that starts at noon of the National Day 2014
		ArrayList<KiwiEvent> events = KiwiManager.eventManager.eventsFromDate(noon.getTime(), new Date(noon.getTimeInMillis() + 3600000L));
		ArrayList<String> titles = new ArrayList<String>();
		// eventsFromDate may return null; that is treated as no events, so the assertion prints an
		// empty list.
		for (KiwiEvent event : events != null ? events : new ArrayList<KiwiEvent>()) {
			titles.add(event.getTitle());
		}
		assertTrue(titles.toString(), titles.contains("国庆节"));
	}
}
