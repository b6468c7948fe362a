package com.draviria.manageevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import cn.teltelix.calendar.R;

import com.draviria.StartApp;
import com.draviria.event.KiwiEvent;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.IOUtils;
import com.draviria.utils.LangUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import calendarprovider.CalendarProviderStandIn;
import server.AppServer;

/** What a person does on home, the editor and the view screen, for EditorTest and ViewEventTest. */
public class Screens {

	/** Home as the launcher reaches it after the first start; saves run as they are started. */
	public static Activity home() throws Exception {
		AppServer.start();
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
		IOUtils.savePreferenceValue("guidance_guidance", "guidance_for_first_time");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity home = StartApp.launch();
		settle();
		return home;
	}

	public static void settle() throws Exception {
		for (int i = 0; i < 15; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}

	/** The page home's day pager shows for the given day. */
	static View homeDay(Activity home, Date day) throws Exception {
		ViewPager days = home.findViewById(R.id.events_gallery);
		// At once: a smooth scroll here only ends when a data change lays the pager out again.
		days.setCurrentItem(84000 / 2 + LangUtils.daysToToday(day), false);
		settle();
		for (int i = 0; i < days.getChildCount(); i++) {
			if (days.getChildAt(i).getLeft() == days.getScrollX()) {
				return days.getChildAt(i);
			}
		}
		return null;
	}

	/** The texts a screen shows. */
	static List<String> texts(View v) {
		return texts(v, new ArrayList<String>());
	}

	static List<String> texts(View v, List<String> out) {
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (v.getVisibility() == View.VISIBLE) texts(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}

	/** The editor as home's + button starts it, for the selected day. */
	static Activity editor(Activity home) {
		home.findViewById(R.id.iv_add_btn).performClick();
		return StartApp.start(shadowOf(home).getNextStartedActivity());
	}

	/** The editor as home starts it for a day, without going through home. */
	static Activity editor(Date day) {
		Calendar c = Calendar.getInstance();
		c.setTime(day);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), EventCreationActivity.class);
		i.putExtra("current_date", c);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return StartApp.start(i);
	}

	static void done() {
		ShadowDialog.getLatestDialog().findViewById(R.id.button_done).performClick();
	}

	/** A finger on a row whose touch listener acts on the lift. */
	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Scrolls a wheel of the open dialog one step at a time to the value, as a finger does. */
	static void turn(int id, int value) {
		NumberPicker p = (NumberPicker) ShadowDialog.getLatestDialog().findViewById(id);
		while (p.getValue() != value) {
			step(p, p.getValue() + (value > p.getValue() ? 1 : -1));
		}
	}

	static void step(NumberPicker p, int value) {
		int old = p.getValue();
		p.setValue(value);
		shadowOf(p).getOnValueChangeListener().onValueChange(p, old, value);
	}

	static void pick(int position) {
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_repeat)).performItemClick(position);
	}

	static void title(Activity editor, int id, String text) {
		((EditText) editor.findViewById(id)).setText(text);
	}

	/** Saves and opens the screen the editor hands the new event to. */
	static Activity save(Activity editor) {
		editor.findViewById(R.id.save).performClick();
		Intent next = shadowOf(editor).getNextStartedActivity();
		ShadowLooper.idleMainLooper();
		assertNotNull(ShadowToast.getTextOfLatestToast(), next);
		assertEquals(ViewEventActivity.class.getName(), next.getComponent().getClassName());
		return StartApp.start(next);
	}

	static List<KiwiEvent> stored(String title, Date from, int days) {
		List<KiwiEvent> found = new ArrayList<KiwiEvent>();
		for (KiwiEvent e : KiwiManager.eventManager.eventsFromDate(LangUtils.cc_dateByMovingToBeginningOfDay(from),
				LangUtils.cc_dateByMovingToEndOfDay(LangUtils.dateByAddingTimeDay(from, days - 1)))) {
			if (e.getTitle() != null && e.getTitle().startsWith(title)) found.add(e);
		}
		Collections.sort(found);
		return found;
	}

	/** The editor as the view screen's edit button starts it. */
	static Activity edit(KiwiEvent e) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), EventCreationActivity.class);
		i.putExtra("event", e);
		i.putExtra("setFocus", 1);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return StartApp.start(i);
	}

	/** Taps the button of that text on the sheet or dialog shown last. */
	static void choose(String text) {
		List<View> found = new ArrayList<View>();
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text, found);
		found.get(0).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void find(View v, String text, List<View> found) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) found.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), text, found);
	}

	static Date days(Date d, int n) {
		return LangUtils.dateByAddingTimeDay(d, n);
	}

	static String hm(Date d) {
		return new java.text.SimpleDateFormat("HH:mm").format(d);
	}

	/** A weekly event made in the editor from the day's time: its occurrences in four weeks from that day. */
	static List<KiwiEvent> weekly(String name, Date day) {
		Activity editor = editor(day);
		title(editor, R.id.edt_event_title, name);
		editor.findViewById(R.id.event_repeat_relativelayout).performClick();
		pick(2);
		save(editor);
		return stored(name, day, 28);
	}

	/** Noon today: the editor keeps a start made from it on that day at any time the test runs. */
	static Date noon() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	static String titleOf(Activity screen) {
		return ((TextView) screen.findViewById(R.id.tv_single_title)).getText().toString();
	}

	static KiwiEvent result(Activity editor) {
		return (KiwiEvent) shadowOf(editor).getResultIntent().getSerializableExtra("event");
	}
}
