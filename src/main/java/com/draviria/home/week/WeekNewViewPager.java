package com.draviria.home.week;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pager of the week strip. WeekNewPagerFragment counts pages from the adapter's centre (6000 =
 * today's week), so the pager opens on that centre when the adapter is set. An up/down listener
 * sees every touch first; once it returns true the gesture is taken from the day cells and the
 * pager and stays with the listener.
 */
public class WeekNewViewPager extends ViewPager {

	private OnTouchListener mUpOrDownListener;

	public WeekNewViewPager(Context context) {
		super(context);
	}

	public WeekNewViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter != null) {
			setCurrentItem(adapter.getCount() / 2, false);
		}
	}

	public void setUpOrDownListener(OnTouchListener listener) {
		mUpOrDownListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mUpOrDownListener != null && mUpOrDownListener.onTouch(this, ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mUpOrDownListener != null && mUpOrDownListener.onTouch(this, ev)) {
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
