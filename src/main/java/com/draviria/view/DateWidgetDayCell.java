/*
 * A single day cell of a calendar strip: it turns a position index into a date, draws the day
 * number with an optional selection circle, and reports taps to an OnItemClick listener. setIndex
 * feeds setData, which fills the date fields and active-month flag read by onDraw, getDate and
 * formatDate. mState switches to a mode that draws no circle, uses the header colour for text,
 * reports taps outside the active month and never consumes touch events.
 */
package com.draviria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Gallery;

import cn.teltelix.calendar.R;

import com.draviria.utils.DayStyle;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;

import java.util.Calendar;
import java.util.Date;

public class DateWidgetDayCell extends View implements View.OnClickListener {

	public static  int ANIM_ALPHA_DURATION = 100;
	private OnItemClick itemClick = null;
	private Paint pt = new Paint();
	private RectF rect = new RectF();
	private String sDate = "";
	private int iDateYear = 0;
	private int  iDateMonth= 0;
	private int iDateDay = 0;
	private boolean bSelected = false;
	private boolean bIsActiveMonth = false;
	private boolean bToday = false;
	/**
	 * Starts true, so a fresh cell counts as focused in IsViewFocused until a move clears it.
	 */
	private boolean bTouchedDown = true;
	private int selectedDay = 1;
	private float DownX;
	private float DownY;
	private float NowX;
	private float NowY;
	private boolean mState=false;
	public DateWidgetDayCell(Context context, int iWidth, int iHeight,boolean state) {
		super(context);
		setFocusable(true);
		setLayoutParams(new Gallery.LayoutParams(iWidth, iHeight));
		setClickable(true);
		setOnClickListener(this);
		setFocusableInTouchMode(true);
		mState=state;
	}

	public void setState(boolean state){
		mState=state;
	}

	/**
	 * Clearing first zeroes the time fields, so two cells on the same day give equal calendars;
	 * the month is zero-based like Calendar.MONTH.
	 */
	public Calendar getDate() {
		Calendar calDate = Calendar.getInstance();
		calDate.clear();
		calDate.set(Calendar.YEAR, iDateYear);
		calDate.set(Calendar.MONTH, iDateMonth);
		calDate.set(Calendar.DAY_OF_MONTH, iDateDay);
		return calDate;
	}

	/**
	 * Passing null for bToday throws NullPointerException when it is unboxed; an iActiveMonth of
	 * -1 matches no month, so the cell is drawn as outside the active month.
	 */
	public void setData(int iYear, int iMonth, int iDay, Boolean bToday,
			int iActiveMonth) {
		iDateYear = iYear;
		iDateMonth = iMonth;
		iDateDay = iDay;
		sDate = Integer.toString(iDateDay);
		bIsActiveMonth = (iDateMonth == iActiveMonth);
		this.bToday = bToday;
	}

	public void setIsToday(boolean bToday){
		this.bToday = bToday;
	}

	public boolean getIsActiveMonth() {
		return bIsActiveMonth;
	}

	public int getDayOfMonth() {
		return iDateDay;
	}

	/*
	 * 新增设置序号的函数，用于日程列表中日期和日程的对应
	 */
	private int index = 0;

