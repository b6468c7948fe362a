/*
 * Provides date arithmetic and grid geometry for a month-view calendar, plus builders that create
 * day-cell views for ranges of days relative to the current date. GetStartDate and GetEndDate give
 * a six-week grid starting on a Monday. getCurrentCalRows and the point helpers turn counts and
 * indices into rows and pixel offsets. The list builders return cells in chronological order and
 * read the current time from Calendar.getInstance, so their results depend on when they run.
 */
package com.draviria.utils;

import android.content.Context;
import android.graphics.Point;
import android.widget.LinearLayout;

import com.draviria.view.DateWidgetDayCell;

import java.util.ArrayList;
import java.util.Calendar;

public class CalendarUtil {

	private static String TAG = CalendarUtil.class.getSimpleName();

	/**
	 * Returns whole days from returnDate to now, positive when returnDate is earlier. Both
	 * calendars are cloned and moved to midnight, so the callers' calendars are untouched and
	 * times of day are ignored. Example: now on the 10th at 15:00 and returnDate on the 7th at
	 * 09:00 give 3.
	 */
	public static int GetNumFromDate(Calendar now, Calendar returnDate) {
		Calendar cNow = (Calendar) now.clone();
		Calendar cReturnDate = (Calendar) returnDate.clone();
		setTimeToMidnight(cNow);
		setTimeToMidnight(cReturnDate);
		long todayMs = cNow.getTimeInMillis();
		long returnMs = cReturnDate.getTimeInMillis();
		long intervalMs = todayMs - returnMs;
		int index = millisecondsToDays(intervalMs);
		return index;
	}

	/**
	 * Example: a 23-hour span across a clock change is 82,800,000 ms, about 0.958 days, which
	 * rounds to 1.
	 */
	public static int millisecondsToDays(long intervalMs) {
		// floating-point division so days shortened or lengthened by DST still round to whole days
		return (int) Math.round(intervalMs / (1000d * 86400));
	}

