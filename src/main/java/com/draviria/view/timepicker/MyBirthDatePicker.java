/*
 * Shows a birth date as side-by-side solar (Gregorian) and lunar year/month/day NumberPicker
 * columns and keeps them in step through one shared Calendar field. The constructor must inflate
 * the layout, then call init to look up and style the pickers, then call setDate to fill them.
 * Solar listeners shift the calendar by the change in the turned picker and refresh the solar
 * columns through updateTime. Lunar listeners rebuild the calendar from the lunar fields with
 * Lunar.toSolar and refresh the lunar columns through updateLunarTime. Every listener ends by
 * reporting the date to the registered OnTimeChangedListener.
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

import cn.teltelix.calendar.R;

import com.draviria.utils.LogUtils;
import com.draviria.utils.Lunar;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

/**
 * The solar columns read from the Calendar fields, while the lunar columns are driven by
 * lunarYear, lunarMonth and lunarDay, so changes to either side must update the shared calendar.
 */
public class MyBirthDatePicker extends LinearLayout {

    private Context mContext;
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;
    /**
     * Prefix that PickerFormatter puts before values below 10 on the solar month and day pickers.
     */
    private String single = "0";
    private String multiple = "";
    
    private NumberPicker mSolarYearSpinner;
    private NumberPicker mSolarMonthSpinner;
    private NumberPicker mSolarDaySpinner;
    private NumberPicker mViewnNumberPicker;
    private NumberPicker mViewLunarNumberPicker;
    
    private int daysOFMonth;
    /**
     * Day count of the lunar month last shown, set in updateLunarTime and compared by the lunar
     * month listener when the month changes.
     */
    private int daysOfLunarMonth;
    
    private NumberPicker mLunarYearSpinner;
    private NumberPicker mLunarMonthSpinner;
    private NumberPicker mLunarDaySpinner;
    private String mLunarMonth;
    private String mLunarDay;
    private Lunar mLunar;
    
    /**
     * lunarYear is a plain year, lunarMonth is a 0-based index (0 to 11) and lunarDay is 1-based,
     * which is why every Lunar.toSolar call passes lunarMonth + 1.
     */
    private int lunarYear;
    private int lunarMonth;
    private int lunarDay;
    
    /**
     * Single source of the selected date; solar listeners mutate it in place and lunar listeners
     * replace it with the result of Lunar.toSolar.
     */
    private Calendar calendar;

    private OnTimeChangedListener mOnTimeChangedListener;
    

    /**
     * Zero-pads small values so solar month and day columns keep a fixed width.
     */
    public class PickerFormatter implements NumberPicker.Formatter {
        
        private String mSingle;
        private String mMultiple;

        public PickerFormatter(String single, String multiple) {
            mSingle = single;
            mMultiple = multiple;
        }

        @Override
        public String format(int value) {
            // With the default prefix "0", format(7) returns "07" and format(12) returns "12".
            if (value < 10) {
                return mSingle + String.valueOf(value);
            }else{
                return String.valueOf(value);
            }
        }
    }
    
    /**
     * inflate must run before init because findViewById only finds the pickers once the layout is
     * attached, and init must run before setDate because setDate writes to those pickers.
     */
    public MyBirthDatePicker(Context context, Date date) {
        super(context);
        mContext = context;

        inflate(context, R.layout.m_birth_date_time_picker, this);
        
        init();
        setDate(date); 
    }
    
    /**
     * Builds a new Calendar from the date, fills the solar pickers, attaches the solar listeners
     * and then derives the lunar columns from the same calendar.
     */
    public void setDate(Date date){
        calendar = Calendar.getInstance();
        calendar.setTime(date);
      
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);
        mDay = calendar.get(Calendar.DAY_OF_MONTH);
        mHour = calendar.get(Calendar.HOUR_OF_DAY);
        mMinute = calendar.get(Calendar.MINUTE);
        daysOFMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        
        // The solar year range 1901 to 2048 matches the range set on the lunar year picker in
        // updateLunarTime.
        mSolarYearSpinner.setMaxValue(2048);
        mSolarYearSpinner.setMinValue(1901);
        mSolarYearSpinner.setValue(mYear);
        LogUtils.d("ddddddddddddd mYear:%d", mYear);
        
