/*
 * Shows a month calendar as three MonthView pages inside a MonthViewPager, each bound to a
 * position counter where 1400 is the month containing today. The middle page (index 1) holds
 * mPosition and its neighbours hold mPosition - 1 and mPosition + 1. Paging moves the counter by
 * one and rebinds all three pages, while moveToDate and refreshView jump straight to a given date.
 * mCurrentDay tracks the shown month and is saved with the counter in instance state. Day clicks
 * and month changes go to the MonthChangedListener set through setKiwiMonthAndDayListener.
 */
package com.draviria.home.month.self;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.teltelix.calendar.R;

import com.draviria.utils.CalendarHelper;
import com.draviria.utils.KiwiDutyRestSelectDateHelper;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 月历Fragment，通过三个月历View循环切换月份
 */
public class MonthFragment extends Fragment implements MonthViewPager.OnMonthChangedListener {

    /**
     * Date of the shown month; changeMonth resets it to the first of the month, and a click inside
     * the same month moves it to the clicked day.
     */
    private DateTime mCurrentDay;
    private MonthViewPager mMonthViewPager;
    private MonthView.OnCellClickListener mOnCellClickListener;
    private MonthChangedListener mKiwiMonthAndDayListener;
    /**
     * Used when the arguments carry no start day; passed unchanged to each MonthView.
     */
    private int mStartDayOfWeek = 2;
    private DateTime mToday;
    /** 每次显示的月历View数量*/
    private static final int MONTH_VIEW_COUNT = 3;
    /**
     * Always three pages after onCreateView: index 0 is the previous month, 1 the shown month and
     * 2 the next.
     */
    private List<MonthView> mMonthViewsList = new ArrayList<>();
    private static final String KEY_POSTION = "MonthFragment_position";
    private static final String KEY_CURRENT_DAY = "MonthFragment_current_day";
    /** 当月所在月历View的位置 计算位置绝对值用*/
    private int mPosition = 1400;
    /**
     * Both stay -1 when the arguments lack CELL_HEIGHT_WIDTH, and 0 when there are no arguments at
     * all.
     */
    private int mCellWidth = 0, mCellHeight = 0;
    public static final String CELL_HEIGHT_WIDTH = "width_height";
    public static final String START_DAY_OF_WEEK = "startDayOfMonth";

    /*************************************************************
     * override方法
     ************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A restored position and day replace the defaults; onCreate runs before onCreateView, so
        // the pages are built around the restored month.
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt(KEY_POSTION);
            mCurrentDay = (DateTime)savedInstanceState.getSerializable(KEY_CURRENT_DAY);
        } else {
            // On a fresh start mPosition keeps its 1400 initializer, matching today's month.
            mCurrentDay = getToday();
        }
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving both values keeps the pages and mCurrentDay in step after the fragment is
        // recreated.
        outState.putInt(KEY_POSTION, mPosition);
        outState.putSerializable(KEY_CURRENT_DAY, mCurrentDay);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        LogUtils.d("wwwwwww MonthFragment onPause()");
        // The list is created with the field, so this check never fails; a pause before
        // onCreateView simply loops over nothing.
        if (mMonthViewsList != null) {
            for (MonthView monthView : mMonthViewsList) {
                monthView.clearTimer();
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        LogUtils.d("wwwwwww MonthFragment onResume()");
        if (mMonthViewsList != null) {
            for (MonthView monthView : mMonthViewsList) {
                monthView.refreshTip();
            }
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each page is torn down first, then the pager's own timer is cleared.
        if (mMonthViewsList != null) {
            for (MonthView monthView: mMonthViewsList) {
                monthView.doDestory();
            }
        }

        if (mMonthViewPager != null) {
            mMonthViewPager.clearTimer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        retrieveInitialArgs();
        View view = inflater.inflate(R.layout.month_fragment, container, false);
        mMonthViewPager = (MonthViewPager)view.findViewById(R.id.month_view_pager);
        mMonthViewPager.setOnPageChangedListener(this);
        // Cleared so a recreated view doesn't keep the pages from the previous one.
        mMonthViewsList.clear();
        for (int i = 0; i < MONTH_VIEW_COUNT; i++) {
            // With mPosition 1400 the pages get 1399, 1400 and 1401.
            MonthView monthView = new MonthView(getActivity(), mPosition - 1 + i, mCellWidth, mCellHeight, mStartDayOfWeek);
            // All three pages share one lazily created click listener.
            monthView.setOnCellClickListener(getDateCellClickListener());
            mMonthViewsList.add(monthView);
            mMonthViewPager.addView(monthView);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /*************************************************************
     * 独有方法
     ************************************************************/
    private void retrieveInitialArgs() {
        Bundle args = getArguments();
        if (args != null) {
            // A single size is used for both width and height.
            mCellWidth = mCellHeight = args.getInt(CELL_HEIGHT_WIDTH, -1);
            mStartDayOfWeek = args.getInt(START_DAY_OF_WEEK, 2);
            // Values above 7 wrap, e.g. 9 becomes 2 and 14 becomes 0.
            if (mStartDayOfWeek > 7) {
                mStartDayOfWeek = mStartDayOfWeek % 7;
            }
        }
    }

