/*
 * A compound view for choosing one date and time, with solar month, day, hour and minute wheels
 * and lunar month and day wheels kept in step with each other. A single Calendar field holds the
 * chosen moment. Each wheel's value-change listener shifts or rebuilds that calendar, then resyncs
 * the other wheels through updateTime (solar) and/or updateLunarTime (lunar), and finally calls
 * onTimeChanged to report the calendar's fields to the registered callback. Setup must run in
 * order: inflate the layout, then init finds the pickers, then setDate configures them and
 * installs the listeners.
 */
package com.draviria.view.timepicker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import cn.teltelix.calendar.R;

import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.Lunar;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

public class MyDateTimePicker extends LinearLayout {
	/**
	 * The chosen moment and the source every report reads from. Lunar listeners replace it with
	 * the result of Lunar.toSolar, and updateTime and updateLunarTime store whatever calendar they
	 * are given, so don't keep an old reference to it.
	 */
	private Calendar calendar;
	private Context mContext;

	private Lunar mLunar;

	private NumberPicker mSolarMonthSpinner;
	private NumberPicker mSolarDaySpinner;
	private NumberPicker mSolarHourSpinner;
	private NumberPicker mSolarMinSpinner;
	private NumberPicker mLunarMonthSpinner;
	private NumberPicker mLunarDaySpinner;
	private OnTimeChangedListener mOnTimeChangedListener;
	private NumberPicker mViewnNumberPicker;
	private NumberPicker mViewLunarNumberPicker;

	private Button startButton;
	private Button endButton;

	private TextView textViewColon;

	/**
	 * Copies of the calendar's fields, refreshed by setDate and updateTime; updateLunarTime
	 * refreshes only mHour and mMinute.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;

	private String mLunarMonth;
	private String mLunarDay;
	/**
	 * lunarMonth is a 0-based index that matches the lunar month wheel, and lunarDay is 1-based,
	 * so calls into Lunar pass lunarMonth + 1.
	 */
	private int lunarYear;
	private int lunarMonth;
	private int lunarDay;
	/**
	 * Length of the current lunar month, taken from Lunar.monthDays. It chooses between the
	 * 29-entry and 30-entry day label arrays; any other value leaves the day labels unchanged.
	 */
	private int daysOfLunarMonth;
	/**
	 * Solar month length from getActualMaximum, so February of a leap year gives 29. It sets the
	 * upper bound of the day wheel.
	 */
	private int daysOFMonth;

	/**
	 * Minute wheel step. The wheel index is mMinute / minInterval in integer division, so 37
	 * minutes selects index 7.
	 */
	private int minInterval = 5;

	/**
	 * Prefix that PickerFormatter puts before numbers below 10, so 7 shows as "07".
	 */
	String single = "0";
	String multiple = "";

	/**
	 * The month is passed 0-based, as Calendar.MONTH returns it.
	 */
	public interface OnTimeChangedListener {

		void onTimeChanged(MyDateTimePicker view, int year, int month, int day,
				int hour, int minute);
	}

