/*
 * Robolectric tests register a content provider under the CalendarContract authority and fill it
 * with events, instances and reminders. They check what home's day pages list and what app edits
 * write back. event() inserts an event, and instance() adds each occurrence; each day the tests
 * expect an event on gets its own instance row. home() starts the app and waits for its
 * updateThread loaders. rows() then renders the current page's adapter rows as time and title.
 */
package com.draviria.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.teltelix.calendar.R;

import com.draviria.StartApp;
import com.draviria.home.HomeActivity;
import com.draviria.manager.KiwiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import calendarprovider.CalendarProviderStandIn;
import server.AppServer;

/** The device calendar's events on the day pages of home, and edits in the app written back to it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCalendarTest {

	private ContentResolver cr;

	@Before
	public void setUp() throws Exception {
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
		cr = RuntimeEnvironment.getApplication().getContentResolver();
		AppServer.start();
		IOUtils.savePreferenceValue("guidance_guidance", "guidance_for_first_time");
		// AsyncTasks run inline on the calling thread, so their work is done when execute returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The app's managers are static and outlive a test: open them on this test's files.
		KiwiManager.clearManager();
		KiwiManager.initSession();
	}

	/** Today plus the given years and days, at the given hour. */
	private static long at(int years, int days, int hour) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, years);
		c.add(Calendar.DATE, days);
		// Years and days are added before the hour is set, so at(1, 0, 8) is 08:00 on today's date
		// next year, and day overflow rolls into the next month.
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), hour, 0, 0);
		// set() leaves the current milliseconds, so dividing and multiplying by 1000 drops them;
		// for example 1700000123456 becomes 1700000123000.
		return c.getTimeInMillis() / 1000 * 1000;
	}

	private long event(String title, long start, Long end, String duration, boolean allDay, String rrule) {
		ContentValues v = new ContentValues();
		v.put(Events.CALENDAR_ID, 1L);
		v.put(Events.TITLE, title);
		v.put(Events.DTSTART, start);
		v.put(Events.DTEND, end);
		v.put(Events.DURATION, duration);
		v.put(Events.ALL_DAY, allDay ? 1 : 0);
		v.put(Events.RRULE, rrule);
		// end and duration may each be null. The recurring events give a duration and an RRULE
		// instead of an end.
		return ContentUris.parseId(cr.insert(Events.CONTENT_URI, v));
	}

	private void instance(long eventId, long begin, long end) {
		ContentValues v = new ContentValues();
		v.put(Instances.EVENT_ID, eventId);
		v.put(Instances.BEGIN, begin);
		v.put(Instances.END, end);
		cr.insert(Instances.CONTENT_URI, v);
	}

	private long reminder(long eventId, int minutes) {
		ContentValues v = new ContentValues();
		v.put(Reminders.EVENT_ID, eventId);
		v.put(Reminders.MINUTES, minutes);
		v.put(Reminders.METHOD, Reminders.METHOD_ALERT);
		return ContentUris.parseId(cr.insert(Reminders.CONTENT_URI, v));
	}

	private String column(Uri uri, String column) {
		try (Cursor c = cr.query(uri, new String[] { column }, null, null, null)) {
			// Returns null once the row is gone, which is how the delete test detects removal.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** Home (on the given day, when not null, as a notification opens it), its day loaders finished. */
	private static Activity home(Long day) throws Exception {
		Activity home;
		// A null day launches normally. Otherwise home_event_date opens home on that day.
		if (day == null) {
			home = StartApp.launch();
		} else {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
			intent.putExtra("home_event_date", new java.util.Date(day));
			home = StartApp.start(intent);
		}
		// Each of four rounds idles the main looper by 500 ms and then joins every live
		// HomeActivity.updateThread for up to 30 s. This way, loader threads started by posted
		// work in one round are awaited in a later round.
		for (int i = 0; i < 4; i++) {
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t instanceof HomeActivity.updateThread) {
					t.join(30000);
				}
			}
		}
		return home;
	}

	private static ListView shownDay(Activity home) {
		ViewPager pager = (ViewPager) home.findViewById(R.id.events_gallery);
		// instantiateItem gives the fragment for the current position, and its view holds the
		// day's event list.
		Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		return (ListView) page.getView().findViewById(R.id.event_list);
	}

	/** The rows of the shown day page: time and title. */
	private static List<String> rows(Activity home) {
		ListView list = shownDay(home);
		List<String> rows = new ArrayList<String>();
		// A page with no adapter yet yields an empty list rather than failing.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// Rows are built through getView rather than read from the list's children, so rows
			// off screen are included too.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.event_time)).getText() + " " + ((TextView) row.findViewById(R.id.events)).getText());
		}
		return rows;
	}

	@Test
	public void deviceEventsShowOnTheirDaysAtHome() throws Exception {
		instance(event("项目例会", at(0, 0, 10), at(0, 0, 11), null, false, null), at(0, 0, 10), at(0, 0, 11));
		// An all-day event runs from UTC midnight to the next, as the device stores it.
		Calendar today = Calendar.getInstance();
		// Today's date at 00:00 UTC, which in zones away from UTC is not local midnight; the app
		// is still expected to list it today.
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE));
		long midnight = utc.getTimeInMillis();
		instance(event("公司年会", midnight, midnight + 86400000L, null, true, null), midnight, midnight + 86400000L);
		// BYDAY takes today's weekday, so the weekly event that began a week ago recurs today.
		// DAY_OF_WEEK is 1 for Sunday, hence the -1.
		String[] days = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };
		long weekly = event("羽毛球", at(0, -7, 19), null, "P3600S", false,
				"FREQ=WEEKLY;WKST=SU;BYDAY=" + days[today.get(Calendar.DAY_OF_WEEK) - 1]);
		// Instances for last week, this week and next week, each 19:00 to 20:00.
		for (int w = -7; w <= 7; w += 7) {
			instance(weekly, at(0, w, 19), at(0, w, 20));
		}
		reminder(weekly, 15);
		long yearly = event("结婚纪念日", at(0, 0, 8), null, "P1H", false, "FREQ=YEARLY;COUNT=5");
		for (int y = 0; y < 5; y++) {
			instance(yearly, at(y, 0, 8), at(y, 0, 9));
		}

		// The all-day event comes first, then the rest by start time.
		assertEquals(Arrays.asList("全天 公司年会", "08:00 结婚纪念日", "10:00 项目例会", "19:00 羽毛球"), rows(home(null)));
		// The 15-minute reminder reads back as 900 seconds on the app's copy of the weekly event,
		// looked up by calendar id 1 and the provider's event id.
		assertEquals(15 * 60, KiwiManager.databaseHelper.eventWithLocalID("1", Long.toString(weekly)).getReminders().get(0).advanceSeconds());
		// The yearly one's fifth year shows it, the sixth does not.
		assertTrue(rows(home(at(4, 0, 12))).contains("08:00 结婚纪念日"));
		assertFalse(rows(home(at(5, 0, 12))).contains("08:00 结婚纪念日"));
	}

	@Test
	public void editAndDeleteInTheAppAreWrittenBack() throws Exception {
		long timed = event("项目例会", at(0, 0, 10), at(0, 0, 11), null, false, null);
		instance(timed, at(0, 0, 10), at(0, 0, 11));
		long ownReminder = reminder(timed, 15);
		Activity home = home(null);
		shadowOf(shownDay(home)).performItemClick(0);
		Activity viewer = StartApp.start(shadowOf(home).getNextStartedActivity());
		viewer.findViewById(R.id.view_event_right_button).performClick();
		Activity editor = StartApp.start(shadowOf(viewer).getNextStartedActivity());
		((EditText) editor.findViewById(R.id.edt_event_title)).setText("项目周会");
		editor.findViewById(R.id.event_reminder_relativelayout).performClick();
		// Row 4 of the reminder list is the choice that must read back as 30 minutes in the
		// provider.
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_repeat)).performItemClick(4);
		editor.findViewById(R.id.save).performClick();
		ShadowLooper.idleMainLooper();

		Uri row = ContentUris.withAppendedId(Events.CONTENT_URI, timed);
		assertEquals("项目周会", column(row, Events.TITLE));
		// The existing reminder row keeps its id and is updated in place.
		assertEquals("30", column(ContentUris.withAppendedId(Reminders.CONTENT_URI, ownReminder), Reminders.MINUTES));

		viewer.findViewById(R.id.view_event_right_button).performClick();
		editor = StartApp.start(shadowOf(viewer).getNextStartedActivity());
		editor.findViewById(R.id.imageButton_del).performClick();
		// Confirms the delete. The event row then returns no title.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(column(row, Events.TITLE));
	}
}