        mSolarMonthSpinner.setMaxValue(12);
        mSolarMonthSpinner.setMinValue(1);
        // Calendar.MONTH is 0-based, so March (2) is shown as 3 on the 1-to-12 spinner.
        mSolarMonthSpinner.setValue(mMonth + 1);
        mSolarMonthSpinner.setFormatter(new PickerFormatter(single, multiple));
        
        // The day maximum follows the real month length from getActualMaximum, for example 29 for
        // February 2024 and 28 for February 2023.
        mSolarDaySpinner.setMaxValue(daysOFMonth);
        mSolarDaySpinner.setFormatter(new PickerFormatter(single, multiple));
        mSolarDaySpinner.setMinValue(1);
        mSolarDaySpinner.setValue(mDay);
        
        // Both extra pickers only display PickerConstant.nullsStrings and get no listener.
        mViewnNumberPicker.setDisplayedValues(PickerConstant.nullsStrings);
        mViewLunarNumberPicker.setDisplayedValues(PickerConstant.nullsStrings);
        
        // Listeners are attached after the values are set; calling setDate again attaches the same
        // listener instances again.
        mSolarYearSpinner.setOnValueChangedListener(mOnYearChangedListener);
        mSolarMonthSpinner.setOnValueChangedListener(mOnMonthChangedListener);
        mSolarDaySpinner.setOnValueChangedListener(mOnDayChangedListener);
        updateLunarTime(calendar);
    }
    
    /**
     * Refreshes only the solar pickers from the given calendar; the lunar pickers and all
     * listeners stay as they are, so solar changes do not move the lunar columns.
     */
    public void updateTime(Calendar calendar){
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);
        mDay = calendar.get(Calendar.DAY_OF_MONTH);
        mHour = calendar.get(Calendar.HOUR_OF_DAY);
        mMinute = calendar.get(Calendar.MINUTE);
        daysOFMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        
        mSolarYearSpinner.setMaxValue(2048);
        mSolarYearSpinner.setMinValue(1901);
        LogUtils.d("ddddddddddddd mYear in update:%d", mYear);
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
     * Converts the calendar with Lunar, then sets each lunar picker to the index of the matching
     * display string, attaches the lunar listeners and stores the resulting year, month index and
     * day.
     */
    public void updateLunarTime(Calendar calendar) {
        mLunar = new Lunar(calendar);
        lunarYear = mLunar.getYear();
        lunarMonth = mLunar.getMonth();
        lunarDay = mLunar.getDay();

        // year
        mLunarYearSpinner.setMaxValue(2048);
        mLunarYearSpinner.setMinValue(1901);
        mLunarYearSpinner.setValue(lunarYear);
        mLunarYearSpinner.setOnValueChangedListener(mLunarOnYearChangedListener);

        // month
        mLunarMonth = mLunar.GetMonthNotLeap(calendar);
        // The month is located by comparing text from GetMonthNotLeap with the display array; if
        // nothing matches, index 0 is used.
        int defaultMothIndex = 0; // 默认第一个
        for (int i = 0; i < PickerConstant.mLunarMonthDisplayValues.length; i++) {
            if (mLunarMonth.equals(PickerConstant.mLunarMonthDisplayValues[i])) {
                defaultMothIndex = i;
                break;
            }
        }

        // The range is set before the displayed values because NumberPicker rejects a
        // displayed-values array shorter than the range max - min + 1.
        mLunarMonthSpinner.setMaxValue(11);
        mLunarMonthSpinner.setMinValue(0);
        mLunarMonthSpinner.setDisplayedValues(PickerConstant.mLunarMonthDisplayValues);
        mLunarMonthSpinner.setOnValueChangedListener(mLunarOnMonthChangedListener);
        mLunarMonthSpinner.setValue(defaultMothIndex);
        // Overwrites the value from mLunar.getMonth() with the 0-based spinner index that the
        // lunar listeners expect.
        lunarMonth = defaultMothIndex;

        // day
        daysOfLunarMonth = Lunar.monthDays(mLunar.getYear(), mLunar.getMonth());

        // Any exception from setMaxValue, such as the IllegalArgumentException NumberPicker throws
        // for a negative maximum, is swallowed and the previous maximum stays.
        try {
            mLunarDaySpinner.setMaxValue(daysOfLunarMonth - 1);
        } catch (Exception e) {
        }

        // The day spinner holds 0-based indices into the day label arrays; index 14 means day 15.
        mLunarDaySpinner.setMinValue(0);
        mLunarDay = mLunar.GetDay(calendar);
        int defaultIndex = 0;// 默认第一个

        // Only 29 and 30 are handled; any other count leaves the labels and value unchanged and
        // defaultIndex at 0.
        if (daysOfLunarMonth == 29) {
            for (int j = 0; j < PickerConstant.mLunarDayDisplayValues29Days.length; j++) {
                if (mLunarDay.equals(PickerConstant.mLunarDayDisplayValues29Days[j])) {
                    defaultIndex = j;
                    break;
                }
            }
            mLunarDaySpinner.setDisplayedValues(PickerConstant.mLunarDayDisplayValues29Days);
            mLunarDaySpinner.setValue(defaultIndex);
        } else if (daysOfLunarMonth == 30) {
            for (int j = 0; j < PickerConstant.mLunarDayDisplayValues30Days.length; j++) {
                if (mLunarDay.equals(PickerConstant.mLunarDayDisplayValues30Days[j])) {
                    defaultIndex = j;
                    break;
                }
            }

            mLunarDaySpinner.setDisplayedValues(PickerConstant.mLunarDayDisplayValues30Days);
            mLunarDaySpinner.setValue(defaultIndex);
        }

        mLunarDaySpinner.setOnValueChangedListener(mLunarOnDayChangedListener);
        // Converts the 0-based index back to a 1-based day, for example index 14 gives lunarDay
        // 15.
        lunarDay = defaultIndex + 1;
    }
    
    /**
     * Looks up the eight pickers from the inflated layout and applies shared styling to all of
     * them.
     */
    private void init(){
        mSolarYearSpinner = (NumberPicker) findViewById(R.id.numberPicker_solar_year);
        mLunarYearSpinner = (NumberPicker) findViewById(R.id.numberPicker_lunar_year);
        mSolarMonthSpinner = (NumberPicker) findViewById(R.id.numberPicker_solar_month);
        mSolarDaySpinner = (NumberPicker) findViewById(R.id.numberPicker_solar_day);
        mLunarMonthSpinner = (NumberPicker) findViewById(R.id.numberPicker_lunar_month);
        mLunarDaySpinner = (NumberPicker) findViewById(R.id.numberPicker_lunar_day);
        mViewnNumberPicker = (NumberPicker) findViewById(R.id.numberPicker_solar_view);
        mViewLunarNumberPicker = (NumberPicker)findViewById(R.id.numberPicker_lunar_view);
        // Blocking descendant focus keeps the inner edit field of each picker from taking focus,
        // so the values can be scrolled but not typed.
        mSolarYearSpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mSolarMonthSpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mSolarDaySpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mLunarMonthSpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mLunarDaySpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mLunarYearSpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mViewnNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mViewLunarNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        
        // recolor the selection divider of every picker through reflection
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        // The divider field is found by name among NumberPicker's declared fields; if no field has
        // that name, every picker keeps its default divider.
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                // An exception in the middle leaves the later pickers with the default divider;
                // break stops the search after the first match either way.
                try {
                    pf.set(mSolarYearSpinner, new ColorDrawable(mContext.getResources().getColor(R.color.gainsboro)));
                    pf.set(mSolarMonthSpinner, new ColorDrawable(mContext.getResources().getColor(R.color.gainsboro)));
                    pf.set(mSolarDaySpinner, new ColorDrawable(mContext.getResources().getColor(R.color.gainsboro)));
                    pf.set(mLunarDaySpinner, new ColorDrawable(mContext.getResources().getColor(R.color.gainsboro)));
                    pf.set(mLunarMonthSpinner, new ColorDrawable(mContext.getResources().getColor(R.color.gainsboro)));
                    pf.set(mLunarYearSpinner, new ColorDrawable(mContext.getResources().getColor(R.color.gainsboro)));
                    pf.set(mViewnNumberPicker, new ColorDrawable(mContext.getResources().getColor(R.color.gainsboro)));
                    pf.set(mViewLunarNumberPicker, new ColorDrawable(mContext.getResources().getColor(R.color.gainsboro)));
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
     * Returns the first EditText child of the picker, or null when the picker is null or has no
     * EditText child.
     */
    private EditText findEditText(NumberPicker np) {
        if (np != null) {
            for (int i = 0; i < np.getChildCount(); i++) {
                View child = np.getChildAt(i);
                if (child instanceof EditText){
                    return (EditText) child;
                }
            }
        }
        return null;
    }

    /**
     * Makes the picker's inner edit field non-focusable and centred; TextView.setTextSize(float)
     * reads the size in sp units.
     */
    private void setNumberPickerTextSize(NumberPicker numberPicker, float textSize) {
        EditText et = findEditText(numberPicker);
        et.setFocusable(false);
        et.setGravity(Gravity.CENTER);
        et.setTextSize(textSize);
    }

    
    
    public void setOnTimeChangedListener(OnTimeChangedListener callback) {
        mOnTimeChangedListener = callback;
    }

    // notify the change
    public void onTimeChanged() {
        // The month sent is Calendar.MONTH, so it is 0-based (January is 0), while the day is the
        // day of the month.
        if (mOnTimeChangedListener != null && calendar != null) {
            mOnTimeChangedListener.onTimeChanged(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DATE));
        }
    }

    /**
     * Receives the selected date after each change, with a 0-based month.
     */
    public static interface OnTimeChangedListener {
        void onTimeChanged(MyBirthDatePicker view, int year, int month, int day);
    }
    
    
    /**
     * Moves the calendar by the number of years scrolled; Calendar.add clamps the day, so 29
     * February 2024 plus one year gives 28 February 2025.
     */
    private NumberPicker.OnValueChangeListener mOnYearChangedListener = new NumberPicker.OnValueChangeListener() {

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            calendar.add(Calendar.YEAR, newVal - oldVal);
            // updateTime resets the day maximum, so the day column shrinks or grows for the new
            // year's month length.
            updateTime(calendar);
            onTimeChanged();
        }
    };

    /**
     * Moves the calendar by the month difference, then corrects the year when the spinner wraps
     * between 12 and 1.
     */
    private NumberPicker.OnValueChangeListener mOnMonthChangedListener = new NumberPicker.OnValueChangeListener() {

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            calendar.add(Calendar.MONTH, newVal - oldVal);
            // A wrap from 12 to 1 gives a delta of -11, so December 2023 first becomes January
            // 2023 and the extra year makes it January 2024; a wrap from 1 to 12 works the other
            // way.
            if (newVal == 1 && oldVal == 12) {
                calendar.add(Calendar.YEAR, 1);
            } else if (oldVal == 1 && newVal == 12) {
                calendar.add(Calendar.YEAR, -1);
            }
            updateTime(calendar);
            // Reads the month back from the refreshed spinner and turns it into the 0-based form
            // stored in mMonth.
            mMonth = mSolarMonthSpinner.getValue() - 1;
            onTimeChanged();
        }
    };

    /**
     * Moves the calendar by the day difference and treats a jump of more than one day to or from
     * day 1 as a wrap into the next or previous month.
     */
    private NumberPicker.OnValueChangeListener mOnDayChangedListener = new NumberPicker.OnValueChangeListener() {

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            calendar.add(Calendar.DAY_OF_YEAR, newVal - oldVal);
            // For 31 January scrolled to 1, the delta -30 gives 1 January and the extra month
            // gives 1 February; from 1 January to 31, +30 days gives 31 January and -1 month gives
            // 31 December.
            if (newVal == 1 && Math.abs(oldVal - newVal) > 1) {
                calendar.add(Calendar.MONTH, 1);
                updateTime(calendar);
            } else if (oldVal == 1 && Math.abs(oldVal - newVal) > 1) {
                calendar.add(Calendar.MONTH, -1);
                // The solar pickers are refreshed only on a wrap, because otherwise month and year
                // are unchanged and the day spinner already shows newVal.
                updateTime(calendar);
            }
            mDay = mSolarDaySpinner.getValue();
            onTimeChanged();
        }
    };

    /**
     * Rebuilds the solar date from the chosen lunar year and the stored lunar month and day, then
     * refreshes the lunar columns from that date.
     */
    private NumberPicker.OnValueChangeListener mLunarOnYearChangedListener = new NumberPicker.OnValueChangeListener() {

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            lunarYear = mLunarYearSpinner.getValue();
            calendar = Lunar.toSolar(lunarYear, (lunarMonth + 1), lunarDay);// 转换阳历

            // When toSolar returns null for the date, one day earlier is tried, for example day 30
            // becomes day 29.
            if (calendar == null) {
                calendar = Lunar.toSolar(lunarYear, (lunarMonth + 1), lunarDay - 1);// 转换阳历
            }

            // If both attempts return null, calendar stays null, the lunar columns are not
            // refreshed and onTimeChanged sends nothing.
            if (calendar != null) {
                updateLunarTime(calendar);
            }

            onTimeChanged();
        }
    };

    /**
     * Maps the chosen label to a 0-based month, adjusts day and year, then converts to a solar
     * date and refreshes the lunar columns.
     */
    private NumberPicker.OnValueChangeListener mLunarOnMonthChangedListener = new NumberPicker.OnValueChangeListener() {

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            int lastLunarMonth = lunarMonth;
            String[] mMonthString = mLunarMonthSpinner.getDisplayedValues();
            int defaultMothIndex = mLunarMonthSpinner.getValue();

            // The label is compared with the lunar_month1 to lunar_month12 strings; if none
            // matches, lunarMonth keeps its previous value.
            if (mMonthString[defaultMothIndex].equals(mContext.getString(R.string.lunar_month1))) {
                lunarMonth = 0;
            } else if (mMonthString[defaultMothIndex].equals(mContext.getString(R.string.lunar_month2))) {
                lunarMonth = 1;
            } else if (mMonthString[defaultMothIndex].equals(mContext.getString(R.string.lunar_month3))) {
                lunarMonth = 2;
            } else if (mMonthString[defaultMothIndex].equals(mContext.getString(R.string.lunar_month4))) {
                lunarMonth = 3;
            } else if (mMonthString[defaultMothIndex].equals(mContext.getString(R.string.lunar_month5))) {
                lunarMonth = 4;
            } else if (mMonthString[defaultMothIndex].equals(mContext.getString(R.string.lunar_month6))) {
                lunarMonth = 5;
            } else if (mMonthString[defaultMothIndex].equals(mContext.getString(R.string.lunar_month7))) {
                lunarMonth = 6;
            } else if (mMonthString[defaultMothIndex].equals(mContext.getString(R.string.lunar_month8))) {
                lunarMonth = 7;
            } else if (mMonthString[defaultMothIndex].equals(mContext.getString(R.string.lunar_month9))) {
                lunarMonth = 8;
            } else if (mMonthString[defaultMothIndex].equals(mContext.getString(R.string.lunar_month10))) {
                lunarMonth = 9;
            } else if (mMonthString[defaultMothIndex].equals(mContext.getString(R.string.lunar_month11))) {
                lunarMonth = 10;
            } else if (mMonthString[defaultMothIndex].equals(mContext.getString(R.string.lunar_month12))) {
                lunarMonth = 11;
            }
            
            // If the new month is shorter than the month shown and day 30 is selected, the day
            // steps to 29 so the date exists.
            if(Lunar.monthDays(lunarYear, lunarMonth+1) < daysOfLunarMonth && lunarDay == 30) {
            	lunarDay --;
            }
            
            // A jump of more than one month is read as a wrap: from index 11 to 0 moves into the
            // next year, and from 0 to 11 moves into the previous year.
            if (Math.abs(lastLunarMonth - lunarMonth) > 1) {
                if (lastLunarMonth > lunarMonth) {
                    lunarYear++;
                } else {
                    lunarYear--;
                }
            }

            calendar = Lunar.toSolar(lunarYear, (lunarMonth + 1), lunarDay);// 转换阳历

            if (calendar == null) {
                calendar = Lunar.toSolar(lunarYear, (lunarMonth + 1), lunarDay - 1);// 转换阳历
            }

            if (calendar != null) {
                updateLunarTime(calendar);
            }

            onTimeChanged();
        }
    };


    /**
     * Maps the chosen label to a 1-based day, handles wrapping into the next or previous month,
     * then converts to a solar date.
     */
    private NumberPicker.OnValueChangeListener mLunarOnDayChangedListener = new NumberPicker.OnValueChangeListener() {

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            int lastLunarDay = lunarDay;
            String[] mDayString = mLunarDaySpinner.getDisplayedValues();
            int defaultIndex = mLunarDaySpinner.getValue();

            // The label is compared with the lunar_day1 to lunar_day30 strings; if none matches,
            // lunarDay keeps its previous value.
            if (mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day1))) {
                lunarDay = 1;
            } else if (mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day2))) {
                lunarDay = 2;
            } else if (mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day3))) {
                lunarDay = 3;
            } else if (mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day4))) {
                lunarDay = 4;
            } else if (mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day5))) {
                lunarDay = 5;
            } else if (mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day6))) {
                lunarDay = 6;
            } else if (mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day7))) {
                lunarDay = 7;
            } else if (mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day8))) {
                lunarDay = 8;
            } else if (mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day9))) {
                lunarDay = 9;
            } else if (mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day10))) {
                lunarDay = 10;
            } else if (mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day11))) {
                lunarDay = 11;
            } else if (mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day12))) {
                lunarDay = 12;
            } else if (mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day13))) {
                lunarDay = 13;
            } else if (mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day14))) {
                lunarDay = 14;
            } else if (mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day15))) {
                lunarDay = 15;
            } else if (mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day16))) {
                lunarDay = 16;
            } else if (mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day17))) {
                lunarDay = 17;
            } else if (mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day18))) {
                lunarDay = 18;
            } else if (mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day19))) {
                lunarDay = 19;
            } else if (mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day20))) {
                lunarDay = 20;
            } else if (mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day21))) {
                lunarDay = 21;
            } else if (mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day22))) {
                lunarDay = 22;
            } else if (mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day23))) {
                lunarDay = 23;
            } else if (mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day24))) {
                lunarDay = 24;
            } else if (mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day25))) {
                lunarDay = 25;
            } else if (mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day26))) {
                lunarDay = 26;
            } else if (mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day27))) {
                lunarDay = 27;
            } else if (mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day28))) {
                lunarDay = 28;
            } else if (mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day29))) {
                lunarDay = 29;
            } else if (mDayString[defaultIndex].equals(mContext.getString(R.string.lunar_day30))) {
                lunarDay = 30;
            }


            // A jump of more than one day is read as a wrap: 30 to 1 advances the month, rolling
            // 11 to 0 and adding a year, and 1 to 30 steps back a month.
            if(Math.abs(lastLunarDay - lunarDay) > 1) {
            	if(lastLunarDay > lunarDay) {
            		lunarMonth ++;
            		if(lunarMonth > 11) {
            			lunarMonth = 0;
            			lunarYear ++;
            		}
            	} else {
            		lunarMonth --;
            		if(lunarMonth < 0) {
            			lunarMonth = 11;
            			lunarYear --;
            		}
            		// When stepping back, the day becomes the last day of that earlier month, for
            		// example monthDays(year - 1, 12) when going back from the first month of a
            		// year.
            		lunarDay = Lunar.monthDays(lunarYear, lunarMonth+1);
            		LogUtils.d("ddddddddd lunarDay:%d", lunarDay);
            	}
            }
            
            LogUtils.d("ddddddddd lunayear:%d lunarmonth:%d lunarDay:%d", lunarYear, lunarMonth+1, lunarDay);
            calendar = Lunar.toSolar(lunarYear, (lunarMonth + 1), lunarDay);// 转换阳历

            if (calendar == null) {
                calendar = Lunar.toSolar(lunarYear, (lunarMonth + 1), lunarDay - 1);// 转换阳历
            }

            if (calendar != null) {
            	// The lunar columns are rebuilt only on a wrap, since only then do the month and
            	// the day labels change.
            	if(Math.abs(lastLunarDay - lunarDay) > 1) {
                	updateLunarTime(calendar);
            	}
            }

            onTimeChanged();
        }
    };
}
