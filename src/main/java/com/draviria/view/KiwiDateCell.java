package com.draviria.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import hirondelle.date4j.DateTime;

/**
 * One day of the month grid or week strip, drawn by its owner view inside its bounds: the day
 * number with a tip line (holiday, solar term, birthday or lunar date) under it, a filled circle
 * when selected, a ring for today, a dot when the day has events and a duty/rest badge in the
 * top right corner. A null paint or bitmap skips that part.
 */
public class KiwiDateCell {

	private DateTime mDate;
	private RectF mBound;
	private double mDensity;

	private Paint mContentPaint;
	private Paint mTipPaint;
	private Paint mTodayCirclePaint;
	private Paint mSelectedCirclePaint;
	private Paint mHasEventsCirclePaint;

	private Bitmap mBitmapWork;
	private Bitmap mBitmapRest;

	private boolean bActiveMonth = true;
	private boolean bHoliday = false;
	private boolean bToday = false;
	private boolean bDuty = false;
	private boolean bRest = false;
	private boolean bSelected = false;

	private String mStrTip = "";
	private int mEventCount = 0;

	public KiwiDateCell(DateTime date, RectF bound, Paint contentPaint, Paint tipPaint, double density) {
		mDate = date;
		mBound = bound;
		mContentPaint = contentPaint;
		mTipPaint = tipPaint;
		mDensity = density;
	}

	public void draw(Canvas canvas) {
		float cx = mBound.centerX();
		float cy = mBound.centerY();
		float gap = (float) (2 * mDensity);
		// The circles keep a small margin inside the cell.
		float radius = Math.min(mBound.width(), mBound.height()) / 2 - (float) (3 * mDensity);
		if (radius < 0) {
			radius = 0;
		}

		if (bSelected && mSelectedCirclePaint != null) {
			canvas.drawCircle(cx, cy, radius, mSelectedCirclePaint);
		}
		if (bToday && mTodayCirclePaint != null) {
			canvas.drawCircle(cx, cy, radius, mTodayCirclePaint);
		}

		// The day number and the tip line are centred together as one block.
		Paint.FontMetrics fmContent = mContentPaint != null ? mContentPaint.getFontMetrics() : null;
		Paint.FontMetrics fmTip = mTipPaint != null ? mTipPaint.getFontMetrics() : null;
		float contentHeight = fmContent != null ? fmContent.descent - fmContent.ascent : 0;
		float tipHeight = fmTip != null ? fmTip.descent - fmTip.ascent : 0;
		float top = cy - (contentHeight + gap + tipHeight) / 2;

		if (mContentPaint != null && mDate != null) {
			String strDay = String.valueOf(mDate.getDay());
			float width = mContentPaint.measureText(strDay);
			canvas.drawText(strDay, cx - width / 2, top - fmContent.ascent, mContentPaint);
		}

		if (mTipPaint != null && mStrTip != null && mStrTip.length() > 0) {
			// A tip wider than the cell is cut to what fits.
			float maxWidth = mBound.width() - 2 * gap;
			int count = mTipPaint.breakText(mStrTip, true, maxWidth > 0 ? maxWidth : 0, null);
			String strTip = mStrTip.substring(0, count);
			float width = mTipPaint.measureText(strTip);
			canvas.drawText(strTip, cx - width / 2, top + contentHeight + gap - fmTip.ascent, mTipPaint);
		}

		if (mEventCount > 0 && mHasEventsCirclePaint != null) {
			float dotRadius = (float) (2 * mDensity);
			canvas.drawCircle(cx, cy + radius - dotRadius - gap, dotRadius, mHasEventsCirclePaint);
		}

		Bitmap badge = null;
		if (bDuty) {
			badge = mBitmapWork;
		} else if (bRest) {
			badge = mBitmapRest;
		}
		if (badge != null && !badge.isRecycled()) {
			float size = mBound.width() / 4;
			RectF dst = new RectF(mBound.right - gap - size, mBound.top + gap, mBound.right - gap,
					mBound.top + gap + size);
			canvas.drawBitmap(badge, null, dst, null);
		}
	}

	public boolean hitCell(int x, int y) {
		return mBound.contains(x, y);
	}

	public DateTime getDate() {
		return mDate;
	}

	public void setDate(DateTime date) {
		mDate = date;
	}

	public void setContentPaint(Paint paint) {
		mContentPaint = paint;
	}

	public void setTipPaint(Paint paint) {
		mTipPaint = paint;
	}

	public void setTodayCirclePaint(Paint paint) {
		mTodayCirclePaint = paint;
	}

	public void setSelectedCirclePaint(Paint paint) {
		mSelectedCirclePaint = paint;
	}

	public void setHasEventsCirclePaint(Paint paint) {
		mHasEventsCirclePaint = paint;
	}

	public void setActiveMonth(boolean activeMonth) {
		bActiveMonth = activeMonth;
	}

	public void setHoliday(boolean holiday) {
		bHoliday = holiday;
	}

	public void setToday(boolean today) {
		bToday = today;
	}

	public void setDuty(boolean duty) {
		bDuty = duty;
	}

	public void setRest(boolean rest) {
		bRest = rest;
	}

	public void setSelected(boolean selected) {
		bSelected = selected;
	}

	public boolean isSelected() {
		return bSelected;
	}

	public void setBitmapWork(Bitmap bitmap) {
		mBitmapWork = bitmap;
	}

	public void setBitmapRest(Bitmap bitmap) {
		mBitmapRest = bitmap;
	}

	public void setStrTip(String strTip) {
		mStrTip = strTip;
	}

	public String getStrTip() {
		return mStrTip;
	}

	public void setEventCount(int count) {
		mEventCount = count;
	}
}
