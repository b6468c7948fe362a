/*
 * Gallery that paints a green circle behind its selected day cell and passes mostly vertical drags
 * to its parent instead of scrolling. onDraw lets Gallery draw the children first, then sizes the
 * circle from the selected DateWidgetDayCell. onTouchEvent keeps the ACTION_DOWN point, so each
 * move is measured from where the touch began.
 */
package com.draviria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

import cn.teltelix.calendar.R;

import com.draviria.utils.SysUtils;
import com.draviria.utils.ViewUtils;

public class CalendarGallery extends Gallery {
	private Paint pt = new Paint();
	public CalendarGallery(Context context) {
		super(context);
	}

	public CalendarGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CalendarGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Drawing attributes
		pt.setAntiAlias(true);
		pt.setTypeface(null);
		pt.setAntiAlias(true);
		pt.setShader(null);
		pt.setColor(getResources().getColor(R.color.green));
		int cx = 0;
		int cy = 0;
		int side = 0;
		
		// Requires the selected child to be a DateWidgetDayCell; the cast fails for any other
		// view.
		DateWidgetDayCell cell = (DateWidgetDayCell) this.getSelectedView();
		side = cell.getWidth();
		int ih = cell.getHeight();
		int iw = SysUtils.WIDTH;
		// Uses the shorter screen side, so the circle's x stays the same in either orientation.
		if(iw>SysUtils.HEIGHT){
			iw = SysUtils.HEIGHT;
		}
		cx = (iw - ViewUtils.rp(5)) >> 1;
		cy = ih / 2;
		if (side > ih) {
			side = ih;
		}
		// Half the cell's shorter side minus 10, e.g. a 100x80 cell gives (80 - 20) / 2 = 30.
		int radius = (side - 20) / 2;
		canvas.drawCircle(cx, cy, radius, pt);
	}

	float lastX, lastY;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float touchDistancesX = Math.abs(event.getX() - lastX);
			float touchDistancesY = Math.abs(event.getY() - lastY);
			// Mostly vertical moves are left to the parent
			if (touchDistancesY * 2 >= touchDistancesX) {
				return false;
			}
		default:
			break;
		}
		return super.onTouchEvent(event);
	}

	public interface ScrollToMainCalendar {
		public void onScrollToMainCalendar();
	}
}