    public void moveToDate(Date date) {

        mCurrentDay = CalendarHelper.convertDateToDateTime(date);
        // The month count between the target date and today decides how far mPosition moves away
        // from 1400.
        int months = (int)LangUtils.monthsBetweenDate(date, CalendarHelper.convertDateTimeToDate(getToday()));
        mPosition = 1400 + months;
        // Unlike changeMonth, the pages are rebound right away rather than through ViewUtils.post.
        mMonthViewsList.get(0).setPosition(mPosition - 1);
        mMonthViewsList.get(0).initData();
        mMonthViewsList.get(1).setPosition(mPosition);
        mMonthViewsList.get(1).initData();
        mMonthViewsList.get(2).setPosition(mPosition+1);
        mMonthViewsList.get(2).initData();

    }

    private boolean isInThisMonth(Date date, DateTime thisMonth) {
        Date thisMonthDate =  CalendarHelper.convertDateTimeToDate(thisMonth);

        // Compares year and month in the default calendar, so the day of month is ignored.
        Calendar calendar = Calendar.getInstance();
        Calendar thisMonthCalendar = Calendar.getInstance();
        calendar.setTime(date);
        thisMonthCalendar.setTime(thisMonthDate);
        if (calendar.get(Calendar.YEAR) != thisMonthCalendar.get(Calendar.YEAR) ||
                calendar.get(Calendar.MONTH) != thisMonthCalendar.get(Calendar.MONTH)) {
            return false;
        } else {
            return true;
        }
    }

    private void refreshCurrentView(boolean bForceUpdate) {
        LogUtils.d("refresh month +++++++++++");
        // Returns unless all three pages exist, since only the middle one is refreshed.
        if (mMonthViewsList == null || mMonthViewsList.size() <= 2) return;
        MonthView monthView = mMonthViewsList.get(1);
        if (monthView != null) {
            monthView.updateTips(bForceUpdate);
            monthView.updateCells(KiwiDutyRestSelectDateHelper.getSelectedDay(), bForceUpdate);
        }
    }

    public void refreshView(Date date,  boolean bForceUpdate) {
        // A date in the shown month only refreshes the middle page; any other date rebuilds all
        // three pages around it.
        if (isInThisMonth(date, mCurrentDay)) {
            refreshCurrentView(bForceUpdate);
        } else {
            moveToDate(date);
        }
    }
    /**
     * Return Date cell click listener
     *
     * @return
     */
    private MonthView.OnCellClickListener getDateCellClickListener() {
        // Built once and reused, so every page reports clicks to the same object.
        if (mOnCellClickListener == null) {
            mOnCellClickListener = new MonthView.OnCellClickListener() {
                @Override
                public void onCellClick(DateTime day) {

                    // Without a listener the click is dropped and mCurrentDay stays as it is.
                    if (mKiwiMonthAndDayListener != null) {
                        Date date = CalendarHelper.convertDateTimeToDate(day);
                        DateTime selectMonthDay = CalendarHelper.convertDateToDateTime(date);
                        // Only the month numbers are compared, not the years; a clicked day in
                        // another month leaves mCurrentDay unchanged.
                        if(selectMonthDay.getMonth().equals(mCurrentDay.getMonth())){
                            mCurrentDay = day;
                        }
                        // No view is passed on, so listeners get null for the view argument.
                        mKiwiMonthAndDayListener.onSelectDate(date, null);
                    }
                }
            };
        }
        return mOnCellClickListener;
    }

