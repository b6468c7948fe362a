/*
 * Checks the view screen and the edit and delete spans of repeating events, both through the
 * Screens helpers and straight through KiwiEventManager. Most series come from weekly, which saves
 * a weekly event made in the editor at TODAY and returns its occurrences over four weeks. After a
 * save or delete in the editor, choose picks a span on the sheet shown last, and the outcome is
 * counted with stored over day windows. Device-calendar series are inserted as Events and
 * Instances rows through the ContentResolver and imported with
 * KiwiLocalCalendarHelper.retrieveEvents, after which edits must be written back to those rows.
 */
package com.draviria.manageevent;

import static com.draviria.manageevent.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.widget.ListView;
import android.widget.NumberPicker;

import cn.teltelix.calendar.R;

import com.draviria.StartApp;
import com.draviria.event.KiwiEvent;
import com.draviria.manager.KiwiEventManager;
import com.draviria.manager.KiwiEventManager.KiwiSpan;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.KiwiLocalCalendarHelper;
import com.draviria.utils.LangUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import calendarprovider.CalendarProviderStandIn;

/** Showing an event, editing and deleting it with each span. */
@RunWith(RobolectricTestRunner.class)
public class ViewEventTest {

	/**
	 * Noon of the day the class loads, shared by every test so windows and series line up.
	 */
	static final Date TODAY = noon();

	/** The managers are static and outlive earlier tests: a fresh database, and no earlier home listening. */
	@Before
	public void freshDatabase() {
		// initSession must follow clearManager, since weekly, stored and the editor use the
		// managers it rebuilds.
		KiwiManager.clearManager();
		KiwiManager.initSession();
	}