	/**
	 * Zeroes every time field below the day, milliseconds included, so two calendars on the same
	 * date give equal millisecond values.
	 */
	public static void setTimeToMidnight(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Gives today with hour, minute and second cleared and the week start taken from the argument;
	 * the millisecond field keeps its current value.
	 */
	public static Calendar GetTodayDate(int iFirstDayOfWeek) {
		Calendar cal_Today = Calendar.getInstance();
		cal_Today.set(Calendar.HOUR_OF_DAY, 0);
		cal_Today.set(Calendar.MINUTE, 0);
		cal_Today.set(Calendar.SECOND, 0);
		cal_Today.setFirstDayOfWeek(iFirstDayOfWeek);
		return cal_Today;
	}

	/**
	 * Moves to the 1st of the current month, then back to the Monday on or before it. DAY_OF_WEEK
	 * runs from Sunday = 1 to Saturday = 7, so dow - 2 is the number of days since Monday, and
	 * Sunday's -1 becomes 6. Example: a Wednesday 1st gives 4 - 2 = 2 and steps back two days.
	 */
	public static Calendar GetStartDate() {
		Calendar cal_Now = Calendar.getInstance();
		cal_Now.set(Calendar.DATE, 1);
		cal_Now.set(Calendar.HOUR_OF_DAY, 0);
		cal_Now.set(Calendar.MINUTE, 0);
		cal_Now.set(Calendar.SECOND, 0);
		cal_Now.setFirstDayOfWeek(Calendar.MONDAY);
		int iDay = cal_Now.get(Calendar.DAY_OF_WEEK) - 2;
		if (iDay < 0) {
			iDay = 6;
		}

		cal_Now.add(Calendar.DAY_OF_WEEK, -iDay);
		return cal_Now;
	}

	/**
	 * Returns the last day of a 6 x 7 grid, 41 days after startDate, computed on a clone so the
	 * start is not changed.
	 */
	public static Calendar GetEndDate(Calendar startDate) {

		Calendar cal_Now = Calendar.getInstance();
		Calendar endDate = (Calendar) startDate.clone();

		endDate.add(Calendar.DATE, 7 * 6 - 1);
		return endDate;
	}

	/**
	 * Returns the number of days in the calendar's month, e.g. 29 for February 2024; the clone
	 * leaves the argument unchanged.
	 */
	public static int getCurrentMonthDateNum(Calendar calSelected) {
		int curNum = ((Calendar) calSelected.clone())
				.getActualMaximum(Calendar.DATE);
		return curNum;
	}

	public static int getCurrentDisplayMonthDateNum(Calendar calStartDate) {
		int curNum = ((Calendar) calStartDate.clone())
				.getActualMaximum(Calendar.DATE);
		return curNum;
	}

	/**
	 * Returns the rows needed for the leading days plus the month's days, rounded up. Example: 3
	 * leading days and 31 days in 7 columns make 34 cells, which is 4 full rows plus 1, so 5 rows.
	 * mCols_calendar must be non-zero.
	 */
	public static int getCurrentCalRows(Calendar calStartDate, int mLastMonthDaysNum, int mCols_calendar) {
		int row = 0;
		int curNum = getCurrentMonthDateNum(calStartDate);
		int totalDate = mLastMonthDaysNum + curNum;
		if (totalDate % mCols_calendar == 0) {
			row = totalDate / mCols_calendar;
		} else {
			row = (totalDate / mCols_calendar) + 1;
		}
		return row;
	}

	public static LinearLayout createLayout(Context context, int iOrientation) {
		LinearLayout lay = new LinearLayout(context);
		lay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		lay.setOrientation(iOrientation);
		return lay;
	}

	/**
	 * Returns the top-left pixel of a cell in a row-major grid. Example: index 9 with 7 columns
	 * and 40 x 50 cells is row 1, column 2, so (80, 50).
	 */
	public static Point getOriginalPoint(int childIndex, int mCols_calendar, int Cell_Width, int Cell_height) {
		int row = childIndex / mCols_calendar;
		int col = childIndex % mCols_calendar;
		Point point = new Point((col * Cell_Width), (row * Cell_height));
		return point;
	}

	/**
	 * x spans index cells across, and y is the full height of all rows, which is the bottom edge
	 * of the grid.
	 */
	public static Point getLastPoint(int index, int Cell_Width, int Cell_height, int mRows_calendar) {
		int width = index * Cell_Width;
		int height = mRows_calendar * Cell_height;
		Point point = new Point(width, height);
		return point;
	}

	/**
	 * Builds cells for the totalMonth months before the current one, excluding the current month.
	 * Each older month is inserted at the front, so the result stays chronological: in March,
	 * totalMonth 2 gives January then February. Month indices are 0-based, and stepping back from
	 * January moves to December of the previous year.
	 */
	public static ArrayList<DateWidgetDayCell> getCalendarWithPre2Year(
			Context context, int cell_w, int cell_h, int totalMonth,
			boolean state) {
		Calendar calendar = java.util.Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		ArrayList<DateWidgetDayCell> arrayList = new ArrayList<DateWidgetDayCell>();
		ArrayList<DateWidgetDayCell> list = null;

		for (int t = 0; t < totalMonth; t++) {

			month--;
			if (month == -1) {
				month = 11;
				year--;
			}

			// The day is set to 1 before the month changes, so a current date such as the 31st
			// cannot spill a shorter month into the next one.
			calendar.set(Calendar.DATE, 1);
			calendar.set(Calendar.MONTH, month);
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			int count = getCurrentMonthDateNum(calendar);
			list = new ArrayList<DateWidgetDayCell>();
			for (int i = 1; i <= count; i++) {
				DateWidgetDayCell cell = new DateWidgetDayCell(context, cell_w,
						cell_h, state);
				cell.setData(year, month, i, false, month);
				cell.setState(true);
				list.add(cell);
			}

			arrayList.addAll(0, list);

		}

		return arrayList;
	}

	/**
	 * Builds cells for the given number of days before today, excluding today. It steps back one
	 * day at a time and prepends, so the oldest day comes first; on the 10th, days 3 gives the
	 * 7th, 8th and 9th. Calendar.add carries across month and year ends.
	 */
	public static ArrayList<DateWidgetDayCell> setPreCalendarDays(
			Context context, int days, int cell_w, int cell_h, boolean state) {
		ArrayList<DateWidgetDayCell> list = new ArrayList<DateWidgetDayCell>();
		java.util.Calendar today = java.util.Calendar.getInstance();
		for (int i = 0; i < days; i++) {
			today.add(Calendar.DAY_OF_MONTH, -1);
			int year = today.get(Calendar.YEAR);
			int month = today.get(Calendar.MONTH);
			int day = today.get(Calendar.DAY_OF_MONTH);
			DateWidgetDayCell cell = new DateWidgetDayCell(context, cell_w,
					cell_h, state);
			cell.setData(year, month, day, false, month);
			cell.setState(true);
			list.add(0, cell);
		}

		return list;
	}

	/**
	 * Works like setPreCalendarDays but forward: it returns the days after today, appended in
	 * ascending order.
	 */
	public static ArrayList<DateWidgetDayCell> setNextCalendarDays(
			Context context, int days, int cell_w, int cell_h, boolean state) {
		ArrayList<DateWidgetDayCell> list = new ArrayList<DateWidgetDayCell>();
		java.util.Calendar today = java.util.Calendar.getInstance();
		for (int i = 0; i < days; i++) {
			today.add(Calendar.DAY_OF_MONTH, 1);
			int year = today.get(Calendar.YEAR);
			int month = today.get(Calendar.MONTH);
			int day = today.get(Calendar.DAY_OF_MONTH);
			DateWidgetDayCell cell = new DateWidgetDayCell(context, cell_w,
					cell_h, state);
			cell.setData(year, month, day, false, month);
			cell.setState(true);
			list.add(cell);
		}

		return list;
	}

	/**
	 * Mirrors getCalendarWithPre2Year for the months after the current one, appended in order;
	 * December wraps to January of the next year.
	 */
	public static ArrayList<DateWidgetDayCell> getCalendarWithNext2Year(
			Context context, int cell_w, int cell_h, int totalMonth,
			boolean state) {
		Calendar calendar = java.util.Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		ArrayList<DateWidgetDayCell> arrayList = new ArrayList<DateWidgetDayCell>();
		ArrayList<DateWidgetDayCell> list = null;

		for (int t = 0; t < totalMonth; t++) {

			month++;
			if (month == 12) {
				month = 0;
				year++;
			}

			calendar.set(Calendar.DATE, 1);
			calendar.set(Calendar.MONTH, month);
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			int count = getCurrentMonthDateNum(calendar);
			list = new ArrayList<DateWidgetDayCell>();
			for (int i = 1; i <= count; i++) {
				DateWidgetDayCell cell = new DateWidgetDayCell(context, cell_w,
						cell_h, state);
				cell.setData(year, month, i, false, month);
				cell.setState(true);
				list.add(cell);
			}

			arrayList.addAll(list);
		}
		return arrayList;
	}


	/**
	 * Builds cells for every day of the current month, from the 1st to its last day.
	 */
	public static ArrayList<DateWidgetDayCell> getCurrentMonth(Context context,
			int cell_w, int cell_h, boolean state) {
		Calendar calendar = java.util.Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		ArrayList<DateWidgetDayCell> list = new ArrayList<DateWidgetDayCell>();
		int count = getCurrentMonthDateNum(calendar);

		for (int i = 1; i <= count; i++) {
			DateWidgetDayCell cell = new DateWidgetDayCell(context, cell_w,
					cell_h, state);
			cell.setData(year, month, i, false, month);
			cell.setState(true);
			list.add(cell);
		}
		return list;
	}

}