    /*************************************************************
     * get and set方法
     ************************************************************/
    public int getCellWidth() {
        return mCellWidth;
    }

    public void setCellWidth(int iCellWidth) {
        mCellWidth = iCellWidth;
    }

    public int getCellHeight() {
        return mCellHeight;
    }

    public void setCellHeight(int iCellHeight) {
        mCellHeight = iCellHeight;
    }
    /**
     * @return 获取日历切换监听事件
     */
    public MonthChangedListener getKiwiMonthAndDayListener() {
        return mKiwiMonthAndDayListener;
    }

    /**
     * @param mKiwiMonthAndDayListener 设置日历切换监听事件
     */
    public void setKiwiMonthAndDayListener(MonthChangedListener mKiwiMonthAndDayListener) {
        this.mKiwiMonthAndDayListener = mKiwiMonthAndDayListener;
    }

    /*************************************************************
     * 辅助方法
     ************************************************************/
    /**
     * Return today's DateTime
     *
     * @return
     */
    protected DateTime getToday() {
        // Cached on first use, so a long-lived fragment keeps the date it first saw.
        if (mToday == null) {
            mToday = CalendarHelper.convertDateToDateTime(new Date());
        }

        return mToday;
    }

    /*************************************************************
     * MonthViewPager.OnMonthChangedListener
     ************************************************************/
    @Override
    public void onNextMonth() {
        // The listener is used without a null check, so it must be set before the user can page.
        mKiwiMonthAndDayListener.onChangeMonth(mCurrentDay.getDay(), mCurrentDay.getMonth(), mCurrentDay.getYear());
    }

    @Override
    public void onPrevMonth() {
        mKiwiMonthAndDayListener.onChangeMonth(mCurrentDay.getDay(), mCurrentDay.getMonth(), mCurrentDay.getYear());
    }

    private void changeMonth(){
        // Starts from the first of today's month at the beginning of the day; with offset 2 and
        // today in May, mCurrentDay becomes the first of July.
        Calendar firstDayOfTodayMonth = Calendar.getInstance();
        firstDayOfTodayMonth.set(Calendar.DAY_OF_MONTH, 1);
        Date beginOf = LangUtils.cc_dateByMovingToBeginningOfDay(firstDayOfTodayMonth.getTime());
        int offSet = mPosition - 1400;
        if(offSet > 0){
            // The day is always 1, so the LastDay overflow rule never clips it.
            mCurrentDay = CalendarHelper.convertDateToDateTime(beginOf).plus(0,offSet,0,0,0,0,0, DateTime.DayOverflow.LastDay);
        }else if(offSet < 0){
            mCurrentDay = CalendarHelper.convertDateToDateTime(beginOf).minus(0,-offSet,0,0,0,0,0, DateTime.DayOverflow.LastDay);
        }else{
            mCurrentDay = CalendarHelper.convertDateToDateTime(beginOf);
        }

        // The three pages are rebound later through ViewUtils.post, not during this call.
        ViewUtils.post(new Runnable() {
            @Override
            public void run() {
                mMonthViewsList.get(0).setPosition(mPosition - 1);
                mMonthViewsList.get(0).initData();
                mMonthViewsList.get(1).setPosition(mPosition);
                mMonthViewsList.get(1).initData();
                mMonthViewsList.get(2).setPosition(mPosition+1);
                mMonthViewsList.get(2).initData();
            }
        });

    }
    @Override
    public void onPrepareNextMonth() {
        // mPosition must change before changeMonth, which derives the month from it.
        mPosition++;
        changeMonth();

    }

    @Override
    public void onPreparePrevMonth() {
        mPosition--;
        changeMonth();
    }

}
