/*
 * Lays its children side by side and pages between them by horizontal drags, with the middle child
 * shown at scroll 0. onInterceptTouchEvent takes over mostly horizontal drags, onTouchEvent makes
 * the scroll follow the finger, and a release decides the target page. moveToDest animates there
 * with a Timer whose ticks are posted to the UI thread. When a side page is reached, the listener
 * gets its prepare callback, the scroll is posted back to the centre, and onPrevMonth or
 * onNextMonth is called.
 */
package com.draviria.home.month.self;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.draviria.utils.ViewUtils;

import java.util.Timer;
import java.util.TimerTask;

public class MonthViewPager extends ViewGroup{
	
	private static final int ANIMATION_DURATION = 200;
	private static final int ANIMATION_PERIOD = 10;
	
	private OnMonthChangedListener onMonthChangedListener;
	private Timer animationTimer;
	
	private float firstDownX;
	/**
	 * Index of the child being shown; 1 is the centre page.
	 */
	private int currId=1;
	
	private int nMoveDistanceMin=10;
	private float downX = 0;
	private float downY = 0;

	/**
	 * Scroll position reached by the running animation.
	 */
	private int x = 0;
	private int currentX = 0;
	/**
	 * Set by scrollAnimationStart and cleared by clearTimer; while it is true, onTouchEvent
	 * ignores touches.
	 */
	private volatile boolean isAnimation = false;
	
	public MonthViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		nMoveDistanceMin = ViewUtils.rp(10);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		for (int i = 0; i < getChildCount(); i++) {
			View view = getChildAt(i);
			// Example with width 1080: child 0 spans -1080 to 0, child 1 spans 0 to 1080, child 2
			// spans 1080 to 2160.
			view.layout((i-1)*this.getWidth()+0, 0, i*this.getWidth(), this.getHeight()); 
		}
		
		
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		boolean bIntercept = false;

		switch (ev.getAction()) {

		case MotionEvent.ACTION_DOWN:
			firstDownX = downX = ev.getX();
			downY = ev.getY();
			// A new touch stops any running animation and clears isAnimation, so onTouchEvent
			// accepts the gesture.
			clearTimer();
			break;
		case MotionEvent.ACTION_MOVE: {

			float x = ev.getX();
			float y = ev.getY();
			// With no vertical movement, the float division gives infinity, which still passes the
			// ratio test.
			float xyRata = (x - downX) / (y - downY);

			if (Math.abs(xyRata) >= 2 && Math.abs(x - downX) > nMoveDistanceMin) {
				bIntercept = true;
			}
		}
			break;
		}

		return bIntercept;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isAnimation) {
			
			return false;
		}
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		{
			firstDownX = event.getX();
			break;
		}
		case MotionEvent.ACTION_MOVE:
		{
			float currentX = event.getX();
			// A drag to the right gives a negative scroll, which brings child 0 into view.
			scrollTo((int)(firstDownX-currentX), 0);
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		{
			// The page changes only when the release is more than a sixth of the width from the
			// down point, for example 180 px when the width is 1080.
			int dest = currId;
			
			//滑动超过宽度的六分之一就跳转
			//右滑
			if(event.getX()-firstDownX>this.getWidth()/6){
				dest = currId-1<=0?0:currId-1;
			}
			//左滑
			else if(firstDownX-event.getX()>this.getWidth()/6){
				dest = currId+1;
			}
			
			moveToDest(dest);
			
			break;
		}
		}
		return true;		
	}
	
	private void moveToDest(int dest) {
		
		currId = dest >= 0 ? dest: 0;
		currId = dest > getChildCount()-1 ? getChildCount()-1: dest;
		// Distance from the current scroll to the target child's left edge, (currId - 1) * width.
		int dx = (currId-1)*this.getWidth()-getScrollX();
		 
		scrollAnimationStart(getScrollX(), 0, dx, 0);
		
		
	}
	
	
	private void scrollAnimationStart(final int startX, final int startY, final int distanceX, final int distanceY) {
		isAnimation = true;
		
		x = startX;
		animationTimer = new Timer();
		final Timer timer = animationTimer;
		animationTimer.schedule(new TimerTask() {
			  
			@Override
			public void run() {
				
				post(new Runnable() {
					@Override
					public void run() {
						// Ticks from a timer that has since been replaced or cleared do nothing.
						if (timer != animationTimer) {
							return;
						}
				// Each 10 ms tick moves 1/20 of the total distance, so -1080 moves -54 per tick.
				// When that rounds to 0, it moves one pixel toward the target.
				int step = distanceX*ANIMATION_PERIOD/ANIMATION_DURATION;
				currentX = x + (step != 0 ? step : Integer.signum(distanceX));
				
				// Once currentX reaches or passes the target, the scroll snaps exactly onto it and
				// the timer stops.
				if ( (startX + distanceX == 0 && (startX >= 0 && currentX <= 0|| startX < 0 && currentX >= 0))
						|| (startX + distanceX != 0 && (startX >= 0 && currentX >= startX + distanceX|| startX < 0 && currentX <= startX + distanceX))) 
				{
					scrollTo(startX + distanceX, 0);
					clearTimer();
					
					if (onMonthChangedListener != null) {
						// currId below 1 means the left page was reached, and above 1 the right
						// page.
						if (currId<1) {
							onMonthChangedListener.onPreparePrevMonth();
							scrollBackToCenter();
							onMonthChangedListener.onPrevMonth();
						}
						else if (currId>1) {
							onMonthChangedListener.onPrepareNextMonth();
							scrollBackToCenter();
							onMonthChangedListener.onNextMonth();
						}
					}
				} 
				else 
				{
					x = currentX;
					scrollTo(currentX, 0);
				}
					}
				});
			}
		},0,ANIMATION_PERIOD);
	}
	
	private void scrollBackToCenter() {
		ViewUtils.post(new Runnable() {
			
			@Override
			public void run() {
				// Because this is posted, it runs after the listener's onPrevMonth or onNextMonth
				// call returns.
				scrollTo(0, 0);
				
				currId = 1;
				
			}
		});
		
	}	
	
	public void clearTimer() {
		
		if (animationTimer != null) {
			animationTimer.cancel();
			animationTimer = null;
		}
		
		isAnimation = false;
	}
	
	@Override
	public void computeScroll() {
	}
	
	public OnMonthChangedListener getOnMonthChangedListener() {
		return onMonthChangedListener;
	}

	public void setOnPageChangedListener(
			OnMonthChangedListener onPageChangedListener) {
		this.onMonthChangedListener = onPageChangedListener;
	}

	public interface OnMonthChangedListener {
		public void onPreparePrevMonth();
		public void onPrepareNextMonth();
		
		public void onPrevMonth();
		public void onNextMonth();
	}

}
