/*
 * Tests the event reminder path under Robolectric. Saving an event and then calling
 * LocalNotifyBroadcastReceiver.setNoficationEvent schedules an AlarmReceiver alarm. Firing that
 * alarm through the shadow alarm manager and idling the main looper lets AlarmReceiver start a
 * reminder screen: ShowAlarm2Activity normally, or ShowAlarmActivity when the keyguard reports
 * restricted input mode. The tests then build that screen, read its texts, check the bell and
 * vibration, and click its buttons. Static KiwiManager and ActivityManager state outlives each
 * test, so resetApp runs before every test here and in NotifyTest.
 */
package com.draviria.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import cn.teltelix.calendar.R;

import com.draviria.StartApp;
import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiReminder;
import com.draviria.home.HomeActivity;
import com.draviria.manageevent.ViewEventActivity;
import com.draviria.manager.KiwiEventManager.KiwiSpan;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.ActivityManager;
import com.draviria.utils.IOUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	/**
	 * One minute in milliseconds; inMinutes rounds to whole minutes so that alarm times can be
	 * compared exactly.
	 */
	private static final long MINUTE = 60 * 1000L;
	private final Application app = RuntimeEnvironment.getApplication();
	private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

	/**
	 * Robolectric gives each test a new application and data folder but keeps the app's statics:
	 * KiwiManager's open database and ActivityManager's activities of earlier tests.
	 */
	@Before
	public void freshAppState() throws Exception {
		resetApp();
	}

	/**
	 * Shared with NotifyTest. The managers are cleared before initSession so the new session opens
	 * its database in this test's data folder, not the previous one.
	 */
	static void resetApp() throws Exception {
		KiwiManager.clearManager();
		KiwiManager.initSession();
		// live_activities is private and static, so it is read by reflection; field.get(null)
		// works only because the field is static.
		Field field = ActivityManager.class.getDeclaredField("live_activities");
		field.setAccessible(true);
		// The activities are copied out first so the destroy loop does not walk the same list that
		// onDestroyed is handed entries from.
		ArrayList<Activity> left = new ArrayList<Activity>();
		for (Object activity : (Iterable<?>) field.get(null)) {
			left.add((Activity) activity);
		}
		for (Activity activity : left) {
			ActivityManager.onDestroyed(activity);
		}
		// Whatever ActivityManager still reports as active is also marked paused, so no earlier
		// test's activity counts as in front.
		ActivityManager.onPaused(ActivityManager.getActiveActivity());
	}

	/** Saves a timed event with one reminder as EventCreationActivity.saveEvent and its save task do. */
	private KiwiEvent saveEvent(String title, Date start, KiwiReminder.TimeUnit unit, int advance) {
		// The event starts at start. The reminder fields below copy what the save screen sets
		// before its save task runs.
		KiwiEvent event = KiwiManager.eventManager.createEventInCalendar(start);
		event.setTitle(title);
		event.setEventType(KiwiEvent.EventType.EventTypeNormal);
		ArrayList<KiwiReminder> reminders = reminders(unit, advance);
		// The reminder is tied to its event by UID and recurrence ID; without these it would not
		// be matched to the event when alarms are rebuilt.
		reminders.get(0).setEventUID(event.getUid2445());
		reminders.get(0).setEventRID(event.getRecurrenceID());
		// The reminder window spans from the event's start to its end.
		event.setReminderFirstDate(start);
		event.setReminderLastDate(event.getDtEnd());
		event.setReminders(reminders);
		KiwiManager.eventManager.saveEvent(event, KiwiSpan.PPYSpanAllEvents);
		// The alarm is rebuilt from the saved reminders only here, which is why the tests call it
		// again after every change.
		LocalNotifyBroadcastReceiver.setNoficationEvent(app);
		return event;
	}

	/**
	 * Builds a list holding a single reminder of advance units before the start, for example 10
	 * with TimeUnitMin for ten minutes early.
	 */
	private static ArrayList<KiwiReminder> reminders(KiwiReminder.TimeUnit unit, int advance) {
		KiwiReminder reminder = new KiwiReminder();
		reminder.setAdvance(advance);
		reminder.setUnit(unit);
		ArrayList<KiwiReminder> reminders = new ArrayList<KiwiReminder>();
		reminders.add(reminder);
		return reminders;
	}

	private static Date inMinutes(int minutes) {
		// Rounds now down to the minute and then adds minutes. For example, 10:07:42 with minutes
		// 60 gives 11:07:00, so expected trigger times have no leftover seconds.
		return new Date((System.currentTimeMillis() / MINUTE + minutes) * MINUTE);
	}

	/**
	 * Returns the first scheduled alarm whose pending intent targets AlarmReceiver, or null. Other
	 * alarms, such as the daily service ones, are skipped.
	 */
	private ScheduledAlarm eventAlarm() {
		for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (AlarmReceiver.class.getName().equals(intent.getComponent().getClassName())) {
				return alarm;
			}
		}
		return null;
	}

	/** Fires the alarm as AlarmManager does and returns the reminder screen AlarmReceiver starts. */
	private Intent fire(ScheduledAlarm alarm) {
		// fireAlarm sends the pending intent. Idling the looper then runs AlarmReceiver, and the
		// result is null if it started no activity.
		shadowOf(am).fireAlarm(alarm);
		ShadowLooper.idleMainLooper();
		return shadowOf(app).getNextStartedActivity();
	}

	private static String text(Activity activity, int id) {
		// Views are looked up through the window because the reminder screens are dialogs.
		return ((TextView) activity.getWindow().findViewById(id)).getText().toString();
	}

	private static void launchHome() {
		// Marks the first-run guide as seen; without this, StartApp.launch opens the welcome
		// screen instead of home (see GuideTest).
		IOUtils.savePreferenceValue("guidance_guidance", "guidance_for_first_time");
		StartApp.launch();
	}

	@Test
	public void savedEventSetsAlarmTenMinutesAheadAndDeletingCancelsIt() {
		launchHome();
		Date start = inMinutes(60);
		KiwiEvent event = saveEvent("项目评审", start, KiwiReminder.TimeUnit.TimeUnitMin, 10);

		ScheduledAlarm alarm = eventAlarm();
		assertNotNull(alarm);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// With start at 11:07:00 and a 10-minute reminder, the alarm must fire at 10:57:00 as a
		// wakeup alarm.
		assertEquals(start.getTime() - 10 * MINUTE, alarm.triggerAtTime);
		// The alarm intent carries the whole event as a Serializable under "event".
		assertEquals("项目评审", ((KiwiEvent) shadowOf(alarm.operation).getSavedIntent().getSerializableExtra("event")).getTitle());

		// EventCreationActivity.removeEventDataBase
		KiwiManager.eventManager.removeEvent(event, KiwiSpan.PPYSpanAllEvents);
		// Rebuilding after the removal must leave no AlarmReceiver alarm, which shows the earlier
		// alarm was cancelled.
		LocalNotifyBroadcastReceiver.setNoficationEvent(app);
		assertNull(eventAlarm());
	}

	@Test
	public void firedAlarmShowsReminderAndOpensEvent() {
		launchHome();
		saveEvent("项目评审", inMinutes(60), KiwiReminder.TimeUnit.TimeUnitMin, 10);

		// The keyguard is unlocked by default, so the reminder comes up as ShowAlarm2Activity.
		Intent shown = fire(eventAlarm());
		assertEquals(ShowAlarm2Activity.class.getName(), shown.getComponent().getClassName());
		Activity dialog = Robolectric.buildActivity(ShowAlarm2Activity.class, shown).setup().get();
		assertEquals("日程提醒", text(dialog, R.id.title));
		assertEquals("项目评审", text(dialog, R.id.message));
		assertEquals("日程10分钟后开始", text(dialog, R.id.reminder_time));

		// The positive button opens the single event in ViewEventActivity.
		dialog.getWindow().findViewById(R.id.positive_button).performClick();
		Intent opened = shadowOf(dialog).getNextStartedActivity();
		assertEquals(ViewEventActivity.class.getName(), opened.getComponent().getClassName());
		Activity view = Robolectric.buildActivity(ViewEventActivity.class, opened).setup().get();
		assertEquals("项目评审", text(view, R.id.tv_single_title));
	}

	@Test
	public void lockedScreenShowsFullScreenReminderThatOpensEventThroughHome() {
		// The event starts in 120 minutes with a one-hour reminder, so the alarm is 60 minutes
		// ahead.
		saveEvent("体检", inMinutes(120), KiwiReminder.TimeUnit.TimeUnitHour, 1);
		// Restricted input mode makes the keyguard report a locked screen, which switches the
		// reminder to ShowAlarmActivity.
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);

		Intent shown = fire(eventAlarm());
		assertEquals(ShowAlarmActivity.class.getName(), shown.getComponent().getClassName());
		Activity dialog = Robolectric.buildActivity(ShowAlarmActivity.class, shown).setup().get();
		assertEquals("体检", text(dialog, R.id.message));

		dialog.getWindow().findViewById(R.id.positive_button).performClick();
		// From the locked screen, the event is reached through HomeActivity. Starting home with
		// this intent must then open ViewEventActivity with the same event.
		Intent home = shadowOf(dialog).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		Activity homeActivity = StartApp.start(home);
		Intent opened = shadowOf(homeActivity).getNextStartedActivity();
		assertEquals(ViewEventActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("体检", ((KiwiEvent) opened.getSerializableExtra("event")).getTitle());
	}

	@Test
	public void alarmTakesEarliestFutureReminderAndCountsEventsSharingIt() {
		// Trace: the first event's reminder is 20 - 30 = -10 minutes, already past, so it is
		// skipped. The next two give 60 - 10 = 50 and 55 - 5 = 50, and the last gives 90 - 30 =
		// 60. The earliest future time, 50, is shared by two events.
		long now = inMinutes(0).getTime();
		saveEvent("早会", new Date(now + 20 * MINUTE), KiwiReminder.TimeUnit.TimeUnitMin, 30); // reminder already past
		saveEvent("周报", new Date(now + 60 * MINUTE), KiwiReminder.TimeUnit.TimeUnitMin, 10);
		saveEvent("午餐", new Date(now + 55 * MINUTE), KiwiReminder.TimeUnit.TimeUnitMin, 5);
		saveEvent("复盘", new Date(now + 90 * MINUTE), KiwiReminder.TimeUnit.TimeUnitMin, 30);

		ScheduledAlarm alarm = eventAlarm();
		assertEquals(now + 50 * MINUTE, alarm.triggerAtTime);
		Intent shown = fire(alarm);
		// When several events share the time, the intent carries a count instead of a single
		// event. The dialog then shows that count, hides the lead-time text and opens home with no
		// extras.
		assertEquals(2, shown.getIntExtra("has_more_event_number", 0));
		Activity dialog = Robolectric.buildActivity(ShowAlarm2Activity.class, shown).setup().get();
		assertEquals("您有2个日程到了提醒时间", text(dialog, R.id.message));
		assertEquals(View.GONE, dialog.getWindow().findViewById(R.id.reminder_time).getVisibility());
		dialog.getWindow().findViewById(R.id.positive_button).performClick();
		Intent home = shadowOf(dialog).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertNull(home.getExtras());
	}

	/** The reminder screen for an alarm carrying one event (none when title is null). */
	private Activity showReminder(String title, KiwiEvent.EventType type, KiwiReminder.TimeUnit unit, int advance) {
		// has_more_event false marks an alarm for one event. When title is null, the intent
		// carries no event at all.
		Intent intent = new Intent(app, ShowAlarm2Activity.class).putExtra("has_more_event", false);
		if (title != null) {
			KiwiEvent event = new KiwiEvent();
			event.setTitle(title);
			event.setEventType(type);
			event.setIgnoreYearForBirthday(true);
			// Start and end are both now; only the reminder decides the lead-time text.
			event.setDtStart(new Date());
			event.setDtEnd(new Date());
			event.setReminders(reminders(unit, advance));
			intent.putExtra("event", event);
		}
		return Robolectric.buildActivity(ShowAlarm2Activity.class, intent).setup().get();
	}

	@Test
	public void reminderTextsFollowEventKindAndFirstReminder() {
		// all-day reminders are stored as hours before the day's midnight: 4 = 20:00 the day before
		assertEquals("日程明天开始", text(showReminder("春游", KiwiEvent.EventType.EventTypeNormal, KiwiReminder.TimeUnit.TimeUnitHour, 4), R.id.reminder_time));
		// A birthday title gets a possessive suffix, and a 3-day reminder reads as starting in 3
		// days.
		Activity birthday = showReminder("小明", KiwiEvent.EventType.EventTypeBirthday, KiwiReminder.TimeUnit.TimeUnitDay, 3);
		assertEquals("小明的生日", text(birthday, R.id.message));
		assertEquals("日程3天后开始", text(birthday, R.id.reminder_time));
		// A blank title falls back to the untitled placeholder, and a zero-second advance reads as
		// starting now.
		Activity untitled = showReminder(" ", KiwiEvent.EventType.EventTypeNormal, KiwiReminder.TimeUnit.TimeUnitSec, 0);
		assertEquals("（无标题日程）", text(untitled, R.id.message));
		assertEquals("日程现在开始", text(untitled, R.id.reminder_time));
		// With no event in the intent, the lead time is shown as unknown.
		assertEquals("提醒时间未知", text(showReminder(null, null, null, 0), R.id.reminder_time));
	}

	@Test
	public void reminderRingsChosenBellAndVibratesWhenSet() {
		Uri bell = Uri.parse("content://media/internal/audio/media/7");
		// The shadow player can only play a source that has registered media info: here 3000 ms
		// long with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, bell), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// The one-slot array lets the lambda hand out the shadow of the player that the reminder
		// screen creates.
		final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
		// Chooses this bell and turns vibration on, as the settings screen stores them.
		IOUtils.savePreferenceValue("default_bell_uri", bell.toString());
		IOUtils.savePreferenceValue("whether_vibrate", "vibrate");
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);

		Activity dialog = showReminder("开会", KiwiEvent.EventType.EventTypeNormal, KiwiReminder.TimeUnit.TimeUnitMin, 5);
		assertEquals(bell, player[0].getSourceUri());
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
		// Vibration lasts 1000 ms.
		assertEquals(1000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		// The negative button stops the bell and closes the reminder.
		dialog.getWindow().findViewById(R.id.negative_button).performClick();
		assertEquals(ShadowMediaPlayer.State.STOPPED, player[0].getState());
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void bellThatCannotPlayGivesWayToTheDefaultRingtoneButNoBellStaysSilent() {
		Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), new ShadowMediaPlayer.MediaInfo(3000, 0));
		final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// The locked-screen intent carries has_more_event true and no event; only its sound is
		// checked.
		Intent locked = new Intent(app, ShowAlarmActivity.class).putExtra("has_more_event", true);
		for (String bell : new String[] { "content://media/internal/audio/media/404", "" }) {
			IOUtils.savePreferenceValue("default_bell_uri", bell);
			showReminder("开会", KiwiEvent.EventType.EventTypeNormal, KiwiReminder.TimeUnit.TimeUnitMin, 5);
			// The state is read before the locked screen is built, because a player created by
			// that screen replaces the slot.
			ShadowMediaPlayer.State unlockedState = player[0].getState();
			Robolectric.buildActivity(ShowAlarmActivity.class, locked).setup();
			if (bell.isEmpty()) {
				assertNotEquals(ShadowMediaPlayer.State.STARTED, unlockedState);
				assertNotEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
			} else {
				assertEquals(ShadowMediaPlayer.State.STARTED, unlockedState);
				assertEquals(ringtone, player[0].getSourceUri());
				assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
			}
		}
	}
}
