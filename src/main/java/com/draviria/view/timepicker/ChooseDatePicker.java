/*
 * Shows a date picker built from NumberPicker wheels that lets the user choose a date in either
 * the solar (Gregorian) calendar or the lunar calendar, switching between them with a two-value
 * wheel. One shared Calendar holds the chosen solar date. The solar wheel listeners shift it by
 * each wheel's delta and re-sync the wheels through updateTime. The lunar wheel listeners rebuild
 * lunarYear, lunarMonth and lunarDay from the selected label, convert back with Lunar.toSolar, and
 * re-sync through updateLunarTime. setDate must run before any wheel can fire, as the constructor
 * ensures, and every listener ends in onTimeChanged, which always reports the solar year,
 * zero-based month and day.
 */
package com.draviria.view.timepicker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.TextView;

import cn.teltelix.calendar.R;

import com.draviria.utils.LogUtils;
import com.draviria.utils.Lunar;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

public class ChooseDatePicker extends LinearLayout{

	private Context mContext;
	private NumberPicker solarOrLunarSpinner;
	private NumberPicker mLunarYearSpinner;
	private NumberPicker mSolarYearSpinner;
	private NumberPicker mSolarMonthSpinner;
	private NumberPicker mSolarDaySpinner;
	private NumberPicker mLunarMonthSpinner;
	private NumberPicker mLunarDaySpinner;
	
	private TextView textViewMonthUnit;
	private TextView textViewDayUnit;
	private TextView textViewYearUnit;
	private TextView textViewColon;
	
	/**
	 * Lunar view of the current calendar, rebuilt by each updateLunarTime call; the lunar month
	 * listener reads month lengths from it.
	 */
	private Lunar mLunar;
	
	/**
	 * Solar date shared by every listener: the solar listeners change it in place, and the lunar
	 * listeners replace it with the result of Lunar.toSolar, which may be null.
	 */
	private Calendar calendar;
	
	/**
	 * Copies of calendar's fields, refreshed by setDate and updateTime; mMonth is zero-based like
	 * Calendar.MONTH.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	
	/**
	 * lunarMonth is a zero-based index (0 to 11) and is passed as lunarMonth + 1 to Lunar calls;
	 * lunarDay is one-based.
	 */
	private int lunarYear;
	private int lunarMonth;
	private int lunarDay;
	
	
	/**
	 * Upper bound of the solar day wheel, taken from calendar's actual month length.
	 */
	private int daysOFMonth;
	/**
	 * Length of the current lunar month; 29 or 30 picks which day-label array the lunar day wheel
	 * shows.
	 */
	private int daysOfLunarMonth;
	
	private String mLunarMonth;
	private String mLunarDay;
	
	/**
	 * Prefix handed to PickerFormatter, so single-digit months and days show as 07 rather than 7.
	 */
	String single = "0";
	String multiple = "";
	
	/**
	 * Chooses which set of wheels is visible: false shows the solar wheels, true shows the lunar
	 * wheels.
	 */
	private boolean isLunar = false;
	
