/*
 * Hosts the swipeable week strip and maps each page index to a week: page 6000 holds today's week,
 * and each step adds or removes 7 days. When a swipe settles on a new page, onChangeWeek reports
 * the first date of that week; jumps made by moveToDate skip this report. Cell taps update
 * mCurrentDay and are forwarded to onSelectDate. Up or down drags that start on the strip are
 * replayed into the KiwiDrawerLayout set through setSlidingLayout.
 */
package com.draviria.home.week;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import cn.teltelix.calendar.R;

import com.draviria.utils.CalendarHelper;
import com.draviria.utils.FixedSpeedScroller;
import com.draviria.utils.KiwiDutyRestSelectDateHelper;
import com.draviria.utils.LogUtils;
import com.draviria.view.KiwiDrawerLayout;

import hirondelle.date4j.DateTime;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

/**
 * This fragment holds a WeekNewViewPager to host the swipable, tappable, and
 * recreatable week views.
 * 
 * 
 */
public class WeekNewPagerFragment extends Fragment {

	private WeekNewViewPager mKiwiWeekViewPager;
	private WeekNewListener mKiwiWeekAndDayListener;
	public final static String START_DAY_OF_WEEK = "startDayOfWeek";
	public final static String CELL_HEIGHT_WIDTH = "width_height";
	/**
	 * Cached on the first getToday call and never refreshed, so page 6000 stays the week of that
	 * first day.
	 */
	private DateTime mToday;
	private WeekNewPagerAdapter mNewKiwiWeekPagerAdapter;
	private int mStartDayOfWeek = Calendar.MONDAY;
	private int mCellWidth = 0;
	private int mCellHeight = 0;
	/**
	 * Set by moveToDate. While true, the idle state after a page change skips onChangeWeek and
	 * clears the flag; onPageScrolled and refreshView also clear it.
	 */
	private volatile boolean bMoveToDate = false;
	private WeekNewView.OnCellClickListener mOnCellClickListener;

	private DateTime mCurrentDay;

	/** The drawer that takes the up/down drags made on this week strip. */
	private KiwiDrawerLayout mSlidingLayout;
	/** True while an up/down drag on the strip is handed to mSlidingLayout. */
	private volatile boolean bUpOrDown = false;
	private boolean bLeftOrRight = false;
	private MotionEvent mDownEvent;

