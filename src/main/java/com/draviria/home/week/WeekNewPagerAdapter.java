/*
 * Supplies 12000 week pages, each a new WeekNewFragment given the shared cell size, first weekday
 * and cell listener. With 6000 as the current week, this allows about 6000 weeks of paging either
 * way.
 */
package com.draviria.home.week;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.draviria.utils.LogUtils;

import java.util.Calendar;

public class WeekNewPagerAdapter extends FragmentStatePagerAdapter {

	private int mCellWidth = 0;
	private int mCellHeight = 0;
	private int mStartDayOfWeek = Calendar.MONDAY;
	private WeekNewView.OnCellClickListener mOnCellClickListener;

	public WeekNewPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void setData(int cellWidth, int cellHeight, int startDayOfWeek,
			WeekNewView.OnCellClickListener onCellClickListener) {
		this.mCellHeight = cellHeight;
		this.mCellWidth = cellWidth;
		this.mStartDayOfWeek = startDayOfWeek;
		this.mOnCellClickListener = onCellClickListener;
	}

	@Override
	public Fragment getItem(int position) {
		LogUtils.d("aaaaaaa WeekNewFragment f = new WeekNewFragment(position = %s);",position);
		WeekNewFragment f = new WeekNewFragment(position);
		f.setData(mCellWidth, mCellHeight, mStartDayOfWeek);
		f.setOnCellClickListener(mOnCellClickListener);
		return f;
	}

	@Override
	public int getCount() {
		return 12000;
	}

	@Override
	public int getItemPosition(Object object) {
		LogUtils.d("aaaaaaa WeekNewPagerAdapter getItemPosition");
		// POSITION_NONE makes every notifyDataSetChanged rebuild all live pages.
		return POSITION_NONE;
	}
}