	private OnValueChangeListener mOnSolarOrLunarChangedListener = new OnValueChangeListener() {

		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			// Flipping the flag instead of reading newVal is enough because the wheel holds only 0
			// and 1, so any change switches mode.
			isLunar = !isLunar;
			
			// setDate rebuilds every wheel for the new mode from the same instant and swaps which
			// wheels are visible.
			if( calendar != null )
				setDate(isLunar, calendar.getTime());
			
			onTimeChanged();
		}
		
	};
	
	private OnValueChangeListener mOnYearChangedListener = new OnValueChangeListener() {

		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			// Moves by the wheel delta; Calendar.add clamps an overflowing day, e.g. 29 Feb 2024
			// plus one year gives 28 Feb 2025.
			calendar.add(Calendar.YEAR, newVal - oldVal);
			
			// Refreshes the day wheel so it matches the clamped day and the new month length.
			updateTime(calendar);
			
			onTimeChanged();
		}
		
	};
	
	private OnValueChangeListener mOnMonthChangedListener = new OnValueChangeListener() {

		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			// Adds the raw delta first. A wrap from 12 to 1 gives a delta of -11, so Dec 2023
			// becomes Jan 2023, and the step below then corrects it to Jan 2024.
			calendar.add(Calendar.MONTH, newVal - oldVal);
			
			// Wrapping the month wheel also moves the year
			if( ( newVal == 1 ) && ( oldVal == 12 ) ){
				calendar.add(Calendar.YEAR, 1);
			}
			else if( ( oldVal == 1 ) && ( newVal == 12 ) ){
				calendar.add(Calendar.YEAR, -1);
			}
			
			updateTime(calendar);
			
			// Stores the zero-based month read back from the one-based wheel.
			mMonth = mSolarMonthSpinner.getValue() - 1;
			
			onTimeChanged();
		}
		
	};

	private OnValueChangeListener mOnDayChangedListener = new OnValueChangeListener() {

		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			// Adds the raw day delta. A wrap from 31 to 1 gives -30, so 31 Mar becomes 1 Mar, and
			// the wrap check then adds a month to reach 1 Apr. A wrap from 1 to 31 gives 31 Mar,
			// then minus one month clamps to the end of February.
			calendar.add(Calendar.DAY_OF_YEAR, newVal - oldVal);
			
			// Wrapping the day wheel also moves the month
			if( ( newVal == 1 ) && ( Math.abs(oldVal - newVal) > 1 ) ){
				calendar.add(Calendar.MONTH, 1);
				updateTime(calendar);
			}
			else if( ( oldVal == 1 ) && ( Math.abs(oldVal - newVal) > 1 ) ){
				calendar.add(Calendar.MONTH, -1);
				updateTime(calendar);
			}
			
			mDay = mSolarDaySpinner.getValue();
			
			onTimeChanged();
		}
		
	};
	
	private OnValueChangeListener mLunarOnYearChangedListener = new OnValueChangeListener() {

		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			// Keeps the current lunar month and day and changes only the year before converting
			// back to a solar date.
			lunarYear = mLunarYearSpinner.getValue();
			
			// When toSolar returns null for this day, the day before is tried. If that also fails,
			// calendar stays null: the wheels are not refreshed, and onTimeChanged skips the
			// callback.
			calendar = Lunar.toSolar( lunarYear ,lunarMonth + 1, lunarDay );
			if( calendar == null )
			calendar = Lunar.toSolar( lunarYear,lunarMonth + 1, lunarDay - 1 );
			
			if( calendar != null )
			updateLunarTime(calendar);
			
			onTimeChanged();
		}
		
	};
	
	private OnValueChangeListener mLunarOnMonthChangedListener = new OnValueChangeListener() {

		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			// Kept so a wrap of the month wheel can be detected after the new month is resolved.
			int lastLunarMonth = lunarMonth;
			
			// Maps the selected label back to a zero-based month by comparing it with the month
			// string resources; if no label matches, lunarMonth keeps its previous value.
			String[] mMonthString = mLunarMonthSpinner.getDisplayedValues();
			int defaultMothIndex = mLunarMonthSpinner.getValue();
			
			if( mMonthString[defaultMothIndex].equals(mContext.getString(R.string.lunar_month1))){
				lunarMonth = 0;
			}
			else if( mMonthString[defaultMothIndex].equals(mContext.getString(R.string.lunar_month2))){
				lunarMonth = 1;
			}
			else if( mMonthString[defaultMothIndex].equals(mContext.getString(R.string.lunar_month3))){
				lunarMonth = 2;
			}
			else if( mMonthString[defaultMothIndex].equals(mContext.getString(R.string.lunar_month4))){
				lunarMonth = 3;
			}
			else if( mMonthString[defaultMothIndex].equals(mContext.getString(R.string.lunar_month5))){
				lunarMonth = 4;
			}
			else if( mMonthString[defaultMothIndex].equals(mContext.getString(R.string.lunar_month6))){
				lunarMonth = 5;
			}
			else if( mMonthString[defaultMothIndex].equals(mContext.getString(R.string.lunar_month7))){
				lunarMonth = 6;
			}
			else if( mMonthString[defaultMothIndex].equals(mContext.getString(R.string.lunar_month8))){
				lunarMonth = 7;
			}
			else if( mMonthString[defaultMothIndex].equals(mContext.getString(R.string.lunar_month9))){
				lunarMonth = 8;
			}
			else if( mMonthString[defaultMothIndex].equals(mContext.getString(R.string.lunar_month10))){
				lunarMonth = 9;
			}
			else if( mMonthString[defaultMothIndex].equals(mContext.getString(R.string.lunar_month11))){
				lunarMonth = 10;
			}
			else if( mMonthString[defaultMothIndex].equals(mContext.getString(R.string.lunar_month12))){
				lunarMonth = 11;
			}
			
			// Pulls day 30 back to 29 when the target month is shorter than the month being left,
			// so the conversion below gets a day that fits the new month.
			if( ( mLunar.monthDays(lunarYear, lunarMonth + 1 ) < daysOfLunarMonth ) && ( lunarDay == 30) ){
				lunarDay--;
			}
			
			// A jump of more than one month means the wheel wrapped. For example, going from index
			// 11 to 0 has lastLunarMonth greater than lunarMonth, so the year moves forward.
			if( ( Math.abs( lastLunarMonth- lunarMonth) > 1) ){
				if( lastLunarMonth > lunarMonth ){
					lunarYear++;
				}
				else{
					lunarYear--;
				}
			}
			
			// Same conversion and fallback to the previous day as in the year listener.
			calendar = Lunar.toSolar( lunarYear, lunarMonth+1, lunarDay );
			if( calendar == null )
			calendar = Lunar.toSolar( lunarYear, lunarMonth+1, lunarDay - 1 );
			
			if( calendar != null )
			updateLunarTime(calendar);
			
			onTimeChanged();
		}
		
	};
	
	private OnValueChangeListener mLunarOnDayChangedListener = new OnValueChangeListener() {

		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			// Kept to detect a wrap of the day wheel after the label is resolved.
			int lastLunarDay = lunarDay;
			
			// Maps the selected label to a one-based day through the day string resources; an
			// unmatched label leaves lunarDay unchanged.
			String[] mDayString = mLunarDaySpinner.getDisplayedValues();
			int defaultIndex = mLunarDaySpinner.getValue();
			
			if( mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day1))){
				lunarDay = 1;
			}
			else if( mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day2))){
				lunarDay = 2;
			}
			else if( mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day3))){
				lunarDay = 3;
			}
			else if( mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day4))){
				lunarDay = 4;
			}
			else if( mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day5))){
				lunarDay = 5;
			}
			else if( mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day6))){
				lunarDay = 6;
			}
			else if( mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day7))){
				lunarDay = 7;
			}
			else if( mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day8))){
				lunarDay = 8;
			}
			else if( mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day9))){
				lunarDay = 9;
			}
			else if( mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day10))){
				lunarDay = 10;
			}
			else if( mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day11))){
				lunarDay = 11;
			}
			else if( mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day12))){
				lunarDay = 12;
			}
			else if( mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day13))){
				lunarDay = 13;
			}
			else if( mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day14))){
				lunarDay = 14;
			}
			else if( mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day15))){
				lunarDay = 15;
			}
			else if( mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day16))){
				lunarDay = 16;
			}
			else if( mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day17))){
				lunarDay = 17;
			}
			else if( mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day18))){
				lunarDay = 18;
			}
			else if( mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day19))){
				lunarDay = 19;
			}
			else if( mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day20))){
				lunarDay = 20;
			}
			else if( mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day21))){
				lunarDay = 21;
			}
			else if( mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day22))){
				lunarDay = 22;
			}
			else if( mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day23))){
				lunarDay = 23;
			}
			else if( mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day24))){
				lunarDay = 24;
			}
			else if( mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day25))){
				lunarDay = 25;
			}
			else if( mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day26))){
				lunarDay = 26;
			}
			else if( mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day27))){
				lunarDay = 27;
			}
			else if( mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day28))){
				lunarDay = 28;
			}
			else if( mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day29))){
				lunarDay = 29;
			}
			else if( mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day30))){
				lunarDay = 30;
			}
			
			// A jump of more than one day means the wheel wrapped into another month
			if( Math.abs( lastLunarDay - lunarDay) > 1 ){
				if( lastLunarDay > lunarDay ){
				
					// Forward wrap, e.g. day 30 to day 1, moves to the next month, and month 11
					// rolls over to 0 of the next year.
					lunarMonth += 1;
					
					if( lunarMonth > 11 ){
						lunarMonth = 0;
						lunarYear++;
					}
				}
				else{
					// Backward wrap lands on the last day of the previous month, with month 0
					// rolling back to 11 of the previous year.
					lunarMonth -= 1;
					if( lunarMonth < 0 ){
						lunarMonth = 11;
						lunarYear--;
					}
					
					lunarDay = mLunar.monthDays(lunarYear, lunarMonth+1);
					LogUtils.d("ddddddddd lunarDay:%d", lunarDay);
				}
			}
			
			LogUtils.d("ddddddddd lunayear:%d lunarmonth:%d lunarDay:%d", lunarYear, lunarMonth+1, lunarDay);
			
			// calendar is replaced on every day change, but the lunar wheels are rebuilt only
			// after a month wrap; otherwise the wheel already shows the chosen day.
			calendar = Lunar.toSolar( lunarYear, lunarMonth + 1, lunarDay );
			if( calendar == null )
			calendar = Lunar.toSolar( lunarYear, lunarMonth + 1, lunarDay - 1 );
			
			if( calendar != null )
			if( Math.abs( lastLunarDay - lunarDay) > 1 ){
			updateLunarTime(calendar);
			}
			
			onTimeChanged();
		}
		
	};
	
	
	/**
	 * Builds the view: the layout must be inflated and init must find the wheels before setDate
	 * fills them.
	 */
	public ChooseDatePicker( Context context, boolean isLunar, Date date){
		super(context);
		mContext = context;
		this.isLunar = isLunar;
		
		inflate(context, R.layout.choose_date_picker, this);
		init();
		setDate(isLunar, date);
	}
	

	/**
	 * Resets calendar to the given date, configures every wheel, attaches the listeners, shows the
	 * wheel set for the given mode and refreshes the lunar wheels.
	 */
	public void setDate( boolean isLunar, Date date ){
		
		calendar = Calendar.getInstance();
		calendar.setTime(date);
		
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDay = calendar.get(Calendar.DAY_OF_MONTH);
		mHour = calendar.get(Calendar.HOUR_OF_DAY);
		mMinute = calendar.get(Calendar.MINUTE);
		
		// Bounds the day wheel by the real length of this month, e.g. 29 for February 2024.
		daysOFMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		
		// Solar and lunar year wheels both span 1901 to 2048.
		mSolarYearSpinner.setMaxValue(2048);
		mSolarYearSpinner.setMinValue(1901);
		mSolarYearSpinner.setValue(mYear);
		LogUtils.d("ddddddddddddd mYear:%d",mYear);
		mSolarMonthSpinner.setMaxValue(12);
		mSolarMonthSpinner.setMinValue(1);
		// The month wheel is one-based while Calendar.MONTH is zero-based, hence the + 1.
		mSolarMonthSpinner.setValue(mMonth + 1);
		mSolarMonthSpinner.setFormatter(new PickerFormatter(single, multiple));
		mSolarDaySpinner.setMaxValue(daysOFMonth);
		mSolarDaySpinner.setFormatter(new PickerFormatter(single, multiple));
		mSolarDaySpinner.setMinValue(1);
		mSolarDaySpinner.setValue(mDay);
		
		// NumberPicker.setValue does not notify listeners, so setting values here and in
		// updateTime does not re-enter these callbacks; only user scrolling does.
		mSolarYearSpinner.setOnValueChangedListener(mOnYearChangedListener);
		mSolarMonthSpinner.setOnValueChangedListener(mOnMonthChangedListener);
		mSolarDaySpinner.setOnValueChangedListener(mOnDayChangedListener);
		
		solarOrLunarSpinner.setMaxValue(1);
		solarOrLunarSpinner.setMinValue(0);
		solarOrLunarSpinner.setDisplayedValues(PickerConstant.solarOrLunarDisplayValues);
		
		// Wheel value 0 means solar and 1 means lunar.
		if( isLunar )
			solarOrLunarSpinner.setValue(1);
		else
			solarOrLunarSpinner.setValue(0);
		
		solarOrLunarSpinner.setOnValueChangedListener(mOnSolarOrLunarChangedListener);
		
		if( isLunar ){
			mLunarMonthSpinner.setValue(1);
			mSolarYearSpinner.setVisibility(View.GONE);
			mSolarMonthSpinner.setVisibility(View.GONE);
			mSolarDaySpinner.setVisibility(View.GONE);
			textViewMonthUnit.setVisibility(View.GONE);
			textViewDayUnit.setVisibility(View.GONE);
			mLunarYearSpinner.setVisibility(View.VISIBLE);
			mLunarMonthSpinner.setVisibility(View.VISIBLE);
			mLunarDaySpinner.setVisibility(View.VISIBLE);
		}
		else{
			mLunarMonthSpinner.setValue(0);
			mSolarYearSpinner.setVisibility(View.VISIBLE);
			mSolarMonthSpinner.setVisibility(View.VISIBLE);
			mSolarDaySpinner.setVisibility(View.VISIBLE);
			textViewMonthUnit.setVisibility(View.VISIBLE);
			textViewDayUnit.setVisibility(View.VISIBLE);
			mLunarYearSpinner.setVisibility(View.GONE);
			mLunarMonthSpinner.setVisibility(View.GONE);
			mLunarDaySpinner.setVisibility(View.GONE);
		}
		
		// Runs in both modes, so the lunar fields and wheels always match calendar, ready for a
		// later mode switch.
		updateLunarTime(calendar);
		
	}
	
	/**
	 * Pushes calendar's fields into the solar wheels. The day wheel's maximum is set before its
	 * value, so the value is checked against the new month's length.
	 */
	public void updateTime( Calendar calendar ){
		
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDay = calendar.get(Calendar.DAY_OF_MONTH);
		mHour = calendar.get(Calendar.HOUR_OF_DAY);
		mMinute = calendar.get(Calendar.MINUTE);
		
		daysOFMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		
		mSolarYearSpinner.setMaxValue(2048);
		mSolarYearSpinner.setMinValue(1901);
		LogUtils.d("ddddddddddddd mYear in update:%d",mYear);
		mSolarYearSpinner.setValue(mYear);
		mSolarMonthSpinner.setMaxValue(12);
		mSolarMonthSpinner.setMinValue(1);
		mSolarMonthSpinner.setValue(mMonth + 1);
		mSolarMonthSpinner.setFormatter(new PickerFormatter(single, multiple));
		mSolarDaySpinner.setMaxValue(daysOFMonth);
		mSolarDaySpinner.setFormatter(new PickerFormatter(single, multiple));
		mSolarDaySpinner.setMinValue(1);
		mSolarDaySpinner.setValue(mDay);
	}
	
	/**
	 * Derives the lunar date of the given solar calendar, sets the three lunar wheels and their
	 * labels from it, and re-attaches the lunar listeners.
	 */
	public void updateLunarTime( Calendar calendar ){
		
		mLunar = new Lunar(calendar);
		
		lunarYear = mLunar.getYear();
		lunarMonth = mLunar.getMonth();
		lunarDay = mLunar.getDay();
		
		mLunarYearSpinner.setMaxValue(2048);
		mLunarYearSpinner.setMinValue(1901);
		mLunarYearSpinner.setValue(lunarYear);
		mLunarYearSpinner.setOnValueChangedListener(mLunarOnYearChangedListener);
		
		try {
			// If the month label cannot be obtained, an empty string is used; when no display
			// entry matches, index stays 0, the first month.
			mLunarMonth = mLunar.GetMonthNotLeap(calendar);
		} catch (Exception e) {
			mLunarMonth = "";
		}
		
		int index = 0;
		for( int i = 0; i < PickerConstant.mLunarMonthDisplayValues.length; i++ )
			if( mLunarMonth.equals(PickerConstant.mLunarMonthDisplayValues[i])){
				index = i;
				break;
			}
		
		mLunarMonthSpinner.setMaxValue(11);
		mLunarMonthSpinner.setMinValue(0);
		mLunarMonthSpinner.setDisplayedValues(PickerConstant.mLunarMonthDisplayValues);
		mLunarMonthSpinner.setOnValueChangedListener(mLunarOnMonthChangedListener);
		mLunarMonthSpinner.setValue(index);
		// lunarMonth is taken from the wheel index, keeping it consistent with what the month
		// wheel shows.
		lunarMonth = index;
		
		// The day wheel is zero-based, from 0 to daysOfLunarMonth - 1, with one label per day.
		daysOfLunarMonth = mLunar.monthDays(mLunar.getYear(), mLunar.getMonth());
		try {
			mLunarDaySpinner.setMaxValue(daysOfLunarMonth - 1);
		} catch (Exception e) {
		}
		
		mLunarDaySpinner.setMinValue(0);
		
		mLunarDay = mLunar.GetDay(calendar);
		
		int dayIndex = 0;
		
		// If the month length is neither 29 nor 30, no day labels are assigned and dayIndex stays
		// 0.
		if( daysOfLunarMonth == 29 ){
			for( int j = 0; j < PickerConstant.mLunarDayDisplayValues29Days.length; j++ )
				if( mLunarDay.equals(PickerConstant.mLunarDayDisplayValues29Days[j])){
					dayIndex = j;
					break;
				}
			mLunarDaySpinner.setDisplayedValues(PickerConstant.mLunarDayDisplayValues29Days);
			mLunarDaySpinner.setValue(dayIndex);
		}
		else if( daysOfLunarMonth == 30 ){
			for( int j = 0; j < PickerConstant.mLunarDayDisplayValues30Days.length; j++ )
				if( mLunarDay.equals(PickerConstant.mLunarDayDisplayValues30Days[j])){
					dayIndex = j;
					break;
				}
			mLunarDaySpinner.setDisplayedValues(PickerConstant.mLunarDayDisplayValues30Days);
			mLunarDaySpinner.setValue(dayIndex);
		}
		
		mLunarDaySpinner.setOnValueChangedListener(mLunarOnDayChangedListener);
		
		// Converts the zero-based wheel index to a one-based day, e.g. index 14 gives day 15.
		lunarDay = dayIndex + 1;
		
	}
	
	/**
	 * Looks up the seven wheels and two unit labels from the inflated layout, blocks their text
	 * fields from taking focus, and recolours their dividers.
	 */
	private void init(){
		
		solarOrLunarSpinner = (NumberPicker)findViewById(R.id.numberPicker_solar_or_lunar);
		mSolarYearSpinner = (NumberPicker) findViewById(R.id.numberPicker_solar_year);
		mLunarYearSpinner = (NumberPicker) findViewById(R.id.numberPicker_lunar_year);
		mSolarMonthSpinner = (NumberPicker) findViewById(R.id.numberPicker_solar_month);
		mSolarDaySpinner = (NumberPicker) findViewById(R.id.numberPicker_solar_day);
		mLunarMonthSpinner = (NumberPicker) findViewById(R.id.numberPicker_lunar_month);
		mLunarDaySpinner = (NumberPicker) findViewById(R.id.numberPicker_lunar_day);
		
		// Blocking descendant focus keeps each wheel's inner text field from being focused, so
		// values change by scrolling rather than typing.
		solarOrLunarSpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mSolarYearSpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mSolarMonthSpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mSolarDaySpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mLunarMonthSpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mLunarDaySpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mLunarYearSpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		textViewMonthUnit = (TextView) findViewById(R.id.textView_month_unit);
		textViewDayUnit = (TextView)findViewById(R.id.textView_day_unit);
		
		// Recolor the pickers' selection divider through NumberPicker's private field
		Field[] pickerFields = NumberPicker.class.getDeclaredFields();
		// The divider field is found once by name on the NumberPicker class and then applied to
		// all seven wheels; if no field has that name, the dividers keep their default look.
		for( Field pf: pickerFields ){
			if( pf.getName().equals("mSelectionDivider")){
				pf.setAccessible(true);
				try {
					pf.set(solarOrLunarSpinner, new ColorDrawable(mContext.getResources().getColor(R.color.gainsboro)));
					pf.set(mSolarYearSpinner, new ColorDrawable(mContext.getResources().getColor(R.color.gainsboro)));
					pf.set(mSolarMonthSpinner,new ColorDrawable(mContext.getResources().getColor(R.color.gainsboro)));
					pf.set(mSolarDaySpinner,new ColorDrawable(mContext.getResources().getColor(R.color.gainsboro)));
					pf.set(mLunarDaySpinner,new ColorDrawable(mContext.getResources().getColor(R.color.gainsboro)));
					pf.set(mLunarMonthSpinner,new ColorDrawable(mContext.getResources().getColor(R.color.gainsboro)));
					pf.set(mLunarYearSpinner,new ColorDrawable(mContext.getResources().getColor(R.color.gainsboro)));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}
	
	/**
	 * Returns the first EditText child of the wheel, or null for a null picker or one without such
	 * a child.
	 */
	private EditText findEditText(NumberPicker np){
		if( np != null ){
			for( int i = 0; i < np.getChildCount(); i++){
				View child = np.getChildAt(i);
				if( child instanceof EditText)
					return (EditText)child;
			}
		}
		return null;
	}
	
	/**
	 * Centres the wheel's text field, sets its size and makes it non-focusable.
	 */
	private void setNumberPickerTextSize( NumberPicker numberPicker, float textSize ){
		EditText et = findEditText(numberPicker);
		et.setFocusable(false);
		et.setGravity(Gravity.CENTER);
		et.setTextSize(textSize);
	}
	
	/**
	 * Receives the solar date even in lunar mode; month is zero-based as in Calendar.MONTH.
	 */
	public interface OnTimeChangedListener {
		void onTimeChanged( ChooseDatePicker view, boolean isLunar, int year, int month, int day );
	}
	
	private OnTimeChangedListener mOnTimeChangedListener;
	
	public void setOnTimeChangedListener( OnTimeChangedListener callback){
		mOnTimeChangedListener = callback;
	}
	
	/**
	 * Reports calendar's date only when both a callback is registered and calendar is non-null.
	 */
	public void onTimeChanged(){
		if( mOnTimeChangedListener != null && calendar != null )
			mOnTimeChangedListener.onTimeChanged(this, isLunar, calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * Formats wheel numbers below 10 with the given prefix, e.g. 5 becomes "05", while 12 stays
	 * "12".
	 */
	public class PickerFormatter implements NumberPicker.Formatter {
		
		private String mSingle;
		private String mMultiple;

		public PickerFormatter( String single, String multiple ){
			mSingle = single;
			mMultiple = multiple;
		}
		
		@Override
		public String format(int num) {
			return (num < 10) ? mSingle + String.valueOf(num):String.valueOf(num);
		}
}

}