	public void setIndex(int position) {
		this.index = position;
		setTag(Integer.valueOf(index));

		// Index 42000 stands for today
		int off = index - 42000;
		// The offset goes to LangUtils.dateByAddingTimeDay, e.g. index 42003 gives off 3 and 41990
		// gives off -10.
		Date now = new Date();// 获取当前日期
		Date d = LangUtils.dateByAddingTimeDay(now, off);
		Calendar c = Calendar.getInstance();
		c.setTime(now);
		int currentMonth = c.get(Calendar.MONTH);
		int currentYear = c.get(Calendar.YEAR);
		c.setTime(d);
		// Only dates in the current year get the current month as active month; any other year
		// passes -1, so the same month of another year is still drawn as inactive.
		setData(
				c.get(Calendar.YEAR),
				c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH),
				off == 0,
				c.get(Calendar.YEAR) == currentYear ? currentMonth : -1);
	}

	public int getIndex() {
		return index;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The rect is the view bounds inset by 1 px; the day view is drawn before the number so
		// the text lands on top of the circle.
		rect.set(0, 0, getWidth(), getHeight());
		rect.inset(1, 1);
		boolean bFocused = IsViewFocused();

		drawDayView(canvas, bFocused);
		drawDayNumber(canvas);
	}

	// 該函數判斷該天是否被選中
	public boolean IsViewFocused() {
		// Also true after a tap that ended without a swipe, since onTouchEvent sets bTouchedDown
		// again then.
		return isFocused() || bTouchedDown;
	}

	// 繪製圓形選中框
	private void drawDayView(Canvas canvas, boolean bFocused) {
		pt.setAntiAlias(true);
		if (bSelected && bIsActiveMonth) {
			pt.setColor(getResources().getColor(R.color.day_selected));
			
			// The circle appears only for a selected day of the active month and only when mState
			// is false.
			int radius =ViewUtils.rp(16);
			if(!mState){
				float cx = (rect.right - rect.left) / 2;
				float cy = (rect.bottom - rect.top) / 2;
				canvas.drawCircle(cx, cy, radius, pt);
			}
		}

		// Cells outside the active month, or neither selected nor focused, get the whole canvas
		// painted with the transparent colour resource.
		if ((false == bIsActiveMonth) || ((true != bSelected) && (true != bFocused))) {
			pt.setColor(getResources().getColor(R.color.transparent));
			canvas.drawPaint(pt);
		}
	}

	/**
     * 繪製天数
     *
     * @param canvas
     */
    public void drawDayNumber(Canvas canvas) {
        pt.setTypeface(null);
        pt.setAntiAlias(true);
        pt.setShader(null);
        pt.setFakeBoldText(false);
        pt.setTextSize(getResources().getDimension(R.dimen.text_size_big));
        pt.setColor(getContext().getResources().getColor(R.color.calendar_header_color));
        pt.setTypeface(ViewUtils.getLightTypeface());

        // Colour precedence: selected beats everything (bold alpha_white), then today (green, or
        // header colour under mState), then black for the active month or header colour under
        // mState, and unPresentMonth_FontColor otherwise.
        if (bIsActiveMonth || mState) {
        	if(mState){
        		pt.setColor(getContext().getResources().getColor(R.color.calendar_header_color));
        	}else{
        		pt.setColor(getContext().getResources().getColor(R.color.black));
        	}
        	if(bToday){
        		if(mState){
        			pt.setColor(getResources().getColor(R.color.calendar_header_color));
        			
        		}else{
        			pt.setColor(getResources().getColor(R.color.green));
        			
        		}
        	} 
        } else {
            /*
             * This cell is not a part of active month, draw
             * another color.
             */
            pt.setColor(getContext().getResources().getColor(R.color.unPresentMonth_FontColor));
        }

        if (bSelected) {
            // 選中狀態的字體顏色
            pt.setFakeBoldText(true);
            pt.setColor(getResources().getColor(R.color.alpha_white));
        }

        {
        	// Centres the text horizontally and shifts it 2 px left; the baseline sits where a
        	// block of getTextHeight() would be centred, less the font's bottom metric, plus 2,
        	// e.g. height 80 and text height 30 give 55 - bottom + 2.
        	int iPosX = (int) (rect.left + (rect.width() / 2) - pt.measureText(sDate) / 2+ - 2);
            int iPosY = (int) (rect.height() - (rect.height() - getTextHeight()) / 2 - pt.getFontMetrics().bottom + 2);
            canvas.drawText(sDate, iPosX, iPosY, pt);
        }
    }
    
    private int getTextHeight() {
        // Ascent is negative, so negating it and adding descent gives the full line height at the
        // current text size.
        return (int) (-pt.ascent() + pt.descent());
    }

	public int getColorBkg(boolean bHoliday, boolean bToday) {
		if (bToday) {
			return getContext().getResources().getColor(R.color.isToday_BgColor);
		} else {
			// 正常天數draw color
			return getContext().getResources().getColor(R.color.Calendar_DayBgColor);
		}
	}

	@Override
	public void setSelected(boolean bEnable) {
		// Redraws only when the flag actually changes.
		if (bSelected != bEnable) {
			bSelected = bEnable;
			postInvalidate();
		}
	}
	
	public void setColorWhite(boolean white){
		isWhite=true;
	}

	public boolean getSelected() {
		return bSelected;
	}

	public int getSelectedDay() {
		return iDateDay;
	}

	public interface OnItemClick {
		public void OnClick(DateWidgetDayCell item);
	}

	public void setItemClick(OnItemClick itemClick) {
		this.itemClick = itemClick;
	}

	public void doItemClick() {
		if (itemClick != null) {
			itemClick.OnClick(this);
		}
	}

	private String TAG = "DateWidgetDayCell";
	private boolean isWhite=false;
	/**
	 * 处理当前的动作，并予以处理
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean bHandled = false;
		LogUtils.d("MotionEvent...onTouchEvent...DateWidgetDayCell action is " + event.getAction());
		boolean isMove=false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Outside mState, returning true on ACTION_DOWN keeps this view receiving the
			// gesture's later events.
			bHandled = true;
			DownX = event.getX();
			NowX = DownX;
			DownY = event.getY();
			NowY = DownY;
			break;
		case MotionEvent.ACTION_MOVE:
			NowX = event.getX();
			NowY = event.getY();
			
			bTouchedDown = false;
			bHandled = false;
			break;
		case MotionEvent.ACTION_UP:
			bHandled = false;
			NowX = event.getX();
			NowY = event.getY();
			// Swipes right, left or up are not clicks
			if (NowX - DownX > 40) {
				isMove=true;
			} else if (NowX - DownX < -40) {
				isMove=true;
			}else if(NowY - DownY < -40) {
				isMove=true;
			} 
			if(!isMove){
				// Under mState the tap is reported whatever the month; otherwise only active-month
				// days report it and redraw.
				if (mState) {
					LogUtils.d("wwwwwwwwwwwwww click return");
					doItemClick();
					bHandled = true;
				} else {
					if (bIsActiveMonth) {// 判斷是否位於當前月
						doItemClick();
						this.invalidate();// 刷新界面
					}
				}
				bTouchedDown = true;
				break;
			}else{ 
				bTouchedDown = false;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			bHandled = false;
			break;
		
		default:
			break;
		}
		// Under mState every event, ACTION_DOWN included, returns false.
		if(mState){
			bHandled = false;
		}
		return bHandled;
	}

	public static void startAlphaAnimIn(View view) {
		AlphaAnimation anim = new AlphaAnimation(0.5f, 1.0f);
		// Fades from half to full opacity over ANIM_ALPHA_DURATION ms, a public static value of
		// 100 unless changed.
		anim.setDuration(ANIM_ALPHA_DURATION);
		anim.startNow();
		view.startAnimation(anim);
	}

	/*
	 * 根據當前的Cell中的日期，返回Form需要的日期字符串
	 * bOnlyShowMonth:指定是不是隻顯示月份
	 */
	public String formatDate(boolean bOnlyShowMonth) {
		Calendar calCalendar = getDate();

		int iMonth = calCalendar.get(Calendar.MONTH);
		int iDay = calCalendar.get(Calendar.DAY_OF_MONTH);
		int iDayOfWeek = calCalendar.get(Calendar.DAY_OF_WEEK);
		int iYear = calCalendar.get(Calendar.YEAR);

		Calendar current = Calendar.getInstance();
		int year = current.get(Calendar.YEAR);

		StringBuilder sbTitle = new StringBuilder();

		// The year and its suffix are added only outside the current year; the day, its suffix,
		// date_title_0 and the weekday name follow unless bOnlyShowMonth is true.
		if (iYear != year) {
			sbTitle.append(Integer.toString(iYear));
			sbTitle.append(getResources(). getString(R.string.date_title_year));

			// Indexed by the zero-based Calendar month, while getWeekDayName gets DAY_OF_WEEK as
			// Calendar gives it, 1 for Sunday to 7 for Saturday.
			sbTitle.append(DayStyle. getMonthNames()[iMonth]);

			if (false == bOnlyShowMonth) {
				sbTitle.append(Integer.toString(iDay));
				sbTitle.append(getResources()
						.getString(R.string.date_title_day));

				sbTitle.append(getResources()
						.getString(R.string.date_title_0));

				sbTitle.append(DayStyle.getWeekDayName(iDayOfWeek));
			}
		} else {
			sbTitle.append(DayStyle.getMonthNames()[iMonth]);

			if (false == bOnlyShowMonth) {
				sbTitle.append(Integer.toString(iDay));
				sbTitle.append(getResources()
						.getString(R.string.date_title_day));

				sbTitle.append(getResources()
						.getString(R.string.date_title_0));

				sbTitle.append(DayStyle.getWeekDayName(iDayOfWeek));
			}
		}
		return sbTitle.toString();
	}

	/**
	 * Item clicks are delivered from onTouchEvent through doItemClick, not through this listener.
	 */
	@Override
	public void onClick(View v) {
	}

}