	private NumberPicker.OnValueChangeListener mOnMonthChangedListener = new NumberPicker.OnValueChangeListener() {
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			// Shifts the calendar by the wheel delta. A wrap from 12 to 1 is a delta of -11, which
			// lands in January of the same year; the year correction below then fixes that.
			calendar.add(Calendar.MONTH, newVal - oldVal);

			// Worked example: December 2020 wrapped to 1 gives January 2020 after the add, and the
			// +1 year then gives January 2021. The reverse wrap from 1 to 12 subtracts a year in
			// the same way.
			if (newVal == 1 && oldVal == 12) {
				calendar.add(Calendar.YEAR, 1);
			} else if (oldVal == 1 && newVal == 12) {
				calendar.add(Calendar.YEAR, -1);
			}

			// Holds the solar year within 1901..2048, the same bounds the lunar listeners use.
			if (calendar.get(Calendar.YEAR) > 2048) {
				calendar.set(Calendar.YEAR, 2048);
			} else if (calendar.get(Calendar.YEAR) < 1901) {
				calendar.set(Calendar.YEAR, 1901);
			}
			// Resyncs every solar wheel, including the day maximum for the new month, before
			// mMonth is read back from the month wheel.
			updateTime(calendar);
			mMonth = mSolarMonthSpinner.getValue() - 1;

			onTimeChanged();
		}
	};

	private NumberPicker.OnValueChangeListener mOnDayChangedListener = new NumberPicker.OnValueChangeListener() {
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			// Moves by the wheel delta in days. A jump of more than one step is treated as a wrap.
			// For example, January 31 wrapped to 1 first goes back 30 days to January 1, and the
			// month +1 then gives February 1. Going from 1 to 31 gives December 31 of the year
			// before.
			calendar.add(Calendar.DAY_OF_YEAR, newVal - oldVal);

			if ((newVal == 1) && (Math.abs(oldVal - newVal) > 1)) {
				calendar.add(Calendar.MONTH, 1);
				// Only a wrap changes the month, so only then are the solar wheels resynced.
				updateTime(calendar);
			} else if ((oldVal == 1) && (Math.abs(oldVal - newVal) > 1)) {
				calendar.add(Calendar.MONTH, -1);
				updateTime(calendar);
			}

			mDay = mSolarDaySpinner.getValue();
			onTimeChanged();
		}
	};

	private NumberPicker.OnValueChangeListener mOnHourChangedListener = new NumberPicker.OnValueChangeListener() {
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			// Same wrap rule as the day listener, one level down. 23 to 0 subtracts 23 hours and
			// then adds one day, giving midnight of the next day. Because the date changed, both
			// the solar and the lunar wheels are refreshed.
			calendar.add(Calendar.HOUR_OF_DAY, newVal - oldVal);

			if ((newVal == 0) && (Math.abs(oldVal - newVal) > 1)) {
				calendar.add(Calendar.DAY_OF_MONTH, 1);
				updateTime(calendar);
				updateLunarTime(calendar);
			} else if ((oldVal == 0) && (Math.abs(oldVal - newVal) > 1)) {
				calendar.add(Calendar.DAY_OF_MONTH, -1);
				updateTime(calendar);
				updateLunarTime(calendar);
			}

			mHour = mSolarHourSpinner.getValue();
			onTimeChanged();
		}
	};
	private NumberPicker.OnValueChangeListener mOnMinuteChangedListener = new NumberPicker.OnValueChangeListener() {
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

			// The wheel index is looked up in the minute label array and parsed as a minute
			// number. An index outside that array is ignored, and no change is reported.
			if ((oldVal < PickerConstant.mMinDisplayValues.length)&&(newVal < PickerConstant.mMinDisplayValues.length)) {
				int oldMIn = LangUtils
						.parseInt(PickerConstant.mMinDisplayValues[oldVal]);
				int newMin = LangUtils
						.parseInt(PickerConstant.mMinDisplayValues[newVal]);
				LogUtils.d("ddddddddddddddddd min oldVal:%d newVal:%d oldMIn:%d newMin:%d", 
						oldVal, newVal, oldMIn, newMin);
				// The minute is set directly rather than added, because the wheel value is an
				// index and not a minute count.
				calendar.set(Calendar.MINUTE, newMin);

				// A wrap shows as a minute gap of more than 5. If the labels parse to 55 and 0,
				// moving from 55 to 0 adds an hour, and the reverse subtracts one.
				if ((newMin == 0) && (Math.abs(oldMIn - newMin) > 5)) {
					calendar.add(Calendar.HOUR_OF_DAY, 1);
					updateTime(calendar);
					updateLunarTime(calendar);
				} else if ((oldMIn == 0) && (Math.abs(oldMIn - newMin) > 5)) {
					calendar.add(Calendar.HOUR_OF_DAY, -1);
					updateTime(calendar);
					updateLunarTime(calendar);
				}
				onTimeChanged();
			}

			
		}

	};
	private NumberPicker.OnValueChangeListener mLunarOnMonthChangedListener = new NumberPicker.OnValueChangeListener() {
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			int lastLunarMonth = lunarMonth;
			// Finds the 0-based month by matching the shown label against the twelve lunar month
			// strings. If no label matches, lunarMonth keeps its old value.
			String[] mMonthString = mLunarMonthSpinner.getDisplayedValues();
			int defaultMothIndex = mLunarMonthSpinner.getValue();
			if (mMonthString[defaultMothIndex].equals(mContext
					.getString(R.string.lunar_month1))) {
				lunarMonth = 0;
			} else if (mMonthString[defaultMothIndex].equals(mContext
					.getString(R.string.lunar_month2))) {
				lunarMonth = 1;
			} else if (mMonthString[defaultMothIndex].equals(mContext
					.getString(R.string.lunar_month3))) {
				lunarMonth = 2;
			} else if (mMonthString[defaultMothIndex].equals(mContext
					.getString(R.string.lunar_month4))) {
				lunarMonth = 3;
			} else if (mMonthString[defaultMothIndex].equals(mContext
					.getString(R.string.lunar_month5))) {
				lunarMonth = 4;
			} else if (mMonthString[defaultMothIndex].equals(mContext
					.getString(R.string.lunar_month6))) {
				lunarMonth = 5;
			} else if (mMonthString[defaultMothIndex].equals(mContext
					.getString(R.string.lunar_month7))) {
				lunarMonth = 6;
			} else if (mMonthString[defaultMothIndex].equals(mContext
					.getString(R.string.lunar_month8))) {
				lunarMonth = 7;
			} else if (mMonthString[defaultMothIndex].equals(mContext
					.getString(R.string.lunar_month9))) {
				lunarMonth = 8;
			} else if (mMonthString[defaultMothIndex].equals(mContext
					.getString(R.string.lunar_month10))) {
				lunarMonth = 9;
			} else if (mMonthString[defaultMothIndex].equals(mContext
					.getString(R.string.lunar_month11))) {
				lunarMonth = 10;
			} else if (mMonthString[defaultMothIndex].equals(mContext
					.getString(R.string.lunar_month12))) {
				lunarMonth = 11;
			}

			// daysOfLunarMonth still holds the length of the month being left. When day 30 is
			// selected and the new month is shorter, the day drops to 29 so toSolar gets a day
			// that exists.
			if (Lunar.monthDays(lunarYear, lunarMonth + 1) < daysOfLunarMonth
					&& lunarDay == 30) {
				lunarDay--;
			}

			// A jump of more than one index is read as a year wrap. Going from 11 to 0 moves to
			// the next lunar year, and going from 0 to 11 moves to the previous one.
			if (Math.abs(lastLunarMonth - lunarMonth) > 1) {
				if (lastLunarMonth > lunarMonth) {
					lunarYear++;
				} else {
					lunarYear--;
				}
			}

			if (lunarYear > 2048) {
				lunarYear = 2048;
			} else if (lunarYear < 1901) {
				lunarYear = 1901;
			}

			// The time of day is saved here because the calendar is about to be replaced by
			// toSolar's result, and it is written back below.
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int min = calendar.get(Calendar.MINUTE);

			calendar = Lunar.toSolar(lunarYear, lunarMonth + 1, lunarDay);

			// If the date is rejected, the call is retried one day earlier. If that also gives
			// null, the calendar stays null and onTimeChanged reports nothing.
			if (calendar == null) {
				calendar = Lunar.toSolar(lunarYear, lunarMonth + 1,
						lunarDay - 1);
			}

			if (calendar != null) {
				// Rebuilds both lunar wheels from the new date, since a month change can change
				// the day count and day labels.
				updateLunarTime(calendar);
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, min);
			}

			onTimeChanged();
		}
	};

	private NumberPicker.OnValueChangeListener mLunarOnDayChangedListener = new NumberPicker.OnValueChangeListener() {
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			int lastLunarDay = lunarDay;
			String[] mDayString = mLunarDaySpinner.getDisplayedValues();
			int defaultIndex = mLunarDaySpinner.getValue();
			// Maps the shown day label to a 1-based day, 1..30, by comparing it with the thirty
			// lunar day strings.
			if (mDayString[defaultIndex].equals(mContext
					.getString(R.string.lunar_day1))) {
				lunarDay = 1;
			} else if (mDayString[defaultIndex].equals(mContext
					.getString(R.string.lunar_day2))) {
				lunarDay = 2;
			} else if (mDayString[defaultIndex].equals(mContext
					.getString(R.string.lunar_day3))) {
				lunarDay = 3;
			} else if (mDayString[defaultIndex].equals(mContext
					.getString(R.string.lunar_day4))) {
				lunarDay = 4;
			} else if (mDayString[defaultIndex].equals(mContext
					.getString(R.string.lunar_day5))) {
				lunarDay = 5;
			} else if (mDayString[defaultIndex].equals(mContext
					.getString(R.string.lunar_day6))) {
				lunarDay = 6;
			} else if (mDayString[defaultIndex].equals(mContext
					.getString(R.string.lunar_day7))) {
				lunarDay = 7;
			} else if (mDayString[defaultIndex].equals(mContext
					.getString(R.string.lunar_day8))) {
				lunarDay = 8;
			} else if (mDayString[defaultIndex].equals(mContext
					.getString(R.string.lunar_day9))) {
				lunarDay = 9;
			} else if (mDayString[defaultIndex].equals(mContext
					.getString(R.string.lunar_day10))) {
				lunarDay = 10;
			} else if (mDayString[defaultIndex].equals(mContext
					.getString(R.string.lunar_day11))) {
				lunarDay = 11;
			} else if (mDayString[defaultIndex].equals(mContext
					.getString(R.string.lunar_day12))) {
				lunarDay = 12;
			} else if (mDayString[defaultIndex].equals(mContext
					.getString(R.string.lunar_day13))) {
				lunarDay = 13;
			} else if (mDayString[defaultIndex].equals(mContext
					.getString(R.string.lunar_day14))) {
				lunarDay = 14;
			} else if (mDayString[defaultIndex].equals(mContext
					.getString(R.string.lunar_day15))) {
				lunarDay = 15;
			} else if (mDayString[defaultIndex].equals(mContext
					.getString(R.string.lunar_day16))) {
				lunarDay = 16;
			} else if (mDayString[defaultIndex].equals(mContext
					.getString(R.string.lunar_day17))) {
				lunarDay = 17;
			} else if (mDayString[defaultIndex].equals(mContext
					.getString(R.string.lunar_day18))) {
				lunarDay = 18;
			} else if (mDayString[defaultIndex].equals(mContext
					.getString(R.string.lunar_day19))) {
				lunarDay = 19;
			} else if (mDayString[defaultIndex].equals(mContext
					.getString(R.string.lunar_day20))) {
				lunarDay = 20;
			} else if (mDayString[defaultIndex].equals(mContext
					.getString(R.string.lunar_day21))) {
				lunarDay = 21;
			} else if (mDayString[defaultIndex].equals(mContext
					.getString(R.string.lunar_day22))) {
				lunarDay = 22;
			} else if (mDayString[defaultIndex].equals(mContext
					.getString(R.string.lunar_day23))) {
				lunarDay = 23;
			} else if (mDayString[defaultIndex].equals(mContext
					.getString(R.string.lunar_day24))) {
				lunarDay = 24;
			} else if (mDayString[defaultIndex].equals(mContext
					.getString(R.string.lunar_day25))) {
				lunarDay = 25;
			} else if (mDayString[defaultIndex].equals(mContext
					.getString(R.string.lunar_day26))) {
				lunarDay = 26;
			} else if (mDayString[defaultIndex].equals(mContext
					.getString(R.string.lunar_day27))) {
				lunarDay = 27;
			} else if (mDayString[defaultIndex].equals(mContext
					.getString(R.string.lunar_day28))) {
				lunarDay = 28;
			} else if (mDayString[defaultIndex].equals(mContext
					.getString(R.string.lunar_day29))) {
				lunarDay = 29;
			} else if (mDayString[defaultIndex].equals(mContext
					.getString(R.string.lunar_day30))) {
				lunarDay = 30;
			}

			// A gap of more than one day is read as a month wrap. Going from 30 to 1 moves into
			// the next month, rolling month 11 over to 0 and adding a year. Going from 1 to 30
			// moves into the previous month and lands on its last day.
			if (Math.abs(lastLunarDay - lunarDay) > 1) {
				if (lastLunarDay > lunarDay) {
					lunarMonth++;

					if (lunarMonth > 11) {
						lunarMonth = 0;
						lunarYear++;
					}
				} else {
					lunarMonth--;

					if (lunarMonth < 0) {
						lunarMonth = 11;
						lunarYear--;
					}
					// The day is set to the real length of the previous month, so landing in a
					// 29-day month selects day 29 even though the wheel showed 30.
					lunarDay = Lunar.monthDays(lunarYear, lunarMonth + 1);
					LogUtils.d("ddddddddd lunarDay:%d", lunarDay);

				}
			}

			// The same 1901–2048 bounds as the lunar month listener.
			if (lunarYear > 2048) {
				lunarYear = 2048;
			} else if (lunarYear < 1901) {
				lunarYear = 1901;
			}

			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int min = calendar.get(Calendar.MINUTE);

			calendar = Lunar.toSolar(lunarYear, lunarMonth + 1, lunarDay);

			if (calendar == null) {
				calendar = Lunar.toSolar(lunarYear, lunarMonth + 1,
						lunarDay - 1);
			}

			LogUtils.d(
					"ddddddddd in date picker lunahour:%d lunarmin:%d", 
					hour, min);
			if (calendar != null) {
				// The lunar wheels are rebuilt only after a wrap, because only then do the month
				// and the day label set change.
				if (Math.abs(lastLunarDay - lunarDay) > 1) {
					updateLunarTime(calendar);
				}
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, min);
			}
			onTimeChanged();
		}
	};

	/**
	 * Order matters: init looks up the pickers the inflated layout provides, and setDate needs
	 * those pickers.
	 */
	public MyDateTimePicker(Context context, Date date) {
		super(context);

		mContext = context;
		inflate(context, R.layout.m_date_time_picker, this);
		init();
		setDate(date);
	}

	/**
	 * Resets the whole view to the given date. Each range is set before its value so the value
	 * fits. The solar listeners are installed here, and updateLunarTime installs the lunar ones.
	 */
	public void setDate(Date date) {

		calendar = Calendar.getInstance();
		calendar.setTime(date);
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDay = calendar.get(Calendar.DATE);
		mHour = calendar.get(Calendar.HOUR_OF_DAY);
		mMinute = calendar.get(Calendar.MINUTE);
		daysOFMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

		mSolarMonthSpinner.setMaxValue(12);
		mSolarMonthSpinner.setMinValue(1);
		mSolarMonthSpinner.setValue(mMonth + 1);
		mSolarMonthSpinner.setFormatter(new PickerFormatter(single, multiple));

		mSolarDaySpinner.setMaxValue(daysOFMonth);
		mSolarDaySpinner.setFormatter(new PickerFormatter(single, multiple));
		mSolarDaySpinner.setMinValue(1);
		mSolarDaySpinner.setValue(mDay);

		mSolarHourSpinner.setMaxValue(23);
		mSolarHourSpinner.setMinValue(0);
		mSolarHourSpinner.setValue(mHour);
		mSolarHourSpinner.setFormatter(new PickerFormatter(single, multiple));

		mSolarMinSpinner.setMaxValue(11);
		mSolarMinSpinner.setMinValue(0);
		mSolarMinSpinner.setDisplayedValues(PickerConstant.mMinDisplayValues);
		// Same index rule as updateTime; for example, 14 minutes selects index 2.
		int index = (int) Math.ceil(mMinute / (this.minInterval));
		mSolarMinSpinner.setValue(index);
		// The two extra pickers get a fixed label array and the divider color only; no listener is
		// attached to them.
		mViewnNumberPicker
				.setDisplayedValues(PickerConstant.nullsStrings);
		mViewLunarNumberPicker
				.setDisplayedValues(PickerConstant.nullsStrings);
		mSolarMonthSpinner.setOnValueChangedListener(mOnMonthChangedListener);
		mSolarDaySpinner.setOnValueChangedListener(mOnDayChangedListener);
		mSolarHourSpinner.setOnValueChangedListener(mOnHourChangedListener);
		mSolarMinSpinner.setOnValueChangedListener(mOnMinuteChangedListener);

		updateLunarTime(calendar);

	}

	/**
	 * Rewrites every solar wheel from the given calendar and adopts it as the current one.
	 * NumberPicker.setValue does not fire the value-change listener, so calling this from a
	 * listener does not start another callback.
	 */
	public void updateTime(Calendar calendar) {

		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDay = calendar.get(Calendar.DATE);
		mHour = calendar.get(Calendar.HOUR_OF_DAY);
		mMinute = calendar.get(Calendar.MINUTE);
		this.calendar = calendar;

		daysOFMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

		mSolarMonthSpinner.setMaxValue(12);
		mSolarMonthSpinner.setMinValue(1);
		mSolarMonthSpinner.setValue(mMonth + 1);
		mSolarMonthSpinner.setFormatter(new PickerFormatter(single, multiple));

		mSolarDaySpinner.setMaxValue(daysOFMonth);
		mSolarDaySpinner.setFormatter(new PickerFormatter(single, multiple));
		mSolarDaySpinner.setMinValue(1);
		mSolarDaySpinner.setValue(mDay);

		mSolarHourSpinner.setMaxValue(23);
		mSolarHourSpinner.setMinValue(0);
		mSolarHourSpinner.setValue(mHour);
		mSolarHourSpinner.setFormatter(new PickerFormatter(single, multiple));

		mSolarMinSpinner.setMaxValue(11);
		mSolarMinSpinner.setMinValue(0);
		mSolarMinSpinner.setDisplayedValues(PickerConstant.mMinDisplayValues);
		int index = (int) Math.ceil(mMinute / (this.minInterval));
		mSolarMinSpinner.setValue(index);

	}

	public void updateLunarTime(Calendar calendar) {

		// Derives the lunar date from the calendar. The month wheel index is found by matching
		// Lunar's month label against the month label array, falling back to 0 when nothing
		// matches.
		mLunar = new Lunar(calendar);
		lunarYear = mLunar.getYear();
		lunarMonth = mLunar.getMonth();
		lunarDay = mLunar.getDay();
		mHour = calendar.get(Calendar.HOUR_OF_DAY);
		mMinute = calendar.get(Calendar.MINUTE);

		this.calendar = calendar;

		mLunarMonth = mLunar.GetMonthNotLeap(calendar);

		int index = 0;

		for (int i = 0; i < PickerConstant.mLunarMonthDisplayValues.length; i++) {
			if (mLunarMonth
					.equals(PickerConstant.mLunarMonthDisplayValues[i])) {
				index = i;
				break;
			}
		}
		mLunarMonthSpinner.setMaxValue(11);
		mLunarMonthSpinner.setMinValue(0);
		mLunarMonthSpinner
				.setDisplayedValues(PickerConstant.mLunarMonthDisplayValues);
		mLunarMonthSpinner.setOnValueChangedListener(mLunarOnMonthChangedListener);
		mLunarMonthSpinner.setValue(index);
		// Overwrites Lunar's own month with the wheel index, which keeps lunarMonth 0-based as the
		// listeners expect.
		lunarMonth = index;

		// Uses Lunar's month value, not the wheel index, to get the month length.
		daysOfLunarMonth = Lunar.monthDays(mLunar.getYear(),
				mLunar.getMonth());

		try {
			// Wheel indexes run from 0 to length - 1, so a 30-day month gives 0..29.
			mLunarDaySpinner.setMaxValue(daysOfLunarMonth - 1);
		} catch (Exception e) {
		}

		mLunarDaySpinner.setMinValue(0);

		mLunarDay = mLunar.GetDay(calendar);

		int dayIndex = 0;

		// The day index is found by matching Lunar's day label in the array for that month length,
		// defaulting to 0 if no label matches.
		if (daysOfLunarMonth == 29) {
			for (int i = 0; i < PickerConstant.mLunarDayDisplayValues29Days.length; i++) {
				if (mLunarDay
						.equals(PickerConstant.mLunarDayDisplayValues29Days[i])) {
					dayIndex = i;
					break;
				}
			}
			mLunarDaySpinner
					.setDisplayedValues(PickerConstant.mLunarDayDisplayValues29Days);
			mLunarDaySpinner.setValue(dayIndex);
		} else if (daysOfLunarMonth == 30) {
			for (int i = 0; i < PickerConstant.mLunarDayDisplayValues30Days.length; i++) {
				if (mLunarDay
						.equals(PickerConstant.mLunarDayDisplayValues30Days[i])) {
					dayIndex = i;
					break;
				}
			}
			mLunarDaySpinner
					.setDisplayedValues(PickerConstant.mLunarDayDisplayValues30Days);
			mLunarDaySpinner.setValue(dayIndex);
		}

		mLunarDaySpinner.setOnValueChangedListener(mLunarOnDayChangedListener);
		// Converts the 0-based wheel index to a 1-based day; with no label match this gives day 1.
		lunarDay = dayIndex + 1;

	}

	private void init() {
		mSolarMonthSpinner = (NumberPicker) findViewById(R.id.numberPicker_solar_month);
		mSolarDaySpinner = (NumberPicker) findViewById(R.id.numberPicker_solar_day);
		mSolarHourSpinner = (NumberPicker) findViewById(R.id.numberPicker_solar_hour);
		mSolarMinSpinner = (NumberPicker) findViewById(R.id.numberPicker_solar_min);

		mLunarMonthSpinner = (NumberPicker) findViewById(R.id.numberPicker_lunar_month);
		mLunarDaySpinner = (NumberPicker) findViewById(R.id.numberPicker_lunar_day);
		mViewnNumberPicker = (NumberPicker) findViewById(R.id.numberPicker_solar_view);
		mViewLunarNumberPicker = (NumberPicker) findViewById(R.id.numberPicker_lunar_view);

		// FOCUS_BLOCK_DESCENDANTS stops each picker's inner text field from taking focus, so
		// values change only by scrolling.
		mSolarMonthSpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mSolarDaySpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mSolarHourSpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mSolarMinSpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mLunarMonthSpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mLunarDaySpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mViewnNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mViewLunarNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		startButton = (Button) findViewById(R.id.button_start_time_title);
		endButton = (Button) findViewById(R.id.button_end_time_title);

		// Recolor the selection divider of every picker via reflection
		Field[] pickerFields = NumberPicker.class.getDeclaredFields();
		for (Field field : pickerFields) {
			// The divider is found by field name. If no field has that name, the loop ends and no
			// picker is recolored.
			if (field.getName().equals("mSelectionDivider")) {
				field.setAccessible(true);

				try {

					// Each picker gets its own ColorDrawable instance.
					field.set(mSolarMonthSpinner,
							new ColorDrawable(mContext.getResources().getColor(R.color.gainsboro)));
					field.set(mSolarDaySpinner,
							new ColorDrawable(mContext.getResources().getColor(R.color.gainsboro)));
					field.set(mSolarHourSpinner,
							new ColorDrawable(mContext.getResources().getColor(R.color.gainsboro)));
					field.set(mSolarMinSpinner,
							new ColorDrawable(mContext.getResources().getColor(R.color.gainsboro)));
					field.set(mLunarDaySpinner,
							new ColorDrawable(mContext.getResources().getColor(R.color.gainsboro)));
					field.set(mLunarMonthSpinner,
							new ColorDrawable(mContext.getResources().getColor(R.color.gainsboro)));
					field.set(mViewnNumberPicker,
							new ColorDrawable(mContext.getResources().getColor(R.color.gainsboro)));
					field.set(mViewLunarNumberPicker,
							new ColorDrawable(mContext.getResources().getColor(R.color.gainsboro)));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				// Stops after the first matching field, since each field name appears only once in
				// a class.
				break;
			}

		}

	}

	/**
	 * Returns the first EditText child of the picker. It returns null for a null picker or one
	 * with no such child.
	 */
	private EditText findEditText(NumberPicker np) {
		if (np != null) {
			for (int i = 0; i < np.getChildCount(); i++) {
				View child = np.getChildAt(i);
				if (child instanceof EditText) {
					return (EditText) child;
				}
			}
		}
		return null;
	}

	/**
	 * Expects the picker to contain an EditText child, since the result of findEditText is used
	 * without a null check.
	 */
	private void setNumberPickerTextSize(NumberPicker numberPicker,
			float textSize) {

		EditText et = findEditText(numberPicker);

		et.setFocusable(false);

		et.setGravity(Gravity.CENTER);

		et.setTextSize(textSize);

	}

	public void setOnTimeChangedListener(OnTimeChangedListener callback) {
		mOnTimeChangedListener = callback;
	}

	/**
	 * Reads every value from the calendar rather than the m* copies. It does nothing without a
	 * registered callback or when the calendar is null after a failed lunar conversion.
	 */
	public void onTimeChanged() {
		if (mOnTimeChangedListener != null && calendar != null) {
			mOnTimeChangedListener.onTimeChanged(this,
					calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH),
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE));
		}
	}

	public class PickerFormatter implements NumberPicker.Formatter {
		private String mSingle;
		private String mMultiple;

		public PickerFormatter(final String single, final String multiple) {
			mSingle = single;
			mMultiple = multiple;
		}

		@Override
		public String format(int num) {
			// Pads with mSingle only below 10, so 5 gives "05" and 12 gives "12".
			return (num < 10) ? mSingle + String.valueOf(num) : String
					.valueOf(num);
		}
	}

}
