/*
 * Supplies a fresh MonthNewFragment for each of 2800 pages, passing every page the same cell size,
 * first weekday and cell click listener. Because getItemPosition always answers POSITION_NONE,
 * notifyDataSetChanged makes the pager drop and rebuild every page it holds.
 */
package com.draviria.home.month;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.draviria.utils.LogUtils;
import com.draviria.home.month.self.MonthView;

import java.util.Calendar;

/**
 * New Kiwi month pager adapter
 */
public class MonthNewPagerAdapter extends FragmentStatePagerAdapter {
    private int mCellWidth = 0;
    private int mCellHeight = 0;
    private MonthView.OnCellClickListener mOnCellClickListener;
    private int mStartDayOfWeek = Calendar.MONDAY;
    
    public MonthNewPagerAdapter(FragmentManager fm) {
        super(fm);
    }
    
    /**
     * Only pages created after this call get the new values; fragments that already exist keep
     * what they were given.
     */
    public void setData(int iCurrentCellWidth,int iCurrentCellHeight,int iCurrentStartDayOfWeek,
                        MonthView.OnCellClickListener onCellClickListener){
        mCellHeight = iCurrentCellHeight;
        mCellWidth = iCurrentCellWidth;
        mStartDayOfWeek = iCurrentStartDayOfWeek;
        mOnCellClickListener = onCellClickListener;
    }

    @Override  
    public Fragment getItem(int position) {
        LogUtils.d("aaaaaaa MonthNewFragment f = new MonthNewFragment(position = %s);",position);
        MonthNewFragment f = new MonthNewFragment(position);
        f.setData(mCellWidth, mCellHeight, mStartDayOfWeek);
        f.setOnCellClickListener(mOnCellClickListener);
        return f;
    }

    @Override
    public int getCount() {
        // With page 1400 standing for the current month, 2800 pages give 1400 months, about 116
        // years, on each side.
        return 2800;
    }

    @Override
    public int getItemPosition(Object object) {
        LogUtils.d("aaaaaaa MonthNewPagerAdapter getItemPosition");
        // POSITION_NONE marks every page as stale, so a data change recreates each visible page
        // through getItem.
        return POSITION_NONE;
    }
}
