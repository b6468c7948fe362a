/*
 * Exercises the event editor through the Screens helpers: each test opens EventCreationActivity
 * either from home's add button or straight for a day, fills fields and drives the time dialog's
 * wheels with tap, turn, step and done, then saves, which must hand the new event to the view
 * screen. Outcomes are checked twice, in the texts the viewer shows and in the rows stored returns
 * from KiwiManager.eventManager over a window of days. freshDatabase resets the static managers
 * before each test so counts of stored events start from nothing. Days start from noon or a fixed
 * date so a start time the editor picks stays on the intended day.
 */
package com.draviria.manageevent;

import static com.draviria.manageevent.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import cn.teltelix.calendar.R;

import com.draviria.StartApp;
import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiReminder;
import com.draviria.manager.KiwiEventManager;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.LangUtils;
import com.draviria.utils.Lunar;
import com.draviria.view.timepicker.MyDateTimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Creating events in the editor, from home, and the rules the editor rests on. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	/** The managers are static and outlive earlier tests: a fresh database, and no earlier home listening. */
	@Before
	public void freshDatabase() {
		// The order matters: initSession builds again the managers clearManager discarded, which
		// editor, save and stored all use.
		KiwiManager.clearManager();
		KiwiManager.initSession();
	}

	@Test
	public void weeklyEventFromHome() throws Exception {
		// Taken before home starts so the three-week window read later begins no later than the
		// first occurrence.
		Date now = new Date();
		Activity home = home();
		Activity editor = editor(home);
		title(editor, R.id.edt_event_title, "周会");
		// The scheduled-time row acts on the touch lift, so tap sends a down and an up rather than
		// a click.
		tap(editor.findViewById(R.id.linearLayout_scedule_time));
		turn(R.id.numberPicker_solar_hour, 9);
		turn(R.id.numberPicker_solar_min, 6);
		// With the hour wheel at 9 and the minute wheel at 6, every check below expects 09:30.
		done();
		TextView repeat = (TextView) editor.findViewById(R.id.repeat_text);
		assertEquals("不重复", repeat.getText().toString());
		editor.findViewById(R.id.event_repeat_relativelayout).performClick();
		// Repeat row 2 makes the repeat text read 每周.
		pick(2);
		assertEquals("每周", repeat.getText().toString());
		editor.findViewById(R.id.event_reminder_relativelayout).performClick();
		// Reminder row 3 gives the 10-minute advance the viewer shows as 提前10分钟 and each stored
		// reminder keeps.
		pick(3);
		List<String> shown = texts(save(editor).getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("周会") && shown.contains("09:30") && shown.contains("提前10分钟"));

		// Twenty-one days from now hold exactly three weekly occurrences; all must share 09:30 and
		// lie a multiple of seven days from the first.
		List<KiwiEvent> weeks = stored("周会", now, 21);
		assertEquals(3, weeks.size());
		Date first = weeks.get(0).getDtStart();
		for (KiwiEvent e : weeks) {
			assertEquals("09:30", hm(e.getDtStart()));
			assertEquals(0, LangUtils.daysBetweenDate(e.getDtStart(), first) % 7);
			assertEquals(10, e.getReminders().get(0).getAdvance());
		}
		// The viewer shows the summary the stored event itself builds from its repeat rule.
		assertTrue(shown.toString(), shown.contains(weeks.get(0).repeatSummary()));
		// The occurrence a week after the first is looked up on home's day pager, so home must
		// have picked up the saved series.
		List<String> day = texts(homeDay(home, days(first, 7)));
		assertTrue(day.toString(), day.contains("周会") && day.contains("09:30"));
	}

	@Test
	public void lunarAllDayAndEmptyTitle() throws Exception {
		Date today = noon();
		Activity editor = editor(today);
		// Saving with an empty title only raises the warning toast: no viewer starts and the
		// editor stays open.
		editor.findViewById(R.id.save).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(editor.getString(R.string.warning_for_normalevent), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(editor).getNextStartedActivity());
		assertFalse(editor.isFinishing());

		title(editor, R.id.edt_event_title, "腊八");
		tap(editor.findViewById(R.id.linearLayout_scedule_time));
		// Switching the dialog to lunar and then to all-day gives the stored type
		// EventTypeLunarNormal, and the viewer labels it 全天 plus the lunar month and day of the
		// stored start.
		ShadowDialog.getLatestDialog().findViewById(R.id.linearLayout_solar_lunar).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.linearLayout_allday).performClick();
		done();
		List<String> shown = texts(save(editor).getWindow().getDecorView());
		KiwiEvent e = stored("腊八", today, 2).get(0);
		Calendar c = Calendar.getInstance();
		c.setTime(e.getDtStart());
		assertTrue(shown.toString(), shown.contains("全天") && shown.contains("农历:" + new Lunar(c).getMonthAndDay()));
		assertEquals(KiwiEvent.EventType.EventTypeLunarNormal, e.getEventType());
		assertTrue(e.isAllDay());
	}

	@Test
	public void birthdaysWithAndWithoutYear() throws Exception {
		Date today = noon();
		Activity editor = editor(today);
		// The birth tab has its own title field; with no year chosen the saved title is the bare
		// name.
		editor.findViewById(R.id.button_birth).performClick();
		title(editor, R.id.edt_birth_event_title, "小明");
		assertEquals("小明", titleOf(save(editor)));

		editor = editor(today);
		editor.findViewById(R.id.button_birth).performClick();
		title(editor, R.id.edt_birth_event_title, "小红");
		editor.findViewById(R.id.linearLayout_birthday).performClick();
		// The ignore row is clicked before turning the year wheel; a birth year 30 years back
		// makes the shown title gain the age, 30 here.
		ShadowDialog.getLatestDialog().findViewById(R.id.linearLayout_ignore).performClick();
		turn(R.id.numberPicker_solar_year, LangUtils.getYear(today) - 30);
		done();
		assertEquals("小红30岁生日", titleOf(save(editor)));

		Calendar nextYear = Calendar.getInstance();
		nextYear.setTime(today);
		nextYear.add(Calendar.YEAR, 1);
		// Next year the yearless birthday still shows the bare name, while the dated one shows the
		// age plus one, 31.
		assertEquals("小明", stored("小明", nextYear.getTime(), 2).get(0).getDisplayTitle());
		KiwiEvent e = stored("小红", nextYear.getTime(), 2).get(0);
		assertEquals(KiwiEvent.EventType.EventTypeBirthday, e.getEventType());
		assertEquals("小红31岁生日", e.getDisplayTitle());

		// a leap day moved by the year wheel into a common year: the day wheel shows the date kept
		editor = editor(LangUtils.getDate(2024, 1, 29, 12, 0, 0));
		editor.findViewById(R.id.button_birth).performClick();
		title(editor, R.id.edt_birth_event_title, "小刚");
		editor.findViewById(R.id.linearLayout_birthday).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.linearLayout_ignore).performClick();
		turn(R.id.numberPicker_solar_year, 2025);
		turn(R.id.numberPicker_solar_day, 27);
		done();
		save(editor);
		// LangUtils.getDate counts months from 0 here, as the leap-day case shows, so the 28 days
		// from its first day cover all of February 2025; the stored start must fall on day 27, the
		// value turned after the year changed.
		assertEquals(27, LangUtils.getDay(stored("小刚", LangUtils.getDate(2025, 1, 1, 0, 0, 0), 28).get(0).getDtStart()));
	}

	@Test
	public void tabSwitchKeepsDatesAndDefaults() throws Exception {
		Date today = noon();
		Activity editor = editor(today);
		tap(editor.findViewById(R.id.linearLayout_scedule_time));
		turn(R.id.numberPicker_solar_hour, 9);
		turn(R.id.numberPicker_solar_min, 6);
		done();
		editor.findViewById(R.id.button_birth).performClick();
		editor.findViewById(R.id.linearLayout_birthday).performClick();
		NumberPicker day = (NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker_solar_day);
		// The birth day moves one day, up from day 1 and down otherwise, so the birth date differs
		// from the schedule's date.
		turn(R.id.numberPicker_solar_day, day.getValue() == 1 ? 2 : day.getValue() - 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.linearLayout_ignore).performClick();
		done();
		TextView birth = editor.findViewById(R.id.txt_birth_date);
		String picked = birth.getText().toString();
		editor.findViewById(R.id.button_schedule).performClick();
		editor.findViewById(R.id.button_birth).performClick();
		// Going to the schedule tab and back must leave the birth date text as it was picked.
		assertEquals(picked, birth.getText().toString());
		editor.findViewById(R.id.button_schedule).performClick();
		// The schedule start still ends in 09:30, so each tab keeps its own date.
		assertTrue(((TextView) editor.findViewById(R.id.txt_start_date)).getText().toString().endsWith("09:30"));
		title(editor, R.id.edt_event_title, "体检");

		Activity viewer = save(editor);
		assertFalse(viewer.isFinishing());
		KiwiEvent e = stored("体检", today, 2).get(0);
		assertEquals("09:30", hm(e.getDtStart()));
		// The event's reminder carries the event's UID while every default reminder from settings
		// keeps an empty one, so saving does not bind the defaults themselves.
		assertEquals(e.getUid2445(), e.getReminders().get(0).getEventUID());
		for (KiwiReminder r : KiwiManager.settingManager.getDefaultReminder()) {
			assertTrue(LangUtils.isEmpty(r.getEventUID()));
		}
	}

	@Test
	public void locationPickedOnTheMapIsKept() throws Exception {
		Date today = noon();
		Activity editor = editor(today);
		title(editor, R.id.edt_event_title, "参观");
		editor.findViewById(R.id.event_location_relativelayout).performClick();
		// The location row starts the map screen for a result; the intent is started by hand, and
		// its result is fed back with receiveResult.
		Intent toMap = shadowOf(editor).getNextStartedActivityForResult().intent;
		Activity map = StartApp.start(toMap);
		((EditText) map.findViewById(R.id.et_selected_location)).setText("天安门");
		// settle lets the lookup for the typed text fill the positions list before row 0 is
		// picked.
		settle();
		shadowOf((ListView) map.findViewById(R.id.listview_positions)).performItemClick(0);
		shadowOf(editor).receiveResult(toMap, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		// Row 0 comes back as 天安门广场; the editor shows it and makes its map view visible, and the
		// saved event keeps both the name and the asserted latitude.
		assertEquals("天安门广场", ((TextView) editor.findViewById(R.id.location_text)).getText().toString());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.bmapview).getVisibility());
		save(editor);
		KiwiEvent e = stored("参观", today, 2).get(0);
		assertEquals("天安门广场", e.getLocation());
		assertEquals(39.9087, e.getGeoDict().getLatitude(), 1e-6);
	}

	@Test
	public void dateWheelRules() throws Exception {
		Date today = noon();
		Activity editor = editor(today);
		title(editor, R.id.edt_event_title, "跨年");
		tap(editor.findViewById(R.id.linearLayout_scedule_time));
		ShadowDialog.getLatestDialog().findViewById(R.id.button_end_time_title).performClick();
		NumberPicker month = (NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker_solar_month);
		// The do-while always takes at least one step, so even a January end goes round the whole
		// year; stepping on until month 1 carries the end into the next year.
		do {
			step(month, month.getValue() == 12 ? 1 : month.getValue() + 1);
		} while (month.getValue() != 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_start_time_title).performClick();
		NumberPicker day = (NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker_solar_day);
		// The start day moves up one, or down from the month's last day, so the wheel never wraps
		// into another month; the window from a day before catches either shift.
		step(day, day.getValue() == day.getMaxValue() ? day.getValue() - 1 : day.getValue() + 1);
		done();
		save(editor);
		KiwiEvent e = stored("跨年", days(today, -1), 3).get(0);
		// The end's year must be the start's year plus one.
		assertEquals(LangUtils.getYear(e.getDtStart()) + 1, LangUtils.getYear(e.getDtEnd()));

		editor = editor(today);
		title(editor, R.id.edt_event_title, "跑步");
		tap(editor.findViewById(R.id.linearLayout_scedule_time));
		day = (NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker_solar_day);
		// Same one-day move as above, then a weekly repeat is chosen.
		step(day, day.getValue() == day.getMaxValue() ? day.getValue() - 1 : day.getValue() + 1);
		done();
		editor.findViewById(R.id.event_repeat_relativelayout).performClick();
		pick(2);
		save(editor);
		e = stored("跑步", days(today, -1), 4).get(0);
		String[] codes = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };
		Calendar c = Calendar.getInstance();
		c.setTime(e.getDtStart());
		// DAY_OF_WEEK counts Sunday as 1, so subtracting one indexes codes from SU; BYDAY must
		// follow the moved start's weekday.
		assertEquals("FREQ=WEEKLY;BYDAY=" + codes[c.get(Calendar.DAY_OF_WEEK) - 1], e.getrRule());

		// At 23:45 the start rounds up to 00:00 of the next day, and a weekly repeat takes that day.
		Date late = LangUtils.getDate(LangUtils.getYear(today), LangUtils.getMonth(today), LangUtils.getDay(today), 23, 45, 0);
		editor = editor(late);
		title(editor, R.id.edt_event_title, "夜跑");
		editor.findViewById(R.id.event_repeat_relativelayout).performClick();
		pick(2);
		save(editor);
		// Two days from late are read so an occurrence that moved to the next day is still found.
		e = stored("夜跑", late, 2).get(0);
		assertEquals(LangUtils.cc_dateByMovingToBeginningOfDay(days(late, 1)), e.getDtStart());
		assertEquals("FREQ=WEEKLY;BYDAY=" + codes[LangUtils.getWeekDay(e.getDtStart()) - 1], e.getrRule());

		// The lunar day wheel past the last day of lunar 2048 stays in the wheels' years.
		Calendar last = Lunar.toSolar(2048, 12, Lunar.monthDays(2048, 12));
		// The picker is built directly on a bare activity, set to the last lunar day of 2048.
		MyDateTimePicker picker = new MyDateTimePicker(Robolectric.buildActivity(Activity.class).setup().get(), last.getTime());
		final int[] year = new int[1];
		picker.setOnTimeChangedListener((view, y, m, d, h, min) -> year[0] = y);
		// Stepping the lunar day wheel to 0 from that last day; the listener records the year it
		// reports, which must remain 2048.
		step((NumberPicker) picker.findViewById(R.id.numberPicker_lunar_day), 0);
		assertEquals(2048, year[0]);
	}

	@Test
	public void backAsksBeforeDiscardingAnEdit() throws Exception {
		KiwiEvent e = KiwiManager.eventManager.createEventInCalendar(new Date());
		e.setTitle("旧");
		// A null description is saved first; the editor must show it as empty text.
		e.setDesc(null);
		KiwiManager.eventManager.saveEvent(e, KiwiEventManager.KiwiSpan.PPYSpanAllEvents);
		Activity editor = edit(e);
		assertEquals("", ((EditText) editor.findViewById(R.id.edt_event_desc)).getText().toString());
		title(editor, R.id.edt_event_title, "新");
		// Back goes down and up as a key press; with a changed title the editor shows a confirm
		// dialog rather than finishing, and only its positive button finishes it.
		editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(editor.isFinishing());
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(editor.isFinishing());
	}
}
