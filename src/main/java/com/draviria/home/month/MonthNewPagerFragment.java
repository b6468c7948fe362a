/*
 * Hosts a ViewPager of month pages in which page 1400 is the month containing the fragment's fixed
 * "today", and each page away from it moves one month. Cell size and first weekday come from the
 * arguments and are passed to each page through the adapter. When a swipe settles on a new page,
 * the listener computes the first day of that month and reports it through onChangeMonth.
 * moveToDate jumps to a month from code and sets bMoveToDate so that this report is skipped. Cell
 * clicks update mCurrentDay for a matching month and are forwarded as onSelectDate.
 */
package com.draviria.home.month;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import cn.teltelix.calendar.R;

import com.draviria.utils.CalendarHelper;
import com.draviria.utils.FixedSpeedScroller;
import com.draviria.utils.KiwiDutyRestSelectDateHelper;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.home.month.self.MonthView;

import hirondelle.date4j.DateTime;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

public class MonthNewPagerFragment extends Fragment {
    /** cell width and height */
    public final static String CELL_HEIGHT_WIDTH = "width_height";
    public final static String START_DAY_OF_WEEK = "startDayOfMonth";

    /**
     * Defaults used when no arguments are supplied.
     */
    private int mStartDayOfWeek = Calendar.MONDAY;
    private int mCellWidth = 0;
    private int mCellHeight = 0;
    
    /** Kiwi month view pager */
    private MonthNewViewPager mKiwiMonthViewPager;
    
    /** New Kiwi month pager adapter */
    private MonthNewPagerAdapter mNewKiwiMonthPagerAdapter;
    
    /** today as DateTime */
    private DateTime mToday;
    
    /** the date for current month */
    private DateTime mCurrentDay = getToday();

    /**
     * Built once by getDateCellClickListener and shared by the adapter and every page.
     */
    private MonthView.OnCellClickListener mOnCellClickListener;

    /** Kiwi month and day listener */
    private MonthNewListener mKiwiMonthAndDayListener;

    /* flag for judging whether month has been moved to one date */
    private volatile boolean bMoveToDate = false;