	public WeekNewPagerFragment() {
		mCurrentDay = getToday();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Arguments must be read before the adapter below is given the cell size and first
		// weekday.
		retrieveInitialArgs();
		View view = inflater.inflate(R.layout.week_new_pager_fragment,
				container, false);
		mKiwiWeekViewPager = (WeekNewViewPager) view
				.findViewById(R.id.week_new_pager);
		// replace default mScroller to set scroll speed

		try {
			// Uses reflection to swap ViewPager's private mScroller for FixedSpeedScroller. If the
			// field cannot be found or set, the default scroller stays and the error is ignored.
			Field mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			Interpolator sInterpolator = new DecelerateInterpolator();
			FixedSpeedScroller scroller = new FixedSpeedScroller(
					mKiwiWeekViewPager.getContext(), sInterpolator);
			mScroller.set(mKiwiWeekViewPager, scroller);
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}
		mNewKiwiWeekPagerAdapter = new WeekNewPagerAdapter(
				getChildFragmentManager());

		mNewKiwiWeekPagerAdapter.setData(mCellWidth, mCellHeight,
				mStartDayOfWeek, getDateCellClickListener());
		mKiwiWeekViewPager.setAdapter(mNewKiwiWeekPagerAdapter);

		mKiwiWeekViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			volatile boolean isPageChanged = false;

			public void onPageScrolled(int arg0, float arg1, int arg2) {
				bMoveToDate = false;
			}

			public void onPageSelected(final int arg) {
				isPageChanged = true;
			}

			public void onPageScrollStateChanged(int state) {
				switch (state) {
				case ViewPager.SCROLL_STATE_IDLE: {
					// Fires only when a page was selected since the last idle state. For example,
					// item 6002 gives today plus 14 days, moved back to the first day of that
					// week.
					if (isPageChanged && mKiwiWeekAndDayListener != null) {
						if (!bMoveToDate) {
							mCurrentDay = CalendarHelper
									.getFirstDateOfThisWeek(getToday().plusDays(
											7 * (mKiwiWeekViewPager
													.getCurrentItem() - 6000)),
											mStartDayOfWeek);
							LogUtils.d("NewKiwiWeekPagerFragment onChangeWeek setCalendarDateTime day=%s;month=%s;year=%s",
									mCurrentDay.getDay(),
									mCurrentDay.getMonth(),
									mCurrentDay.getYear());
							mKiwiWeekAndDayListener.onChangeWeek(
									mCurrentDay.getDay(),
									mCurrentDay.getMonth(),
									mCurrentDay.getYear());
						} else {
							bMoveToDate = false;
						}
					}
					// The flag is reset on every idle state; the case then falls through to
					// default, which only breaks.
					isPageChanged = false;
				}
				default: {
					break;
				}
				}
			}
		});

		mKiwiWeekViewPager.setUpOrDownListener(getUpOrDownListener());

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private void retrieveInitialArgs() {
		Bundle b = getArguments();
		if (b != null) {
			// Width and height both read the one key CELL_HEIGHT_WIDTH, so cells are square, and
			// both are -1 when the key is absent.
			setCellWidth(b.getInt(WeekNewPagerFragment.CELL_HEIGHT_WIDTH, -1));
			setCellHeight(b.getInt(WeekNewPagerFragment.CELL_HEIGHT_WIDTH, -1));
			mStartDayOfWeek = b.getInt(WeekNewPagerFragment.START_DAY_OF_WEEK,
					Calendar.SUNDAY);
			// Values above SATURDAY (7) wrap modulo 7, e.g. 8 becomes 1 (SUNDAY) and 9 becomes 2
			// (MONDAY).
			if (mStartDayOfWeek > Calendar.SATURDAY) {
				mStartDayOfWeek = mStartDayOfWeek % 7;
			}
		}
	}

	public void moveToDate(Date date) {
		// A date outside the shown week moves the pager, without animation, to page 6000 plus the
		// week gap from today, and bMoveToDate keeps that move from being reported as a swipe.
		if (!CalendarHelper.isInThisWeek(date, mCurrentDay, mStartDayOfWeek)) {
			mCurrentDay = CalendarHelper
					.convertDateToDateTime(date);
			int gap = CalendarHelper.weeksBetweenDate(date,
					CalendarHelper.convertDateTimeToDate(mToday),
					mStartDayOfWeek);

			bMoveToDate = true;
			mKiwiWeekViewPager.setCurrentItem(gap + 6000, false);
		}
		refreshCurrentView(true);
	}

	/**
	 * instantiateItem returns the adapter's existing fragment for the current index, or creates
	 * one. The view is null until that fragment's onCreate runs, hence the checks.
	 */
	private void refreshCurrentView(boolean bForceUpdate) {
		if (mNewKiwiWeekPagerAdapter != null) {
			WeekNewFragment weekNewFragment = (WeekNewFragment) mNewKiwiWeekPagerAdapter
					.instantiateItem(mKiwiWeekViewPager,
							mKiwiWeekViewPager.getCurrentItem());
			if (weekNewFragment != null) {
				WeekNewView weekNewView = weekNewFragment.getGridView();
				if (weekNewView != null) {
					weekNewView.updateTips(bForceUpdate);
					weekNewView.updateCells(KiwiDutyRestSelectDateHelper.getSelectedDay(), bForceUpdate);
				}
			}
		}
	}

	public void refreshView(Date date,boolean bForceUpdate) {
		// A date in the shown week only redraws it; any other date is handled by moveToDate.
		if (CalendarHelper.isInThisWeek(date, mCurrentDay, mStartDayOfWeek)) {
			refreshCurrentView(bForceUpdate);
			bMoveToDate = false;
		} else {
			moveToDate(date);
		}
	}

	private WeekNewView.OnCellClickListener getDateCellClickListener() {

		if (mOnCellClickListener == null) {
			// Created lazily and cached, so the adapter and every page share one listener
			// instance.
			mOnCellClickListener = new WeekNewView.OnCellClickListener() {
				@Override
				public void onCellClick(DateTime date) {
					if (mKiwiWeekAndDayListener != null) {
						Date sDate = CalendarHelper
								.convertDateTimeToDate(date);
						mCurrentDay = date;
						mKiwiWeekAndDayListener.onSelectDate(sDate, null);
					}
				}
			};
		}
		return mOnCellClickListener;
	}

	/**
	 * A drag that starts on the strip and goes up or down more than sideways is handed to the
	 * drawer (with its down event first); the day cells get a cancel and the strip does not page.
	 */
	private View.OnTouchListener getUpOrDownListener() {
		// Movement must exceed the platform touch slop before a drag counts as vertical or
		// horizontal.
		final int touchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				if (mSlidingLayout == null) {
					return false;
				}
				switch (ev.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// A copy of the down event is kept so it can be replayed to the drawer later;
					// the previous copy is recycled first.
					if (mDownEvent != null) {
						mDownEvent.recycle();
					}
					mDownEvent = MotionEvent.obtain(ev);
					bUpOrDown = false;
					bLeftOrRight = false;
					return false;
				case MotionEvent.ACTION_MOVE:
					if (bUpOrDown) {
						mSlidingLayout.onTouchEvent(ev);
						return true;
					}
					if (bLeftOrRight || mDownEvent == null) {
						return false;
					}
					float dx = Math.abs(ev.getRawX() - mDownEvent.getRawX());
					float dy = Math.abs(ev.getRawY() - mDownEvent.getRawY());
					// With slop 16, dx 5 and dy 20 hands the gesture to the drawer. With dx 20 and
					// dy 10, the drag is marked sideways and the rest of the gesture is left to
					// the pager.
					if (dy > touchSlop && dy > dx) {
						mSlidingLayout.onTouchEvent(mDownEvent);
						mSlidingLayout.onTouchEvent(ev);
						// Set after handing over: the drawer's startSliding callback resets it.
						bUpOrDown = true;
						return true;
					} else if (dx > touchSlop) {
						bLeftOrRight = true;
					}
					return false;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// The drawer gets the final event and the hand-over ends.
					if (bUpOrDown) {
						mSlidingLayout.onTouchEvent(ev);
						bUpOrDown = false;
						return true;
					}
					return false;
				default:
					// Other actions, such as extra pointers, are consumed only while a hand-over
					// is active.
					return bUpOrDown;
				}
			}
		};
	}

	public void setSlidingLayout(KiwiDrawerLayout slidingLayout) {
		mSlidingLayout = slidingLayout;
	}

	/**
	 * false ends the hand-over of the strip's up/down drag to the drawer (called when the drawer
	 * starts or finishes sliding).
	 */
	public void setUpOrDown(boolean upOrDown) {
		bUpOrDown = upOrDown;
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

	public WeekNewListener getKiwiWeekAndDayListener() {
		return mKiwiWeekAndDayListener;
	}

	public void setKiwiWeekAndDayListener(
			WeekNewListener kiwiWeekAndDayListener) {
		this.mKiwiWeekAndDayListener = kiwiWeekAndDayListener;
	}

	/**
	 * Lazily caches today's date.
	 */
	protected DateTime getToday() {
		if (mToday == null) {
			mToday = CalendarHelper.convertDateToDateTime(new Date());
		}
		return mToday;
	}

}
