/*
 * Tests the first-run flow: welcome, habit guide, end screen, then home. PreGuiandanceActivity
 * advances to GuidanceActivity on the looper clock. Picking a daily plan and weekly exercise and
 * pressing end saves two repeating events, each with a reminder at its start, through an AsyncTask
 * that setup runs inline; skip saves neither. The join button on EndGuidanceActivity leads to
 * HomeActivity, after which launching goes straight home. Saved rows are read back through
 * KiwiManager.databaseHelper, and the static managers are cleared after each test.
 */
package com.draviria.home;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.draviria.StartApp;
import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiReminder;
import com.draviria.gcm.AlarmReceiver;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.LangUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import cn.teltelix.calendar.R;
import server.AppServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The first-run welcome, habit guide and end screen, and the events the guide saves. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
	/**
	 * Titles of the two habit events the guide saves; guideEvents and titlesOn find them by these
	 * titles.
	 */
	private static final String PLAN = "制定今日计划";
	private static final String EXERCISE = "运动健身";

	@Before
	public void saveOnThisThread() {
		// The guide saves in an AsyncTask; run its work where the test can wait for it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void closeDatabase() {
		// The managers are static and outlive the test's application: let the next test open its own database.
		KiwiManager.clearManager();
	}

	@Test
	public void launcherShowsWelcomeTexts() {
		Activity shown = StartApp.launch();
		assertTrue(shown instanceof PreGuiandanceActivity);
		assertEquals("你好，欢迎使用日历", text(shown, R.id.tv_wel));
		assertEquals("记下生活中的每一件事", text(shown, R.id.tv_things));
		assertEquals("帮你把每一天安排得井井有条", text(shown, R.id.tv_help));
	}

	@Test
	public void firstRunLeadsFromWelcomeThroughHabitsToHomeOnce() throws Exception {
		AppServer.start();
		Activity welcome = StartApp.launch();
		// Ten seconds of looper time let the welcome screen move on to the guide.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		Activity guide = next(welcome);
		assertTrue(guide instanceof GuidanceActivity);

		pickDailyAndWeekly(guide);
		guide.findViewById(R.id.end_btn).performClick();
		ShadowLooper.idleMainLooper();
		Activity end = next(guide);
		assertTrue(end instanceof EndGuidanceActivity);
		// The join button becomes visible only after the end screen has waited on the looper.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		View join = end.findViewById(R.id.join);
		assertEquals(View.VISIBLE, join.getVisibility());
		join.performClick();
		assertTrue(next(end) instanceof HomeActivity);
		assertEquals(2, guideEvents().size());

		// A second launch skips the welcome, which shows that finishing the guide was recorded.
		assertTrue(StartApp.launch() instanceof HomeActivity);
	}

	@Test
	public void pickedHabitsRepeatAndRemindEachAtItsOwnStart() {
		Activity guide = StartApp.start(new Intent(RuntimeEnvironment.getApplication(), GuidanceActivity.class));
		pickDailyAndWeekly(guide);
		guide.findViewById(R.id.end_btn).performClick();
		ShadowLooper.idleMainLooper();

		HashMap<String, KiwiEvent> saved = guideEvents();
		assertEquals(2, saved.size());
		assertEquals("FREQ=DAILY", saved.get(PLAN).getrRule());
		assertEquals("FREQ=WEEKLY;BYDAY=MO,TH", saved.get(EXERCISE).getrRule());
		// The plan was stepped from 8:00 to 10:00; exercise keeps its 20:00 start.
		assertEquals(10, saved.get(PLAN).getDtStart().getHours());
		assertEquals(20, saved.get(EXERCISE).getDtStart().getHours());
		for (KiwiEvent event : saved.values()) {
			assertEquals(1, event.getReminders().size());
			KiwiReminder reminder = event.getReminders().get(0);
			assertEquals(event.getUid2445(), reminder.getEventUID());
			// A zero advance means each reminder fires at the event's own start.
			assertEquals(0, reminder.advanceSeconds());
		}

		// Three weeks on: Monday holds both habits, Tuesday only the daily one, each with its reminder.
		Calendar later = Calendar.getInstance();
		// Moves three weeks ahead, then to that week's Monday, which must hold both habits. The
		// following Tuesday must hold only the daily plan.
		later.add(Calendar.DATE, 21);
		later.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		assertEquals(2, titlesOn(later.getTime()).size());
		assertEquals(2, KiwiManager.eventManager.remindersFromDate(LangUtils.cc_dateByMovingToBeginningOfDay(later.getTime()),
				LangUtils.cc_dateByMovingToEndOfDay(later.getTime())).size());
		later.add(Calendar.DATE, 1);
		assertEquals("[" + PLAN + "]", titlesOn(later.getTime()).toString());

		// The reminder alarm waits for the next start of either habit.
		long expected = Math.min(nextStart(10), nextStart(20, Calendar.MONDAY, Calendar.THURSDAY));
		assertEquals(expected, nextEventAlarm());
	}

	@Test
	public void skipSavesNoHabit() {
		Activity guide = StartApp.start(new Intent(RuntimeEnvironment.getApplication(), GuidanceActivity.class));
		pickDailyAndWeekly(guide);
		guide.findViewById(R.id.skip).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(next(guide) instanceof EndGuidanceActivity);
		assertTrue(guideEvents().isEmpty());
	}

	@Test
	public void failedSaveEndsTheTransaction() {
		Activity guide = StartApp.start(new Intent(RuntimeEnvironment.getApplication(), GuidanceActivity.class));
		// Every insert into Events is now dropped, so insertEvent reports no row.
		KiwiManager.databaseHelper.update("create trigger drop_events before insert on Events begin select raise(ignore); end");
		pickDailyAndWeekly(guide);
		guide.findViewById(R.id.end_btn).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(KiwiManager.databaseHelper.inTransaction());
		assertTrue(guideEvents().isEmpty());
	}

	/** Picks the daily plan at 10:00 (stepped up twice from 8:00) and weekly exercise on Monday and Thursday. */
	private static void pickDailyAndWeekly(Activity guide) {
		guide.findViewById(R.id.today_plan_layout).performClick();
		View plan = guide.findViewById(R.id.plan_time_picker);
		plan.findViewById(R.id.plus).performClick();
		plan.findViewById(R.id.plus).performClick();
		assertEquals("每天上午10点提醒", text(guide, R.id.plan_tv));
		guide.findViewById(R.id.active_layout).performClick();
		View days = guide.findViewById(R.id.active_include);
		days.findViewById(R.id.one).performClick();
		days.findViewById(R.id.four).performClick();
		assertEquals("每周一、四提醒", text(guide, R.id.active_tv));
	}

	private static HashMap<String, KiwiEvent> guideEvents() {
		HashMap<String, KiwiEvent> found = new HashMap<String, KiwiEvent>();
		// Selects both habit titles with bound arguments; the result may be null when nothing
		// matches. assertNull on put fails if a title was saved twice.
		ArrayList<KiwiEvent> events = KiwiManager.databaseHelper.eventsWithFilter("title in (?, ?)", new Object[] {PLAN, EXERCISE}, null);
		if (events != null) {
			for (KiwiEvent event : events) {
				assertNull(found.put(event.getTitle(), event));
			}
		}
		return found;
	}

	private static ArrayList<String> titlesOn(Date day) {
		ArrayList<String> titles = new ArrayList<String>();
		for (KiwiEvent event : KiwiManager.eventManager.eventsFromDate(LangUtils.cc_dateByMovingToBeginningOfDay(day),
				LangUtils.cc_dateByMovingToEndOfDay(day))) {
			if (PLAN.equals(event.getTitle()) || EXERCISE.equals(event.getTitle())) {
				titles.add(event.getTitle());
			}
		}
		return titles;
	}

	/** The next time at hour:00 after now, on one of the given weekdays (any day when none). */
	private static long nextStart(int hour, Integer... weekdays) {
		// Starts at today's hour:00 and moves a day at a time while that is not after now or is
		// not a listed weekday. For example, Wednesday 21:00 with hour 20 on Monday or Thursday
		// gives Thursday 20:00.
		Calendar c = Calendar.getInstance();
		c.setTime(LangUtils.cc_dateByMovingToBeginningOfDay(new Date()));
		c.set(Calendar.HOUR_OF_DAY, hour);
		while (c.getTimeInMillis() <= System.currentTimeMillis()
				|| (weekdays.length > 0 && !Arrays.asList(weekdays).contains(c.get(Calendar.DAY_OF_WEEK)))) {
			c.add(Calendar.DATE, 1);
		}
		return c.getTimeInMillis();
	}

	private static long nextEventAlarm() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Stays Long.MAX_VALUE when no AlarmReceiver alarm is scheduled, so a missing alarm fails
		// the comparison.
		long earliest = Long.MAX_VALUE;
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (AlarmReceiver.class.getName().equals(intent.getComponent().getClassName())) {
				earliest = Math.min(earliest, alarm.triggerAtTime);
			}
		}
		return earliest;
	}

	private static Activity next(Activity from) {
		// The screen must have finished after starting the next one. The next one is then built
		// from the intent it started.
		assertTrue(from.isFinishing());
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		return StartApp.start(intent);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