    /**
     * The arguments must be read before the adapter is created, because setData copies the cell
     * size and first weekday at that point.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        retrieveInitialArgs();
        View view = inflater.inflate(R.layout.month_new_pager_fragment, container, false);

        mKiwiMonthViewPager = (MonthNewViewPager) view.findViewById(R.id.new_month_pager);

        /* change the scroller of the view page */
        try {
            // Replaces ViewPager's private mScroller through reflection so page changes run with a
            // decelerating FixedSpeedScroller. If the field is missing or inaccessible, the
            // exception is ignored and the default scroller stays in place.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            Interpolator sInterpolator = new DecelerateInterpolator();
            FixedSpeedScroller scroller = new FixedSpeedScroller(mKiwiMonthViewPager.getContext(),
                    sInterpolator);
            mScroller.set(mKiwiMonthViewPager, scroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }

        // The child fragment manager makes the month pages belong to this fragment's lifecycle.
        mNewKiwiMonthPagerAdapter = new MonthNewPagerAdapter(getChildFragmentManager());
        mNewKiwiMonthPagerAdapter.setData(mCellWidth, mCellHeight, mStartDayOfWeek,
                getDateCellClickListener());
        mKiwiMonthViewPager.setAdapter(mNewKiwiMonthPagerAdapter);
        mKiwiMonthViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            /* move to another month by slide(not other ways) */
            volatile boolean isPageChanged = false;

            @Override
            public void onPageSelected(int position) {
                // Set only on a real page change, so a drag that settles back on the same page
                // reports nothing when the pager goes idle.
                isPageChanged = true;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Any scroll callback clears the programmatic-move flag set by moveToDate.
                bMoveToDate = false;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                case ViewPager.SCROLL_STATE_SETTLING:
                    break;
                case ViewPager.SCROLL_STATE_IDLE:
                    if (isPageChanged) {
                        isPageChanged = false;
                        if (null != mKiwiMonthAndDayListener) {
                            // A swipe reports the new month. A move made by moveToDate only uses
                            // up the flag, because the caller already chose the date.
                            if (!bMoveToDate) {
                                // The month comes from mToday, which page 1400 is tied to. For example,
                                // item 1403 gives offset 3, so 1 March becomes 1 June. Day 1 never
                                // overflows.
                                Calendar currenTime = Calendar.getInstance();
                                currenTime.setTime(CalendarHelper.convertDateTimeToDate(getToday()));
                                currenTime.set(Calendar.DAY_OF_MONTH, 1);
                                Date firstDayOfCurrentMonth = LangUtils.cc_dateByMovingToBeginningOfDay(currenTime
                                        .getTime());
                                
                                // The offset from page 1400 is the number of months to add
                                // (positive) or subtract (negative) from the first of today's
                                // month.
                                int iScrollPosition = mKiwiMonthViewPager.getCurrentItem()
                                        - 1400;
                                if (iScrollPosition > 0) {
                                    mCurrentDay = CalendarHelper.convertDateToDateTime(
                                            firstDayOfCurrentMonth).plus(0, iScrollPosition, 0, 0,
                                            0, 0, 0, DateTime.DayOverflow.LastDay);
                                } else if (iScrollPosition < 0) {
                                    mCurrentDay = CalendarHelper.convertDateToDateTime(
                                            firstDayOfCurrentMonth).minus(0, -iScrollPosition, 0, 0,
                                            0, 0, 0, DateTime.DayOverflow.LastDay);
                                } else {
                                    mCurrentDay = CalendarHelper
                                            .convertDateToDateTime(firstDayOfCurrentMonth);
                                }

                                // Passes day, month and year from date4j, where months run 1 to
                                // 12; the day is always 1 here.
                                mKiwiMonthAndDayListener.onChangeMonth(mCurrentDay.getDay(), 
                                        mCurrentDay.getMonth(), mCurrentDay.getYear());
                            } else {
                                bMoveToDate = false;
                            }

                            LogUtils.d("mKiwiMonthViewPager get2 %s",
                                    mKiwiMonthViewPager.getCurrentItem());
                        }
                    }
                    break;
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    
    /**
     * The single size argument sets both width and height, and is -1 when the key is absent. A
     * first weekday above 7 is reduced with % 7, e.g. 8 becomes 1. With no arguments the defaults
     * 0, 0 and MONDAY remain.
     */
    private void retrieveInitialArgs() {
        Bundle args = getArguments();
        if (args != null) {
            /** set cell width and height */
            mCellWidth = mCellHeight = args.getInt(CELL_HEIGHT_WIDTH, -1);
            mStartDayOfWeek = args.getInt(START_DAY_OF_WEEK, Calendar.MONDAY);
            if (mStartDayOfWeek > 7) {
                mStartDayOfWeek = mStartDayOfWeek % 7;
            }
        }
    }
    
    /**
     * mCurrentDay keeps the exact date given. The page is 1400 plus the month count from
     * LangUtils.monthsBetweenDate against mToday. The flag is set before setCurrentItem so the
     * page listener sees it, and the jump has no animation. The page that ends up current is then
     * refreshed with force.
     */
    public void moveToDate(Date date) {
        mCurrentDay = CalendarHelper.convertDateToDateTime(date);
        int iMonthNumber = (int) LangUtils.monthsBetweenDate(date,
                CalendarHelper.convertDateTimeToDate(mToday));
        bMoveToDate = true;

        /* move to that month */
        LogUtils.d("mKiwiMonthViewPager set %s",
                iMonthNumber + 1400);
        mKiwiMonthViewPager.setCurrentItem(iMonthNumber
                + 1400, false);
        LogUtils.d("mKiwiMonthViewPager get %s", mKiwiMonthViewPager.getCurrentItem());
        refreshCurrentView(true);
    }

    /**
     * if date is in the month 
     */
    private boolean isInThisMonth(Date date, DateTime currentMonth) {
        Date temp = CalendarHelper.convertDateTimeToDate(currentMonth);
        Calendar calendarOne = Calendar.getInstance();
        Calendar calendarTwo = Calendar.getInstance();
        calendarOne.setTime(date);
        calendarTwo.setTime(temp);
        if (calendarOne.get(Calendar.YEAR) == calendarTwo.get(Calendar.YEAR)
                && calendarOne.get(Calendar.MONTH) == calendarTwo.get(Calendar.MONTH)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Refresh the tip for detail tips for current month
     * 
     * @param bForceUpdate
     */
    private void refreshCurrentView(boolean bForceUpdate){
        LogUtils.d("refresh month +++++++++++");
        if (mNewKiwiMonthPagerAdapter != null) {
            MonthNewFragment month = ((MonthNewFragment)mNewKiwiMonthPagerAdapter.instantiateItem(
                    mKiwiMonthViewPager, mKiwiMonthViewPager.getCurrentItem()));
            if (month != null) {
                MonthView grid = month.getGridView();
                if (grid != null) {
                    grid.updateTips(bForceUpdate);
                    grid.updateCells(KiwiDutyRestSelectDateHelper.getSelectedDay(), bForceUpdate);
                }
            }
        }
    }
    
    /**
     * Refresh the tip for detail tips for current month
     *
     * @param date
     * @param bForceUpdate
     */
    public void refreshView(Date date, boolean bForceUpdate) {
        /* move to another month directly if not the same month */
        if (isInThisMonth(date, mCurrentDay)) {
            refreshCurrentView(bForceUpdate);
            bMoveToDate = false;
        } else {
            moveToDate(date);
        }
    }
    
    /**
     * Get click listener for the cells in the month view
     */
    private MonthView.OnCellClickListener getDateCellClickListener() {
        if (null != mOnCellClickListener) {
            return mOnCellClickListener;
        }

        mOnCellClickListener = new MonthView.OnCellClickListener() {
            @Override
            public void onCellClick(DateTime dateTime) {
                if (mKiwiMonthAndDayListener != null) {
                    Date dateTemp = CalendarHelper.convertDateTimeToDate(dateTime);
                    DateTime dateNow = CalendarHelper.convertDateToDateTime(dateTemp);
                    // Only the month number is compared, not the year, before mCurrentDay follows
                    // the clicked date. The listener always receives the date with a null view,
                    // and nothing happens when no listener is set.
                    if (dateNow.getMonth() == mCurrentDay.getMonth()) {
                        mCurrentDay = dateTime;
                    }
                    mKiwiMonthAndDayListener.onSelectDate(dateTemp, null);
                }
            }
        };
        return mOnCellClickListener;
    }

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

    public MonthNewListener getKiwiMonthAndDayListener() {
        return mKiwiMonthAndDayListener;
    }

    public void setKiwiMonthAndDayListener(MonthNewListener kiwiMonthAndDayListener) {
        this.mKiwiMonthAndDayListener = kiwiMonthAndDayListener;
    }
    
    /**
     * mToday is cached on first use and never refreshed, so page 1400 stays tied to the day the
     * fragment was built. mCurrentDay's field initializer calls this during construction, which is
     * why moveToDate can read mToday directly.
     */
    protected DateTime getToday() {
        if (mToday == null) {            
            mToday = CalendarHelper.convertDateToDateTime(new Date());            
        }
        return mToday;
    }
}