	@Test
	public void showAndEditFromHome() throws Exception {
		Activity home = home();
		Activity editor = editor(home);
		title(editor, R.id.edt_event_title, "周报");
		save(editor);
		// The start is read back from storage because the editor chose the time, whose minutes the
		// later check reuses.
		Date day = stored("周报", TODAY, 2).get(0).getDtStart();
		ListView list = homeDay(home, day).findViewById(R.id.event_list);
		int row = 0;
		while (!"周报".equals(((KiwiEvent) list.getAdapter().getItem(row)).getTitle())) row++;
		shadowOf(list).performItemClick(row);
		Activity viewer = StartApp.start(shadowOf(home).getNextStartedActivity());
		assertEquals("周报", titleOf(viewer));

		viewer.findViewById(R.id.view_event_right_button).performClick();
		// The right button starts the editor for a result; after saving, the editor's result is
		// delivered back to the viewer by hand.
		Intent toEditor = shadowOf(viewer).getNextStartedActivityForResult().intent;
		editor = StartApp.start(toEditor);
		title(editor, R.id.edt_event_title, "月报");
		tap(editor.findViewById(R.id.linearLayout_scedule_time));
		turn(R.id.numberPicker_solar_hour, 14);
		done();
		editor.findViewById(R.id.save).performClick();
		shadowOf(viewer).receiveResult(toEditor, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		List<String> shown = texts(viewer.getWindow().getDecorView());
		// The viewer must show the new title and hour 14 with the original minutes.
		assertTrue(shown.toString(), shown.contains("月报") && shown.contains("14:" + hm(day).substring(3)));
		List<String> onHome = texts(homeDay(home, day));
		// Home's day page shows the new title and not the old, so the edit replaced the event
		// rather than adding one.
		assertTrue(onHome.toString(), onHome.contains("月报") && !onHome.contains("周报"));
	}

	@Test
	public void editSpans() throws Exception {
		List<KiwiEvent> a = weekly("晨跑", TODAY);
		Date second = a.get(1).getDtStart();
		// Moves the second occurrence forward from the first of a month and back otherwise, so the
		// day wheel never wraps.
		int shift = LangUtils.getDay(second) == 1 ? 1 : -1;
		Activity editor = edit(a.get(1));
		tap(editor.findViewById(R.id.linearLayout_scedule_time));
		NumberPicker day = (NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker_solar_day);
		step(day, day.getValue() + shift);
		done();
		editor.findViewById(R.id.save).performClick();
		choose(editor.getString(R.string.event_view_change_tip_this));
		// This-occurrence span: the old date is empty, the moved day holds it, and the window from
		// a day before the first still counts four.
		assertEquals(0, stored("晨跑", second, 1).size());
		assertEquals(1, stored("晨跑", days(second, shift), 1).size());
		assertEquals(4, stored("晨跑", days(a.get(0).getDtStart(), -1), 28).size());

		List<KiwiEvent> b = weekly("午休", TODAY);
		editor = edit(b.get(2));
		title(editor, R.id.edt_event_title, "小憩");
		editor.findViewById(R.id.save).performClick();
		choose(editor.getString(R.string.event_view_change_tip_following));
		// Following span from the third: the second keeps the original UID, the third no longer
		// has the old title, and the renamed part has a different UID, so the series is split in
		// two.
		assertEquals(b.get(0).getUid2445(), stored("午休", b.get(1).getDtStart(), 1).get(0).getUid2445());
		assertEquals(0, stored("午休", b.get(2).getDtStart(), 1).size());
		assertNotEquals(b.get(0).getUid2445(), stored("小憩", b.get(2).getDtStart(), 1).get(0).getUid2445());
		assertEquals(1, stored("小憩", b.get(3).getDtStart(), 1).size());

		List<KiwiEvent> c = weekly("夜读", TODAY);
		editor = edit(c.get(1));
		tap(editor.findViewById(R.id.linearLayout_scedule_time));
		NumberPicker hour = (NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker_solar_hour);
		// The hour goes up one, or down to 22 from 23, staying on the same day.
		turn(R.id.numberPicker_solar_hour, hour.getValue() == 23 ? 22 : hour.getValue() + 1);
		// to joins the new hour with the first occurrence's minutes: hour 13 and a 12:35 start
		// give 13:35.
		String to = String.format("%02d", hour.getValue()) + hm(c.get(0).getDtStart()).substring(2);
		done();
		editor.findViewById(R.id.save).performClick();
		choose(editor.getString(R.string.event_view_change_tip_all));
		List<KiwiEvent> moved = stored("夜读", TODAY, 28);
		// All span: each of the four occurrences must now start at that time.
		assertEquals(4, moved.size());
		for (KiwiEvent e : moved) {
			assertEquals(to, hm(e.getDtStart()));
		}
	}

	/** Stored series as sync may leave them: with a count, without an occurrence id, without the series row. */
	@Test
	public void spansOnSeriesWithACountOrWithoutTheirRow() throws Exception {
		KiwiEventManager m = KiwiManager.eventManager;
		List<KiwiEvent> a = weekly("游泳", TODAY);
		// An empty recurrence id fetches the series row; its rule is cut to two occurrences
		// directly in the database.
		KiwiEvent row = KiwiManager.databaseHelper.eventWithUID(a.get(0).getUid2445(), "");
		row.setrRule("FREQ=WEEKLY;COUNT=2");
		KiwiManager.databaseHelper.updateEvent(row);
		KiwiEvent moved = stored("游泳", TODAY, 28).get(0);
		moved.setDtStart(days(moved.getDtStart(), 1));
		assertTrue(m.saveEvent(moved, KiwiSpan.PPYSpanAllEvents));
		// Moving the first occurrence a day with span All must keep the count, leaving two
		// occurrences in four weeks.
		assertEquals(2, stored("游泳", TODAY, 28).size());

		KiwiEvent series = KiwiManager.databaseHelper.eventWithUID(weekly("练琴", TODAY).get(0).getUid2445(), "");
		series.setTitle("练字");
		assertTrue(m.saveEvent(series, KiwiSpan.PPYSpanFutureEvents));
		// Saving the series row itself with span Future renames all four occurrences.
		assertEquals(4, stored("练字", TODAY, 28).size());

		KiwiEvent one = weekly("插花", TODAY).get(1);
		one.setTitle("茶艺");
		assertTrue(m.saveEvent(one, KiwiSpan.PPYSpanThisEvent));
		KiwiManager.databaseHelper.deleteEvent(KiwiManager.databaseHelper.eventWithUID(one.getUid2445(), ""));
		// Even with the series row deleted, the changed occurrence is still found by UID and
		// recurrence id, and removing from it with span Future clears every occurrence of the new
		// title.
		assertEquals("茶艺", m.eventWithUID(one.getUid2445(), one.getRecurrenceID()).getTitle());
		assertTrue(m.removeEvent(one, KiwiSpan.PPYSpanFutureEvents));
		assertEquals(0, stored("茶艺", TODAY, 28).size());

		KiwiEvent added = new KiwiEvent();
		added.setTitle("书法");
		added.setDtStart(TODAY);
		added.setDuration(3600000L);
		added.setrRule("FREQ=WEEKLY");
		assertTrue(m.addNewEvent(added));
		// An event built in code with only FREQ=WEEKLY expands to four occurrences in four weeks
		// through addNewEvent.
		assertEquals(4, stored("书法", TODAY, 28).size());
	}

	@Test
	public void deleteSpansAndTheDeviceCalendar() throws Exception {
		List<KiwiEvent> a = weekly("早会", TODAY);
		Activity editor = edit(a.get(1));
		editor.findViewById(R.id.imageButton_del).performClick();
		choose(editor.getString(R.string.event_view_change_tip_this));
		assertEquals(3, stored("早会", TODAY, 28).size());
		// Deleting the second with span This leaves three, its own day empty.
		assertEquals(0, stored("早会", a.get(1).getDtStart(), 1).size());

		List<KiwiEvent> b = weekly("晚会", TODAY);
		editor = edit(b.get(2));
		editor.findViewById(R.id.imageButton_del).performClick();
		choose(editor.getString(R.string.event_view_change_tip_following));
		// Following from the third leaves only the first two.
		assertEquals(2, stored("晚会", TODAY, 28).size());
		assertEquals(0, stored("晚会", b.get(2).getDtStart(), 1).size());

		List<KiwiEvent> c = weekly("例会", TODAY);
		editor = edit(c.get(0));
		editor.findViewById(R.id.imageButton_del).performClick();
		choose(editor.getString(R.string.event_view_change_tip_all));
		assertEquals(0, stored("例会", TODAY, 28).size());

		// The device calendar's own weekly event, as the day pages import it: deleting one
		// occurrence in the app leaves the device's series.
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// The device series runs from two weeks back to one week ahead; days(TODAY, -7) is its
		// second instance.
		Uri device = deviceWeekly(cr, "羽毛球");
		editor = edit(stored("羽毛球", days(TODAY, -7), 1).get(0));
		editor.findViewById(R.id.imageButton_del).performClick();
		choose(editor.getString(R.string.event_view_change_tip_this));
		// The 22 days from two weeks back cover all four instances, of which three remain, and the
		// device's Events row still exists.
		assertEquals(3, stored("羽毛球", days(TODAY, -14), 22).size());
		try (Cursor row = cr.query(device, null, null, null, null)) {
			assertTrue(row.moveToFirst());
		}
	}

	/** A weekly event of the device calendar that began two weeks ago, imported as the day pages do. */
	private static Uri deviceWeekly(ContentResolver cr, String title) {
		// BYDAY is TODAY's weekday, indexed from SU as getWeekDay counts Sunday as 1; the start 14
		// days back falls on that same weekday.
		String[] days = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };
		ContentValues v = new ContentValues();
		v.put(Events.CALENDAR_ID, 1L);
		v.put(Events.TITLE, title);
		v.put(Events.DTSTART, days(TODAY, -14).getTime());
		v.put(Events.DURATION, "P3600S");
		v.put(Events.RRULE, "FREQ=WEEKLY;WKST=SU;BYDAY=" + days[LangUtils.getWeekDay(TODAY) - 1]);
		Uri device = cr.insert(Events.CONTENT_URI, v);
		// One instance row per week, at offsets -14, -7, 0 and 7 days, each an hour long.
		for (int w = -14; w <= 7; w += 7) {
			v = new ContentValues();
			v.put(Instances.EVENT_ID, ContentUris.parseId(device));
			v.put(Instances.BEGIN, days(TODAY, w).getTime());
			v.put(Instances.END, days(TODAY, w).getTime() + 3600000L);
			cr.insert(Instances.CONTENT_URI, v);
		}
		// Imports the window from 14 days back to 8 days ahead, covering all four instances.
		new KiwiLocalCalendarHelper(RuntimeEnvironment.getApplication()).retrieveEvents(days(TODAY, -14), days(TODAY, 8));
		return device;
	}

