/*
 * ViewPager whose paging can be switched off with setCanScroll; when off, it neither handles nor
 * intercepts touches, leaving them to its children.
 */
package com.draviria.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class EventViewPager extends ViewPager {

	private boolean isCanScroll = true;

	public EventViewPager(Context context) {
		super(context);
	}

	public EventViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCanScroll(boolean isCanScroll) {
		this.isCanScroll = isCanScroll;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return isCanScroll ? super.onTouchEvent(ev) : false;
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		try {
			return isCanScroll ? super.onInterceptTouchEvent(event):false;
		} catch(IllegalArgumentException e){
			 e.printStackTrace(); 
		}
		return false;
	
	}

}
