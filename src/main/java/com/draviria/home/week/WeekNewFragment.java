/*
 * Fragment that owns one WeekNewView page of the week pager. The page position and cell geometry
 * come from the constructor and setData, or from the saved state after the system recreates it.
 * onCreate builds the view once, and onCreateView hands the same instance back each time. Pause,
 * resume and destroy are passed on to the view's timer, tip and cleanup methods.
 */
package com.draviria.home.week;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;

/**
 * This fragment holds a WeekNewView to be shown in a ViewPager of
 * WeekNewPagerFragment.
 * 
 */
public class WeekNewFragment extends Fragment {

	private WeekNewView mGridView;

	private int mCellWidth = 0;
	private int mCellHeight = 0;
	private int mStartDayOfWeek = Calendar.MONDAY;
	private WeekNewView.OnCellClickListener mOnCellClickListener;
	/**
	 * Default page index; the pager fragment treats index 6000 as the week containing today.
	 */
	private int mPosition = 6000;

	public WeekNewFragment() {
	}

	/**
	 * When the system recreates the fragment it uses the no-arg constructor, so onCreate takes
	 * the position, cell sizes and first weekday back from the saved state.
	 */
	public WeekNewFragment(int pos) {
		this.mPosition = pos;
	}

	public WeekNewView getGridView() {
		return mGridView;
	}

	public void setGridView(WeekNewView gridView) {
		this.mGridView = gridView;
	}

	/**
	 * Must be called before onCreate, because the view is built there from these values.
	 */
	public void setData(int cellWidth, int cellHeight, int startDayOfWeek) {
		mCellHeight = cellHeight;
		mCellWidth = cellWidth;
		mStartDayOfWeek = startDayOfWeek;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mPosition = savedInstanceState.getInt("week_position", mPosition);
			mCellWidth = savedInstanceState.getInt("week_cell_width", mCellWidth);
			mCellHeight = savedInstanceState.getInt("week_cell_height", mCellHeight);
			mStartDayOfWeek = savedInstanceState.getInt("week_start_day", mStartDayOfWeek);
		}

		// The view is made here rather than in onCreateView, so it outlives view teardown and
		// keeps its state across it.
		mGridView = new WeekNewView(getActivity(), mPosition, mCellWidth,
				mCellHeight, mStartDayOfWeek);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("week_position", mPosition);
		outState.putInt("week_cell_width", mCellWidth);
		outState.putInt("week_cell_height", mCellHeight);
		outState.putInt("week_start_day", mStartDayOfWeek);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The listener is attached on each view creation, and only when one has been set.
		if (mOnCellClickListener != null) {
			mGridView.setOnCellClickListener(mOnCellClickListener);
		}

		// A View can have only one parent, so the view is removed from any earlier parent before
		// it is returned.
		ViewGroup parent = (ViewGroup) mGridView.getParent();
		if (parent != null) {
			parent.removeView(mGridView);
		}
		return mGridView;
	}

	public WeekNewView.OnCellClickListener getOnCellClickListener() {
		return mOnCellClickListener;
	}

	public void setOnCellClickListener(WeekNewView.OnCellClickListener onCellClickListener) {
		this.mOnCellClickListener = onCellClickListener;
	}

	public int getCellWidth() {
		return mCellWidth;
	}

	public void setCellWidth(int cellWidth) {
		this.mCellWidth = cellWidth;
	}

	public int getCellHeight() {
		return mCellHeight;
	}

	public void setCellHeight(int cellHeight) {
		this.mCellHeight = cellHeight;
	}

	@Override
	public void onPause() {
		// The view stops its timer while the fragment is paused and refreshes its tip on resume.
		if (mGridView != null) {
			mGridView.clearTimer();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		if (mGridView != null) {
			mGridView.refreshTip();
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mGridView != null) {
			// Cleanup runs after the superclass call, and only if onCreate built a view.
			mGridView.doDestory();
		}
	}
}
