/*
 * Shows one month as a grid of tappable date cells, each with a caption, selection, today,
 * holiday, duty/rest and event markers. initData turns the page position into a month, takes that
 * month's full-week date list and caption data from MonthViewCache or builds them, then creates
 * the cells and sets their state. updateCells reads mTipDataList by the same row-major index as
 * the cells, so updateTips must run before it. A Timer cycles the caption of any cell that has
 * several captions, and a short tap selects a date and reports it to the listener.
 */
package com.draviria.home.month.self;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import cn.teltelix.calendar.R;

import com.draviria.home.month.KiwiDateCellTipData;
import com.draviria.home.month.MonthViewCache;
import com.draviria.utils.CalendarHelper;
import com.draviria.utils.KiwiDutyRestSelectDateHelper;
import com.draviria.utils.KiwiEventsCountHelper;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.Lunar;
import com.draviria.utils.ViewUtils;
import com.draviria.view.KiwiDateCell;

import hirondelle.date4j.DateTime;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MonthView extends View {

	/**
	 * First day of the month this page shows, at the start of the day.
	 */
	protected DateTime mCurrentDateTime;
	protected int mStartDayOfWeek;
	/**
	 * Row-major dates for whole weeks; index r * 7 + c belongs to cell row r, column c.
	 */
	protected ArrayList<DateTime> mDatetimeList;
	/**
	 * Caption data kept parallel to mDatetimeList, one entry per date in the same order.
	 */
	protected ArrayList<KiwiDateCellTipData> mTipDataList = new ArrayList<KiwiDateCellTipData>();
	/**
	 * Runs on its own thread; each refreshTip call replaces it.
	 */
	protected Timer mRefreshTipTimer = null;

	/**
	 * Position at ACTION_DOWN and the latest position, compared on ACTION_UP to tell a tap from a
	 * drag.
	 */
	private float lastX, lastY, nowX, nowY;
	
	private int mPosition; //页数
	private double density;	//屏幕密度
	private int mCellWidth = 0;
	private int mCellHeight = 0;
	/**
	 * Built once by initCells with mDatetimeList.size() / 7 rows of 7 cells; later calls only
	 * rebind dates.
	 */
	private KiwiDateCell[][] mCells = null;
	protected DateTime mToday;
	/**
	 * Last time passed to updateCells, so a repeat call without bUpdate can be skipped.
	 */
	private DateTime mSelectedTime;//当前选中的时间
	
	private OnCellClickListener mOnCellClickListener = null;
	
	protected Context mContext;

	/**
	 * initData runs last because it needs the sizes, the start day and density, which is passed to
	 * every cell.
	 */
	public MonthView(Context context, int position, int cellWidth, int cellHeight, int startDayOfWeek) {
		super(context);
		
		mPosition = position;
		mCellWidth = cellWidth;
		mCellHeight = cellHeight;
		mStartDayOfWeek = startDayOfWeek;
		mContext = context;
		
    	density = getResources().getDisplayMetrics().density;
		
		initData();
	}
	
	public int getPosition(){
		return this.mPosition;
	}
	
	public void setPosition(int position){
		this.mPosition=position;
	}

	/**
	 * The cache is the shared MonthViewCache instance, so clearing it drops cached dates and
	 * captions for every page.
	 */
	public void doDestory() {
		clearTimer();
		MonthViewCache.getInstance().clearCache();
	}
	
	public void clearTimer(){
		if (mRefreshTipTimer != null) {
			mRefreshTipTimer.cancel();
			mRefreshTipTimer = null;
		}
	}
	
	public ArrayList<DateTime> getDatetimeList() {
		return mDatetimeList;
	}

	/**
	 * Order matters: initCells needs the date list, and updateCells reads the captions that
	 * updateTips fills.
	 */
	public void initData() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, 1);
		Date dt=LangUtils.cc_dateByMovingToBeginningOfDay(cal.getTime());
		
		// 1400 is the position of the current month
		int incMonth=mPosition - 1400;

		// Example: position 1402 gives incMonth 2, two months after the current month; 1398 gives
		// -2. Day 1 exists in every month, so DayOverflow.LastDay never has to clamp.
		if (incMonth > 0) {
			//当前时间向后移动月份
			mCurrentDateTime = CalendarHelper.convertDateToDateTime(dt).plus(0, incMonth, 0, 0, 0, 0, 0, DateTime.DayOverflow.LastDay);
			
		} else if (incMonth < 0) {
			mCurrentDateTime = CalendarHelper.convertDateToDateTime(dt).minus(0, -incMonth, 0, 0, 0, 0, 0, DateTime.DayOverflow.LastDay);
			
		} else {
			mCurrentDateTime = CalendarHelper.convertDateToDateTime(dt);
		}

		// 取月视图
		mDatetimeList = MonthViewCache.getInstance().getDateTimeList(mCurrentDateTime);

		// A missing list, or one shorter than four weeks, is rebuilt and stored back in the cache.
		if (mDatetimeList == null || mDatetimeList.size()<28) {
			mDatetimeList = CalendarHelper.getFullWeeks(mCurrentDateTime.getMonth(), mCurrentDateTime.getYear(), mStartDayOfWeek, true);
			MonthViewCache.getInstance().putDateTimeList(mCurrentDateTime, mDatetimeList);
		}else{
			LogUtils.d("////////// MonthViewCache mCurrentDateTime=%s",mCurrentDateTime);
		}
		
		initCells();
		updateTips();
		updateCells(KiwiDutyRestSelectDateHelper.getSelectedDay(), true);
	}

	/**
	 * With bForceUpdate, every caption is recomputed even when cached and the cache entry is
	 * overwritten.
	 */
	public void updateTips(boolean bForceUpdate) {
		mTipDataList.clear();

		for (DateTime dt : mDatetimeList) {
			KiwiDateCellTipData tipData = MonthViewCache.getInstance().getTipData(dt);

			if (tipData == null || bForceUpdate) {
				tipData = getStrTip(dt);
				mTipDataList.add(tipData);

				MonthViewCache.getInstance().putTipData(dt, tipData);
			}
			else {
				mTipDataList.add(tipData);
			}
		}

	}

	public void updateTips() {
		updateTips(false);
	}

	/**
	 * The array size is fixed by the first call; later calls reuse the same cells and reset their
	 * date and default paints.
	 */
	public void initCells() {
		if(mCells==null){
			int[] dim={mDatetimeList.size()/7,7};
			mCells=(KiwiDateCell[][]) Array.newInstance(KiwiDateCell.class,dim);
			
			// rc moves right one cell width per column, then down one row and back to the left
			// edge. With cells 100 by 80, row 1 column 2 spans left 200, top 80.
			RectF rc = new RectF(0, 0, mCellWidth, mCellHeight);
			for (int r = 0; r < mCells.length; r++) {
				for (int c = 0; c < mCells[r].length; c++) {
					mCells[r][c] = new KiwiDateCell(mDatetimeList.get(r * 7 + c), new RectF(rc),KiwiDutyRestSelectDateHelper.getContentPaintBlack(), KiwiDutyRestSelectDateHelper.getTipPaintGray(),density);
					rc.offset(mCellWidth, 0);
				}
				rc.offset(0, mCellHeight);
				rc.left=0;
				rc.right=mCellWidth;
			}
		}
		
		for (int r = 0; r < mCells.length; r++) {
			for (int c = 0; c < mCells[r].length; c++) {
				KiwiDateCell kdc=mCells[r][c];
				kdc.setDate(mDatetimeList.get(r * 7 + c));
				kdc.setContentPaint(KiwiDutyRestSelectDateHelper.getContentPaintBlack());
				kdc.setTipPaint(KiwiDutyRestSelectDateHelper.getTipPaintGray());
			}
		}
	}

	/**
	 * A forced call always repaints; otherwise the call is skipped when the time matches the
	 * current selection.
	 */
	public void updateCells(DateTime time, boolean bUpdate) {
		if (mCells == null || (!bUpdate && time.equals(mSelectedTime))) {
			LogUtils.d("updateCells dddddddd");
			return;
		}

		mSelectedTime = time;
		
		for (int r = 0; r < mCells.length; r++) {
			for (int c = 0; c < mCells[r].length; c++) {
				// date4j numbers Sunday 1 and Saturday 7, so weekend text is green; days outside
				// the month are then set to gray further down.
				DateTime dateTime = mCells[r][c].getDate();
				//设置周六周日颜色
				if (dateTime.getWeekDay() == 7 || dateTime.getWeekDay() == 1)
					mCells[r][c].setContentPaint(KiwiDutyRestSelectDateHelper.getContentPaintGreen());
				else
					mCells[r][c].setContentPaint(KiwiDutyRestSelectDateHelper.getContentPaintBlack());
				//自动设置灰色
				if (dateTime.getMonth() == mCurrentDateTime.getMonth()){
					//当前月份
					mCells[r][c].setActiveMonth(true);
				}
				else {
					//不是当前月份，字体为浅灰色
					mCells[r][c].setActiveMonth(false);
					mCells[r][c].setContentPaint(KiwiDutyRestSelectDateHelper.getContentPaintGray());
				}
				
				//设置假期
				if(mTipDataList.get(r * 7 + c).bIsHoliday){
					// bIsHoliday is true whenever getStrTip found any holiday, term or birthday,
					// and then the caption is green.
					mCells[r][c].setHoliday(true);
					mCells[r][c].setTipPaint(KiwiDutyRestSelectDateHelper.getTipPaintGreen());
				}else{
					mCells[r][c].setHoliday(false);
					mCells[r][c].setTipPaint(KiwiDutyRestSelectDateHelper.getTipPaintGray());
				}
				
				//设置字符串提示
				String strTip = LangUtils.getFirstObj(mTipDataList.get(r * 7 + c).listTip);
				// The first caption is shown at first; refreshTip's timer moves through the rest.
				if (strTip == null)
					strTip = "";
				mCells[r][c].setStrTip(strTip);
				//设置日历下面的标记（是否今天）
				if (dateTime.equals(getToday())) {
					// getToday is cached and changes only after updateToday.
					mCells[r][c].setToday(true);
					mCells[r][c].setTodayCirclePaint(KiwiDutyRestSelectDateHelper.getTodayCirclePaint());
				} else {
					mCells[r][c].setToday(false);
					mCells[r][c].setTodayCirclePaint(null);
				}
				//设置日历的值班
				if(KiwiDutyRestSelectDateHelper.getDutyHashMap().containsKey(dateTime)){
					// Duty and rest marks depend only on whether the date is a key in the helper's
					// maps.
					mCells[r][c].setDuty(true);
					mCells[r][c].setBitmapWork(KiwiDutyRestSelectDateHelper.getBitmapWork());
				}else{
					mCells[r][c].setDuty(false);
					mCells[r][c].setBitmapWork(null);
				}
				//设置日历的休息
				if(KiwiDutyRestSelectDateHelper.getRestHashMap().containsKey(dateTime)){
					mCells[r][c].setRest(true);
					mCells[r][c].setBitmapRest(KiwiDutyRestSelectDateHelper.getBitmapRest());
				}else{
					mCells[r][c].setRest(false);
					mCells[r][c].setBitmapRest(null);
				}
				
				//设置选中
				if (( mCurrentDateTime.getMonth() == mSelectedTime.getMonth()&& dateTime.equals(mSelectedTime))
						|| (mCurrentDateTime.getMonth()!= mSelectedTime.getMonth()&& dateTime.equals(mCurrentDateTime))) {
					// The selected day is highlighted when it lies in this page's month; otherwise
					// the page's first day is. Example: March 10 selected, April page highlights
					// April 1.
					mCells[r][c].setSelected(true);
					mCells[r][c].setContentPaint(KiwiDutyRestSelectDateHelper.getContentPaintWhite());
					mCells[r][c].setTipPaint(KiwiDutyRestSelectDateHelper.getTipPaintWhite());
					mCells[r][c].setSelectedCirclePaint(KiwiDutyRestSelectDateHelper
							.getSelectedCirclePaint());
				} else {
					mCells[r][c].setSelected(false);
					mCells[r][c].setSelectedCirclePaint(null);
				}
				//设置有事件
				if(dateTime.getMonth()!=mCurrentDateTime.getMonth()){
					// Days outside the month never show an event count.
					mCells[r][c].setEventCount(0);
				}else{
					Date da= CalendarHelper.convertDateTimeToDate(dateTime);
				int eventsCount=KiwiEventsCountHelper.getEventsCountOfDate(da);
				mCells[r][c].setEventCount(eventsCount);
				// The event circle is white on the selected cell, which is drawn on the selection
				// circle, and green elsewhere.
				if(eventsCount>0){
						if(mCells[r][c].isSelected() ){
							mCells[r][c].setHasEventsCirclePaint(KiwiDutyRestSelectDateHelper.getHasEventsCirclePaintWhite());
						}
						else{
							mCells[r][c].setHasEventsCirclePaint(KiwiDutyRestSelectDateHelper.getHasEventsCirclePaintGreen());
						}
				}else{
					mCells[r][c].setEventCount(0);
				}
				}
			}
		}
		// Redraws, then restarts caption cycling for the new state.
		invalidate();
		refreshTip();
	}

	/**
	 * The first tick comes after 3000 ms, then one every 5000 ms, off the UI thread. If no cell
	 * has more than one caption, the timer cancels itself; otherwise the redraw is posted through
	 * ViewUtils.post.
	 */
	public void refreshTip() {
		clearTimer();
		mRefreshTipTimer = new Timer();
		mRefreshTipTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (mCells == null)
					return;
				boolean bHasMultipleTip = false;
				for (int r = 0; r < mCells.length; r++) {
					for (int c = 0; c < mCells[r].length; c++) {
						int tipIndex = c + r * 7;
						// break leaves only the column loop; the next row is still scanned.
						if (mTipDataList == null || tipIndex >= mTipDataList.size())
							break;

						ArrayList<String> listTip = mTipDataList.get(tipIndex).listTip;
						if (listTip.size() > 1) {
							bHasMultipleTip = true;
							for (int i = 0; i < listTip.size(); i++) {
								String strTip = listTip.get(i);
								// Example: captions [A, B, C] with C showing gives i = 2, then 3,
								// which wraps to 0, so A is shown. A caption not found in the list
								// stays as it is.
								if (mCells[r][c].getStrTip().equals(strTip)) {
									i = i + 1;
									if (i >= listTip.size())
										i = 0;
									strTip = listTip.get(i);
									mCells[r][c].setStrTip(strTip);
									break;
								}
							}
						}
					}
				}

				if (!bHasMultipleTip) {
					clearTimer();
					
				} else {
					ViewUtils.post(new Runnable() {
						
						@Override
						public void run() {
							invalidate();
						}
					});
				}
			}
		}, 3000, 5000);
	}

	public void updateToday() {
		// getToday sets mToday lazily only when it is null; this call refreshes it, for example
		// after midnight.
		mToday = CalendarHelper.convertDateToDateTime(new Date());
	}

	protected DateTime getToday() {
		if (mToday == null) {
			mToday = CalendarHelper.convertDateToDateTime(new Date());
		}
		return mToday;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mCells == null) {
			return;
		}

		for (KiwiDateCell[] cs : mCells) {
			for (KiwiDateCell dc : cs) {
				dc.draw(canvas);
			}

		}
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is always six cell rows, whatever the parent asks; the width spec is passed
		// through unchanged.
		heightMeasureSpec =MeasureSpec.makeMeasureSpec(mCellHeight * 6, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			nowX = event.getX();
			nowY = event.getY();
			break;
		case MotionEvent.ACTION_DOWN:
			// Returning true on down is what makes the view receive the move and up events of the
			// gesture.
			nowX = lastX = event.getX();
			nowY = lastY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			nowX = event.getX();
			nowY = event.getY();

			// A release within 100 pixels of the down point on both axes counts as a tap.
			if (Math.abs(nowX - lastX) < 100 && Math.abs(nowY - lastY) < 100) {
		if (mOnCellClickListener != null) {
			// Hit testing runs only while a listener is set.
			for (KiwiDateCell[] dcs : mCells) {
				for (KiwiDateCell dc : dcs) {
					if (dc.hitCell((int)event.getX(), (int)event.getY())) {

						// The selection moves only to a date in the same month as the current
						// selected day; the listener is called for any hit cell.
						if(dc.getDate().getMonth().intValue()==KiwiDutyRestSelectDateHelper.getSelectedDay().getMonth().intValue()){
							KiwiDutyRestSelectDateHelper.setSelectedDay(dc.getDate());
							updateCells(KiwiDutyRestSelectDateHelper.getSelectedDay(), true);
						}
						mOnCellClickListener.onCellClick(dc.getDate());
					}
				}
			}
		}
		  return true;	}
			break;

		default:
			break;
		}
		return false;
	}
   
	
	/**
	 * 通过DateTime得到显示的提示数据
	 */
	private KiwiDateCellTipData getStrTip(DateTime dt) {
		// Captions are added in this order: getChineseHoliday, getDateHoliday, Mother's, Father's
		// or Thanksgiving Day, getChineseTwentyFourDay, then birthday names; empty strings are
		// skipped.
		Calendar calendar = Calendar.getInstance();
		Date te = CalendarHelper.convertDateTimeToDate(dt);
		calendar.setTime(te);

		Lunar calendar2 = new Lunar(calendar);
		KiwiDateCellTipData data = new KiwiDateCellTipData();

		String strTip = calendar2.getChineseHoliday();

		data.listTip.clear();
		if (!strTip.equals("")) {
			data.listTip.add(strTip);
		}

		strTip = calendar2.getDateHoliday();
		if (!strTip.equals("")) {
			data.listTip.add(strTip);
		}
		
		// 如果是5月份,查找是否有母亲节
		if (dt.getMonth() == 5) {
			// Months are 1-based in date4j, so 5 is May; only the day is compared, because the
			// month already matches.
			DateTime datetime = CalendarHelper.getMotherDay(dt.getYear(), dt.getMonth());
			if (datetime.getDay() == dt.getDay()) {
				data.listTip.add(mContext.getResources().getString(R.string.muqinjie));
			}
		}
		
		// 如果是6月份,查找是否有父亲节
		if (dt.getMonth() == 6) {
			DateTime datetime=CalendarHelper.getFatherDay(dt.getYear(), dt.getMonth());
			if (datetime.getDay() == dt.getDay()) {
				data.listTip.add(mContext.getResources().getString(R.string.fuqinjie));
			}
		}
		
		// 如果是11月份，查找是否有感恩节
		if (dt.getMonth() == 11) {
			DateTime datetime=CalendarHelper.getThanksgivingDay(dt.getYear(), dt.getMonth());
			if (datetime.getDay() == dt.getDay()) {
				data.listTip.add(mContext.getResources().getString(R.string.ganenjie));
			}
		}
	
		strTip = calendar2.getChineseTwentyFourDay();
		if (!strTip.equals("")) {
			data.listTip.add(strTip);
		}
		
		ArrayList<String> kiwiBirthdayDataArr =KiwiEventsCountHelper.getBirthdayNameOfDate(CalendarHelper.convertDateTimeToDate(dt));
		
		if (kiwiBirthdayDataArr != null&& kiwiBirthdayDataArr.size() > 0) {
			for (int index = 0; index < kiwiBirthdayDataArr.size(); ++index) {
				data.listTip.add(kiwiBirthdayDataArr.get(index));
			}
		}
		
		// Example: a date whose only entry is a birthday name gets listTip [name] and bIsHoliday
		// true. A date with no entries gets the Lunar object's toString as its only caption.
		if (data.listTip != null && data.listTip.size() > 0) {
			data.bIsHoliday = true;
		} else {
			data.bIsHoliday = false;
			try {
				// An exception here is ignored, which leaves the list empty.
				data.listTip.add(calendar2.toString());
			} catch (Exception e) {
			}
		}
		return data;
	}

	/**
	 * Receives the date of the tapped cell.
	 */
	public interface OnCellClickListener {
		public void onCellClick(DateTime time);
	}

	public OnCellClickListener getOnCellClickListener() {
		return mOnCellClickListener;
	}

	public void setOnCellClickListener(OnCellClickListener onCellClickListener) {
		mOnCellClickListener = onCellClickListener;
	}

}
