/*
 * Draws one week of the calendar as a row of date cells, with each cell's tip text rotating on a
 * timer, and reports taps on a cell. The constructor computes the week from the position offset,
 * builds the cells, fills the tip list and styles the cells, in that order. updateCells reads the
 * global selection, duty and rest maps and event counts, then redraws and restarts the tip timer.
 * mTipDataList is read by index alongside mCells, so both must come from the same mDatetimeList.
 * Call doDestory when the view is dropped so the timer stops.
 */
package com.draviria.home.week;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class WeekNewView extends View{
	
	/**
	 * Filled on the first getToday call and reused after that, so "today" stays the moment of that
	 * first call for the life of the view.
	 */
	protected DateTime mToday;
	
	private OnCellClickListener mOnCellClickListener = null;

	/**
	 * Background timer that rotates multi-entry tips; it is cancelled and replaced by each
	 * refreshTip call and nulled by clearTimer.
	 */
	protected Timer mRefreshTipTimer = null;
    /**
     * One entry per date, in mDatetimeList order, so index row*7+col gives the tip data of
     * mCells[row][col].
     */
    protected ArrayList<KiwiDateCellTipData>mTipDataList = new ArrayList<KiwiDateCellTipData>();
	
    /**
     * Dates shown by the cells; initCells makes one row of seven for every seven entries.
     */
    protected ArrayList<DateTime> mDatetimeList;

    protected Context mContext;

    private int mStartDayOfWeek = Calendar.MONDAY;
    
	/**
	 * 6000 stands for the week holding today; each step away from it moves the shown week by seven
	 * days.
	 */
	private int mPosition = 6000;
	
	private int mCellWidth = 0;
	private int mCellHeight = 0;

	/**
	 * Indexed [row][col] and holding mDatetimeList.size()/7 rows; null until initCells runs.
	 */
	private KiwiDateCell[][] mCells = null;
	
	//Touch 时记录坐标
	private float nowX, nowY; 
	/**
	 * Position of the ACTION_DOWN event, used as the start point when an ACTION_UP is tested as a
	 * tap.
	 */
	private float lastX, lastY;
	
	// 当前选中的日期
	private DateTime mSelectedTime;
	/**
	 * First day of the week this view shows; it is highlighted when the selected date falls
	 * outside this week.
	 */
	private DateTime mCurrentDateTime;
	
	/**
	 * Sets up no data or cells, so onDraw draws nothing and touches do nothing until cells exist.
	 */
	public WeekNewView(Context context){
    	super(context);
    }
	
	public WeekNewView(Context context,int position, int cellWidth,int cellHeight, int startDayOfWeek) {
		super(context);
		mPosition = position;
		mCellWidth = cellWidth;
		mCellHeight = cellHeight;
		mStartDayOfWeek = startDayOfWeek;
        mContext = context;
        
        // initData needs the cell size, start day and position set first, because it builds the
        // cell bounds and the week from them.
        initData();
        setLayoutParams(new ViewGroup.LayoutParams(cellWidth,cellHeight));
		
	}
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Keeps the parent's width spec but always forces the height to exactly one cell, whatever
		// the parent asks for.
		super.onMeasure(widthMeasureSpec,MeasureSpec.makeMeasureSpec(mCellHeight, MeasureSpec.EXACTLY));
		
	}
    
	/**
	 * Must be called when the view is dropped; otherwise the tip timer keeps firing every five
	 * seconds.
	 */
	public void doDestory() {
        clearTimer();
    }
	
	/**
	 * Called from both the UI thread and the timer thread, so the reference is nulled after cancel
	 * to stop a second cancel on the same timer.
	 */
	public void clearTimer() {
        if (mRefreshTipTimer != null) {
            mRefreshTipTimer.cancel();
            mRefreshTipTimer = null;
        }
    }
	public ArrayList<DateTime> getDatetimeList(){
		return mDatetimeList;
	}
	/**
	 * Runs once from the constructor: find the week, load its dates, build the cells, load tips,
	 * then style the cells with the forced flag so the first styling is never skipped.
	 */
	private void initData(){
		// Starts from the first day of today's week, by mStartDayOfWeek, and then clips the time
		// to midnight so that adding whole days lands on day boundaries.
		DateTime mCalendarNow  = CalendarHelper.getFirstDateOfThisWeek(getToday(), mStartDayOfWeek);
		Date date = LangUtils.cc_dateByMovingToBeginningOfDay(CalendarHelper.convertDateTimeToDate(mCalendarNow));
		mCalendarNow = CalendarHelper.convertDateToDateTime(date);
		
		// Week offset from today's week; for example position 6002 gives 2, so the shown week
		// starts 14 days after this week's first day.
		int mCalNowDistnce = mPosition-6000;
		/** 当前的日期 */
		mCurrentDateTime = mCalendarNow.plusDays(mCalNowDistnce*7);
		
		// A cached list shorter than seven dates cannot fill a row, so it is rebuilt from the
		// week's first date.
		mDatetimeList = WeekViewCache.getInstance().getDateTimeList(mCurrentDateTime);
        if (mDatetimeList == null || mDatetimeList.size() < 7) {
        	mDatetimeList = CalendarHelper.getThisWeek(mCurrentDateTime, mStartDayOfWeek);
        }
        // Tips must be loaded before updateCells, which reads mTipDataList for every cell.
        initCells();
        
        updateTips();
        
        DateTime selected = KiwiDutyRestSelectDateHelper.getSelectedDay();
        updateCells(selected, true);
	}
	
	/**
	 * Drops any old cells after clearing their paints and bitmaps, then lays out new cells left to
	 * right, one cell width apart, starting a new row every seven dates.
	 */
	public void initCells() {
        double density = getResources().getDisplayMetrics().density;
        
        if(mCells != null){
        	for (KiwiDateCell[] row : mCells) {
        		for(KiwiDateCell kdc : row) {
        			kdc.setBitmapRest(null);
        			kdc.setBitmapWork(null);
        			kdc.setContentPaint(null);
        			kdc.setHasEventsCirclePaint(null);
        			kdc.setSelectedCirclePaint(null);
        			kdc.setTipPaint(null);
        			kdc.setTodayCirclePaint(null);
        		}
            }
        	
        	mCells = null;
        }
        
        // Integer division drops any dates past the last full week; 7 dates give 1 row and 13 give
        // 1 row.
        mCells = new KiwiDateCell[mDatetimeList.size()/7][7];
        RectF bound = new RectF(0.0f, 0.0f, mCellWidth,mCellHeight);
        for (int row = 0; row < mCells.length; ++row) {
            for (int col = 0; col < mCells[row].length; ++col) {
                // Each cell gets its own copy of bound, because bound is moved again right after.
                mCells[row][col] = new KiwiDateCell(mDatetimeList.get(row*7 + col), 
                		new RectF(bound),KiwiDutyRestSelectDateHelper.getContentPaintBlack(), KiwiDutyRestSelectDateHelper.getTipPaintGray(), density);
                bound.offset(mCellWidth, 0);
            }
            // Moves down one row and resets the left edge to zero; for example with width 100 and
            // height 80, row 1 starts at (0,80,100,160).
            bound.offset(0, mCellHeight);
            bound.left = 0;
            bound.right = mCellWidth;
        }
    }
	
	/**
	 * Rebuilds mTipDataList in date order, using the tip cache shared through MonthViewCache
	 * unless forced; a forced run recomputes each date and overwrites the cache.
	 */
	public void updateTips(boolean bForceUpdate){
		mTipDataList.clear();
        for (DateTime dt : mDatetimeList) {
        	KiwiDateCellTipData tipData = MonthViewCache.getInstance().getTipData(dt);
            if (tipData == null || bForceUpdate) {
            	tipData = getStrTip(dt);
            	mTipDataList.add(tipData);
            	MonthViewCache.getInstance().putTipData(dt, tipData);
            } else {
            	mTipDataList.add(tipData);
            }
        }
	}
	
	/**
	 * Uses the cached tips when present.
	 */
	public void updateTips(){
		updateTips(false);
	}
	
	/**
     * 更新KiwiDateCell状态，这一步比updateTips麻烦很多
     * @param selectedTime,即当前选中的日期
     * @param bForceUpdate,是否强制刷新
     */
    public void updateCells(DateTime selectedTime, boolean bForceUpdate){
        // Skips the whole pass when there are no cells yet, or when it is not forced and the
        // selected date is the one already styled.
        if (mCells == null || (bForceUpdate==false && selectedTime.equals(mSelectedTime))==true)
        {
            LogUtils.d("updateCells refreshhhh");
            return;
        }
        // Stored before the loop because the selection test further down reads mSelectedTime.
        mSelectedTime = selectedTime;
        
        for (int row = 0; row < mCells.length; ++row) 
        {
            for (int col = 0; col < mCells[row].length; ++col) 
            {
            	DateTime dateTime = mCells[row][col].getDate();
            	//日历的颜色，周六(7)和周日(1)用绿色
                if (dateTime.getWeekDay() == 7  || dateTime.getWeekDay() == 1)
                {
                	// date4j numbers weekdays from 1 for Sunday to 7 for Saturday, so both weekend
                	// days get the green text paint; a selected cell overwrites this paint with
                	// white below.
                	mCells[row][col].setContentPaint(KiwiDutyRestSelectDateHelper.getContentPaintGreen());
                }else{
                	mCells[row][col].setContentPaint(KiwiDutyRestSelectDateHelper.getContentPaintBlack());
                }
                
                mCells[row][col].setActiveMonth(true);
                
                // bIsHoliday is set by getStrTip when any named entry was found, so those cells
                // get the green tip paint.
                if (mTipDataList.get(row*7 + col).bIsHoliday) {
                	mCells[row][col].setHoliday(true);
                	mCells[row][col].setTipPaint(KiwiDutyRestSelectDateHelper.getTipPaintGreen());
                } else {
                	mCells[row][col].setHoliday(false);
                	mCells[row][col].setTipPaint(KiwiDutyRestSelectDateHelper.getTipPaintGray());
                }
                // Starts each cell on the first tip; getStrTip always leaves at least one entry,
                // so get(0) has something to read for computed tips.
                mCells[row][col].setStrTip(mTipDataList.get(row*7 + col).listTip.get(0));
                
                if (dateTime.equals(getToday())) {//当前日期
                	mCells[row][col].setToday(true);
                	mCells[row][col].setTodayCirclePaint(KiwiDutyRestSelectDateHelper.getTodayCirclePaint());
                }else{
                	mCells[row][col].setToday(false);
                	mCells[row][col].setTodayCirclePaint(null);
                }
                
                // Duty and rest marks come from the global maps kept by
                // KiwiDutyRestSelectDateHelper, keyed by date.
                if(KiwiDutyRestSelectDateHelper.getDutyHashMap().containsKey(dateTime)){
                    mCells[row][col].setDuty(true);
                    mCells[row][col].setBitmapWork(KiwiDutyRestSelectDateHelper.getBitmapWork());
                }else{
                    mCells[row][col].setDuty(false);
                    mCells[row][col].setBitmapWork(null);
                }
                
                
                if(KiwiDutyRestSelectDateHelper.getRestHashMap().containsKey(dateTime)){
                    mCells[row][col].setRest(true);
                    mCells[row][col].setBitmapRest(KiwiDutyRestSelectDateHelper.getBitmapRest());
                }else{
                    mCells[row][col].setRest(false);
                    mCells[row][col].setBitmapRest(null);
                }
                
                // Highlights the selected date if it is in this week, otherwise the week's first
                // day; for example a view of the next week with today selected highlights that
                // week's first date.
                if ((CalendarHelper.isInThisWeek(mSelectedTime, mCurrentDateTime, mStartDayOfWeek) && dateTime.equals(mSelectedTime)) 
                	     || (!CalendarHelper.isInThisWeek(mSelectedTime, mCurrentDateTime, mStartDayOfWeek) && (dateTime.equals(mCurrentDateTime)))) {
                	mCells[row][col].setSelected(true);
                	mCells[row][col].setContentPaint(KiwiDutyRestSelectDateHelper.getContentPaintWhite());
                	mCells[row][col].setTipPaint(KiwiDutyRestSelectDateHelper.getTipPaintWhite());
                	mCells[row][col].setSelectedCirclePaint(KiwiDutyRestSelectDateHelper.getSelectedCirclePaint());
                } else {
                	mCells[row][col].setSelected(false);
                	mCells[row][col].setSelectedCirclePaint(null);
                }

                // Event dots use white on the highlighted cell and green elsewhere, so the dot
                // stays visible on the selection circle.
                int count = KiwiEventsCountHelper.getEventsCountOfDate(CalendarHelper.convertDateTimeToDate(dateTime));
                mCells[row][col].setEventCount(count);
                if (count > 0) {
                    if(mCells[row][col].isSelected() == true){
                    	mCells[row][col].setHasEventsCirclePaint(KiwiDutyRestSelectDateHelper.getHasEventsCirclePaintWhite());
                    }else{
                    	mCells[row][col].setHasEventsCirclePaint(KiwiDutyRestSelectDateHelper.getHasEventsCirclePaintGreen());
                    }
                }else{
                	mCells[row][col].setEventCount(0);
                }
                
            }
        }
        
        // Redraws first, then restarts the timer so the cycle counts from the newly set first
        // tips.
        invalidate();
        
        refreshTip();
    }
    
    /*
     * 更新需要多条显示的Cell
     */
    public void refreshTip(){
        // Cancels any earlier timer so only one rotation runs for this view.
        clearTimer();
        mRefreshTipTimer = new Timer();
        // Runs on the Timer's own thread, first after 3 seconds and then every 5 seconds.
        mRefreshTipTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mCells != null) {
                    LogUtils.d("NewKiwiWeekGridFragment  mRefreshTipTimer started!!!!");
                    boolean bHasMultipleTip = false;
                    for (int row = 0; row < mCells.length; ++row) {
                        for (int col = 0; col < mCells[row].length; ++col) {
                        	// Same row*7+col index that lines up mTipDataList with the cells.
                        	int i = col + row*7;
                        	if( i < (mTipDataList != null ? mTipDataList.size() : 0)){
                        		ArrayList<String> listTip = mTipDataList.get(i).listTip;
                        		if (listTip.size() > 1) {
                        			bHasMultipleTip = true;
                        			// Finds the tip now shown and moves on to the next one; for
                        			// example with tips [A, B, C] showing C, the next tip wraps to
                        			// A.
                        			for (int j=0; j<listTip.size(); ++j) {
                        				if (mCells[row][col].getStrTip().equals(listTip.get(j))) {
                        					int nextIndex = j+1;
                        					if (nextIndex >= listTip.size()) {
                        						nextIndex = 0;
                        					}
                        					mCells[row][col].setStrTip(listTip.get(nextIndex));
                        					LogUtils.d("NewKiwiWeekGridFragment mRefreshTipTimer nextTip=%s", mCells[row][col].getStrTip());
                        					break;
                        				}
                        			}
                        		}
                        	}else{
                        		// Once the index passes the end of the tip list, the rest of that
                        		// row is skipped.
                        		break;
                        	}
                        }
                    }
                    // With no cell holding more than one tip there is nothing to rotate, so the
                    // timer cancels itself.
                    if (!bHasMultipleTip) {
                    	LogUtils.d("NewKiwiWeekGridFragment  mRefreshTipTimer clearTimer~~~");
                    	clearTimer();
                    }else{
                    	// The redraw is handed to ViewUtils.post rather than calling invalidate on
                    	// the timer thread.
                    	ViewUtils.post(new Runnable() {
                    		@Override
                    		public void run() {
                    			invalidate();
                    		}
                    	});
                    }
                }
            }
        }, 3000, 5000);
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
		LogUtils.d("WeekNew onDraw");
		// Nothing is drawn until initCells has built the cells.
		if(mCells != null){
			for (KiwiDateCell[] row : mCells) {
	            for(KiwiDateCell kdc : row) {
	                kdc.draw(canvas);
	            }
	        }
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true on ACTION_DOWN makes the view keep getting the later events of the
		// gesture; ACTION_MOVE and ACTION_CANCEL return false.
		boolean handleValue = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			nowX = lastX;
			lastY = event.getY();
			nowY = lastY;

			// Saves the press point so that ACTION_UP can measure how far the finger moved.
			handleValue = true;
			break;
		case MotionEvent.ACTION_MOVE:
			nowX = event.getX();
			nowY = event.getY();
			
			handleValue = false;
			break;
		case MotionEvent.ACTION_UP:
			nowX = event.getX();
			nowY = event.getY();
			
			// 移动距离很小时视为点击
			if((Math.abs(nowX - lastX) < 100.0f 
	                 && Math.abs(nowY - lastY) < 100.0f)){
				
				// A press and release within 100 px on both axes counts as a tap; for example down
				// at (10,10) and up at (80,50) is a tap. No cell is tested when no listener is
				// set.
				if (mOnCellClickListener != null) {
		            for (KiwiDateCell[] row : mCells) {
		                for(KiwiDateCell kdc : row) {
		                    if (kdc.hitCell((int)event.getX(), (int)event.getY()) == true) {
		                        mOnCellClickListener.onCellClick(kdc.getDate());
		                        KiwiDutyRestSelectDateHelper.setSelectedDay(kdc.getDate());
		                        // Saves the tapped date as the global selection and forces a
		                        // restyle, so the highlight moves even if the same date is tapped
		                        // again.
		                        updateCells(KiwiDutyRestSelectDateHelper.getSelectedDay(), true);
		                    }
		                }
		            }
		        }
				handleValue = true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			handleValue = false;
			break;
		} 
		return handleValue;
	}
	
	/**
	 * Collects every label for a date, in this order: Chinese holiday, date holiday, Mother's,
	 * Father's and Thanksgiving days, solar term, then birthdays. If none is found, the lunar date
	 * text is used, so the list is never empty.
	 */
	private KiwiDateCellTipData getStrTip(DateTime dt){
		Calendar calendar = Calendar.getInstance();
        Date date = CalendarHelper.convertDateTimeToDate(dt);
        calendar.setTime(date);        
        Lunar lunar = new Lunar(calendar);
        KiwiDateCellTipData tipData = new KiwiDateCellTipData();
        
        String strTip = lunar.getChineseHoliday();
        tipData.listTip.clear();
        if (!strTip.equals("")) {
        	tipData.listTip.add(strTip);
        }
        
        strTip = lunar.getDateHoliday();
        if (!strTip.equals("")) {
        	tipData.listTip.add(strTip);
        }
        
        // DateTime 的月份从1开始
        if (dt.getMonth() == 5) {
         	// date4j months start at 1, so this checks May; the day helper gives the date of that
         	// day in this year and month, compared by day number.
         	DateTime motherDayData = CalendarHelper.getMotherDay(dt.getYear(), dt.getMonth());
         	if (motherDayData.getDay() == dt.getDay()) {
         		tipData.listTip.add(mContext.getResources().getString(R.string.muqinjie));
         	}
        }
        
        if (dt.getMonth() == 6) {
        	DateTime fatherDayData = CalendarHelper.getFatherDay(dt.getYear(), dt.getMonth());
        	if (fatherDayData.getDay() == dt.getDay()) {
        		tipData.listTip.add(mContext.getResources().getString(R.string.fuqinjie));
         	}
        }
        
        if (dt.getMonth() == 11) {
             	DateTime thanksgivingDayData = CalendarHelper.getThanksgivingDay(dt.getYear(), dt.getMonth());
             	if (thanksgivingDayData.getDay() == dt.getDay()) {
             		tipData.listTip.add(mContext.getResources().getString(R.string.ganenjie));
             	}
             }
        
        // The solar-term label is added only when Lunar returns a non-empty string.
        strTip = lunar.getChineseTwentyFourDay();
        if (!strTip.equals("")) {
        	tipData.listTip.add(strTip);
        }
       
        // Each birthday name becomes its own tip entry, so a day with two birthdays rotates
        // through both.
        ArrayList<String> listBirthday = KiwiEventsCountHelper.getBirthdayNameOfDate(CalendarHelper.convertDateTimeToDate(dt));
        if (listBirthday != null && listBirthday.size() > 0) {
        	for (int i=0; i<listBirthday.size(); ++i) {
        		tipData.listTip.add(listBirthday.get(i));
        	}
        }
        
        // Any named entry marks the date as a holiday, which updateCells shows with the green tip
        // paint.
        if (tipData.listTip != null && tipData.listTip.size() > 0) {
        	tipData.bIsHoliday = true;
        } else {
        	tipData.bIsHoliday = false;
        	// If the lunar text cannot be built, an empty string still keeps the list non-empty,
        	// because updateCells reads entry 0.
        	try {
        		tipData.listTip.add(lunar.toString());
        	} catch(Exception e) {
        		tipData.listTip.add("");
        	}
        }
        
        return tipData;
    }
	
	/**
	 * Receives the date of a tapped cell before the view updates the global selection.
	 */
	public static interface OnCellClickListener {
        public void onCellClick(DateTime datetime);
    }
	
	public OnCellClickListener getOnCellClickListener() {
        return mOnCellClickListener;
    }
	public void setOnCellClickListener(OnCellClickListener listener) {
        mOnCellClickListener = listener;
    }
	
	public int getPosition(){
		return mPosition;
	}
	/**
	 * Changes only the stored value; the dates and cells built from the old position stay as they
	 * were.
	 */
	public void setPosition(int position){
		mPosition = position;
	}
	
}