	/**
	 * Reads one column of the row at the URI as a string, or null when no row is there.
	 */
	private static String column(ContentResolver cr, Uri row, String column) {
		try (Cursor c = cr.query(row, new String[] { column }, null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	@Test
	public void editSpansOfADeviceSeriesAreWrittenBack() throws Exception {
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// Index i picks the span, 0 all, 1 following, 2 this, each on its own device series, and
		// each edit renames TODAY's occurrence, the third of four.
		int[] spans = { R.string.event_view_change_tip_all, R.string.event_view_change_tip_following, R.string.event_view_change_tip_this };
		Uri[] rows = new Uri[3];
		for (int i = 0; i < 3; i++) {
			rows[i] = deviceWeekly(cr, "训练" + i);
			Activity editor = edit(stored("训练" + i, TODAY, 1).get(0));
			title(editor, R.id.edt_event_title, "比赛" + i);
			editor.findViewById(R.id.save).performClick();
			choose(editor.getString(spans[i]));
		}
		// the next start imports the device's rows again
		new KiwiLocalCalendarHelper(RuntimeEnvironment.getApplication()).retrieveEvents(days(TODAY, -14), days(TODAY, 8));
		for (Uri row : rows) {
			// For every span the device series keeps its start.
			assertEquals(Long.toString(days(TODAY, -14).getTime()), column(cr, row, Events.DTSTART));
		}
		// All renames the device row and all four occurrences.
		assertEquals("比赛0", column(cr, rows[0], Events.TITLE));
		assertEquals(4, stored("比赛0", days(TODAY, -14), 22).size());
		// Following keeps the device title and splits the four: two under the old title, two
		// renamed from today on.
		assertEquals("训练1", column(cr, rows[1], Events.TITLE));
		assertEquals(2, stored("训练1", days(TODAY, -14), 22).size());
		assertEquals(2, stored("比赛1", days(TODAY, -14), 22).size());
		// This keeps three under the old title and renames only today's.
		assertEquals("训练2", column(cr, rows[2], Events.TITLE));
		assertEquals(3, stored("训练2", days(TODAY, -14), 22).size());
		assertEquals(1, stored("比赛2", TODAY, 1).size());
	}

	@Test
	public void birthdayAgeThroughEdits() throws Exception {
		Activity editor = editor(TODAY);
		editor.findViewById(R.id.button_birth).performClick();
		title(editor, R.id.edt_birth_event_title, "阿芳");
		editor.findViewById(R.id.linearLayout_birthday).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.linearLayout_ignore).performClick();
		// born is the birth year the year wheel is turned to, 30 years back, matching the age in
		// the title.
		int born = LangUtils.getYear(TODAY) - 30;
		turn(R.id.numberPicker_solar_year, born);
		done();
		Activity viewer = save(editor);
		assertEquals("阿芳30岁生日", titleOf(viewer));

		viewer.findViewById(R.id.view_event_right_button).performClick();
		Intent toEditor = shadowOf(viewer).getNextStartedActivityForResult().intent;
		editor = StartApp.start(toEditor);
		title(editor, R.id.edt_birth_event_title, "阿芬");
		editor.findViewById(R.id.save).performClick();
		shadowOf(viewer).receiveResult(toEditor, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals("阿芬30岁生日", titleOf(viewer));
		// result reads the event the editor returned; its series row must keep the birth year, so
		// renaming left the start alone.
		KiwiEvent master = KiwiManager.databaseHelper.eventWithUID(result(editor).getUid2445(), "");
		assertEquals(born, LangUtils.getYear(master.getDtStart()));

		// Next year's birthday moved a day earlier: the birth date moves with it, the age stays.
		Calendar nextYear = Calendar.getInstance();
		nextYear.setTime(TODAY);
		nextYear.add(Calendar.YEAR, 1);
		editor = edit(stored("阿芬", nextYear.getTime(), 2).get(0));
		editor.findViewById(R.id.linearLayout_birthday).performClick();
		NumberPicker day = (NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker_solar_day);
		// Steps the day wheel down one, or from day 1 to its maximum.
		step(day, day.getValue() == 1 ? day.getMaxValue() : day.getValue() - 1);
		done();
		editor.findViewById(R.id.save).performClick();
		assertEquals("阿芬31岁生日", result(editor).getDisplayTitle());

		// With its stored row gone, an opened birthday still saves, without an age.
		KiwiEvent shown = stored("阿芬", TODAY, 400).get(0);
		KiwiManager.databaseHelper.deleteEvent(KiwiManager.databaseHelper.eventWithUID(shown.getUid2445(), ""));
		editor = edit(shown);
		title(editor, R.id.edt_birth_event_title, "阿芳");
		editor.findViewById(R.id.save).performClick();
		// The saved result shows the bare name with no age.
		assertEquals("阿芳", result(editor).getDisplayTitle());
	}
}
