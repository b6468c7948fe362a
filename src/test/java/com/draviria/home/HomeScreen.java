package com.draviria.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import cn.teltelix.calendar.R;

import com.draviria.StartApp;
import com.draviria.event.KiwiEvent;
import com.draviria.manager.KiwiEventManager.KiwiSpan;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.IOUtils;
import com.draviria.utils.KiwiDutyRestSelectDateHelper;
import com.draviria.utils.LangUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import calendarprovider.CalendarProviderStandIn;
import server.AppServer;

/** What a user of the home screen does and sees, for the tests: taps, drags, wheels and drawn cells. */
public class HomeScreen {
	public static Activity shown;
	/** The day home was started on: its day pages count from it. */
	private static Calendar launchedOn;

	/** The program's start after the guide, with the server replacement and the device calendar. */
	public static HomeActivity launch() throws Exception {
		AppServer.start();
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
		IOUtils.savePreferenceValue("guidance_guidance", "guidance_for_first_time");
		launchedOn = Calendar.getInstance();
		shown = StartApp.launch();
		settle(20);
		return (HomeActivity) shown;
	}

	/** Time passes: the main looper runs, background work goes on and the screen is drawn. */
	public static void settle(int rounds) throws Exception {
		for (int i = 0; i < rounds; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
			View root = shown.getWindow().getDecorView();
			root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		}
	}

	public static void until(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			settle(1);
		}
		settle(2);
	}

	public static ViewPager pager(int id) {
		return (ViewPager) shown.findViewById(id);
	}

	/** The page a pager shows. */
	public static View page(int id) {
		ViewPager pager = pager(id);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return pager.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * What each cell of the shown month grid (or week strip) draws, row by row: day, tip, "ring"
	 * (today), "fill" (selected), "dot" (events), "work" / "rest" (badges).
	 */
	public static String[] cells(int pagerId) {
		View grid = page(pagerId);
		final int size = grid.getWidth() / 7;
		final String[] cells = new String[grid.getHeight() / size * 7];
		java.util.Arrays.fill(cells, "");
		grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)) {
			void put(float x, float y, String s) {
				int i = (int) y / size * 7 + (int) x / size;
				cells[i] = (cells[i] + " " + s).trim();
			}

			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				put(x + 1, y - 1, text);
			}

			@Override
			public void drawCircle(float cx, float cy, float r, Paint paint) {
				put(cx, cy, paint.getStyle() == Paint.Style.STROKE ? "ring" : r < size / 4 ? "dot" : "fill");
			}

			@Override
			public void drawBitmap(Bitmap b, Rect src, RectF dst, Paint paint) {
				put(dst.centerX(), dst.centerY(), b == KiwiDutyRestSelectDateHelper.getBitmapWork() ? "work" : "rest");
			}
		});
		return cells;
	}

	/** The texts the shown day page holds. */
	public static String dayPage() {
		return texts(page(R.id.events_gallery));
	}

	private static String texts(View v) {
		String out = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			out += texts(((android.view.ViewGroup) v).getChildAt(i));
		}
		return v.getVisibility() == View.VISIBLE ? out : "";
	}

	public static String title() {
		return ((TextView) shown.findViewById(R.id.tv_home_title_month)).getText() + " "
				+ ((TextView) shown.findViewById(R.id.tv_home_title_lunar_month)).getText()
				+ ((TextView) shown.findViewById(R.id.tv_home_title_lunar_day)).getText();
	}

	private static void touch(int action, float x, float y, long down) {
		MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		shown.getWindow().getDecorView().dispatchTouchEvent(ev);
		ev.recycle();
	}

	/** A finger put down at (x, y) of the view, moved by (dx, dy) in a quick stroke, and lifted. */
	public static void swipe(View v, float x, float y, float dx, float dy) throws Exception {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, down);
		for (int i = 1; i <= 10; i++) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			touch(MotionEvent.ACTION_MOVE, at[0] + x + dx * i / 10, at[1] + y + dy * i / 10, down);
		}
		touch(MotionEvent.ACTION_UP, at[0] + x + dx, at[1] + y + dy, down);
		settle(20);
	}

	/** A tap on the cell of the shown grid at row, column. */
	public static void tapCell(int pagerId, int row, int col) throws Exception {
		View grid = page(pagerId);
		int size = grid.getWidth() / 7;
		swipe(grid, col * size + size / 2, row * size + size / 2, 0, 0);
	}

	/** The go-to-date dialog opened from the title. */
	public static AlertDialog dateDialog() throws Exception {
		shown.findViewById(R.id.layout_title_text).performClick();
		settle(2);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps a wheel's + (steps > 0) or - button, as often as steps says. */
	public static void turn(AlertDialog dialog, int wheelId, int steps) {
		NumberPicker wheel = (NumberPicker) dialog.findViewById(wheelId);
		String button = steps > 0 ? "increment" : "decrement";
		View b = wheel.findViewById(Resources.getSystem().getIdentifier(button, "id", "android"));
		for (int i = 0; i < Math.abs(steps); i++) {
			b.performClick();
		}
	}

	/** Goes to a day with the title's date dialog: year, month and day wheels, then Done. */
	public static void goTo(int year, int month, int day) throws Exception {
		AlertDialog dialog = dateDialog();
		turn(dialog, R.id.numberPicker_solar_year, year - value(dialog, R.id.numberPicker_solar_year));
		turn(dialog, R.id.numberPicker_solar_month, month - value(dialog, R.id.numberPicker_solar_month));
		turn(dialog, R.id.numberPicker_solar_day, day - value(dialog, R.id.numberPicker_solar_day));
		dialog.findViewById(R.id.button_done).performClick();
		settle(20);
	}

	private static int value(AlertDialog dialog, int wheelId) {
		return ((NumberPicker) dialog.findViewById(wheelId)).getValue();
	}

	/** Index of a day in the grid of its month (weeks start on Monday). */
	public static int cellOf(Calendar day) {
		Calendar first = (Calendar) day.clone();
		first.set(Calendar.DATE, 1);
		return (first.get(Calendar.DAY_OF_WEEK) + 5) % 7 + day.get(Calendar.DATE) - 1;
	}

	/** The day page that shows a day: the launch day's is 42000. */
	public static int pageOf(Calendar day) {
		Calendar today = launchedOn;
		long a = Date.UTC(today.get(Calendar.YEAR) - 1900, today.get(Calendar.MONTH), today.get(Calendar.DATE), 0, 0, 0);
		long b = Date.UTC(day.get(Calendar.YEAR) - 1900, day.get(Calendar.MONTH), day.get(Calendar.DATE), 0, 0, 0);
		return 42000 + (int) ((b - a) / (24 * 3600 * 1000L));
	}

	/** Saves an event as the event editor does. */
	public static KiwiEvent saveEvent(String title, Date start, KiwiEvent.EventType type) {
		KiwiEvent event = KiwiManager.eventManager.createEventInCalendar(start);
		event.setTitle(title);
		event.setEventType(type);
		if (type == KiwiEvent.EventType.EventTypeBirthday) {
			event.setrRule("FREQ=YEARLY;");
			event.setAllDay(true);
			event.setDtStart(LangUtils.cc_dateByMovingToBeginningOfDay(start));
			event.setDtEnd(LangUtils.cc_dateByMovingToEndOfDay(start));
		}
		KiwiManager.eventManager.saveEvent(event, KiwiSpan.PPYSpanAllEvents);
		return event;
	}
}
