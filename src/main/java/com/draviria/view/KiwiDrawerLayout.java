package com.draviria.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.draviria.utils.LogUtils;

/**
 * Holds the month calendar (first child) and the events page below it (second child). Vertical
 * drags slide the events page between expanded (top 0, the whole month shows) and collapsed (top
 * = expand top, a negative value leaving one row of the month). While collapsing, the month grid
 * follows the events page until the row of the selected week (currentWeekMonthRowIndex) reaches
 * the top, then stays there, so the collapsed drawer shows that week. The separate week strip
 * (the "stay view") lies over that row and is shown only while collapsed.
 */
public class KiwiDrawerLayout extends RelativeLayout {

	private static final int SLIDE_DURATION = 200;

	/** top offset of the events page when collapsed (negative) */
	private int mMinTop = 0;
	/** current top offset of the events page, between mMinTop and 0 */
	private int mTop = 0;
	private int mStartTop = 0;
	private int mRowHeight = 0;
	private int mRowIndex = 0;
	private boolean bExpand = true;

	private boolean bDragging = false;
	private float mDownX, mDownY, mLastY;
	private int mTouchSlop;
	private ValueAnimator mAnimator;

	private SlidingEventListener mSlidingListener;
	private StayViewChanger mStayViewChanger;

	public KiwiDrawerLayout(Context context) {
		super(context);
		init(context);
	}

	public KiwiDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public KiwiDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Told when a drag starts (isExpand: the drag pulls the month out, i.e. the drawer was
	 * collapsed) and when the drawer has settled (expand: the new state).
	 */
	public interface SlidingEventListener {
		public void startSliding(boolean isExpand);

		public void onSlidingFinish(boolean expand);
	}

	/**
	 * Shows the week strip over the drawer's top row while collapsed, hides it otherwise.
	 */
	public interface StayViewChanger {
		public void onStayViewShow();

		public void onStayViewGone();
	}

	public boolean isExpand() {
		return bExpand;
	}

	public void setSlidingListener(SlidingEventListener listener) {
		mSlidingListener = listener;
	}

	public void setStayViewChanger(StayViewChanger changer) {
		mStayViewChanger = changer;
	}

	public void setCurrentWeekMonthHeight(int rowHeight) {
		mRowHeight = rowHeight;
		applyOffsets();
	}

	public void setCurrentWeekMonthRowIndex(int row) {
		mRowIndex = row;
		applyOffsets();
	}

	/**
	 * minTop is the collapsed top (negative); collapsed true puts the drawer in that state now,
	 * false opens it.
	 */
	public void setExpandTop(int minTop, boolean collapsed) {
		mMinTop = Math.min(minTop, 0);
		bExpand = !collapsed;
		mTop = collapsed ? mMinTop : 0;
		changeStayView(bExpand);
		applyOffsets();
		requestLayout();
	}

	/**
	 * Moves to the state at once and reports it as a finished slide.
	 */
	public void setExpand(boolean expand) {
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		mTop = expand ? 0 : mMinTop;
		applyOffsets();
		finishSliding(expand);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (getChildCount() > 1) {
			// The events page must fill the drawer when it is pulled up to the collapsed top.
			View month = getChildAt(0);
			View page = getChildAt(1);
			int height = getMeasuredHeight() - month.getMeasuredHeight() - mMinTop;
			if (height > 0 && height != page.getMeasuredHeight()) {
				page.measure(MeasureSpec.makeMeasureSpec(page.getMeasuredWidth(), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (getChildCount() > 1) {
			View month = getChildAt(0);
			View page = getChildAt(1);
			page.layout(page.getLeft(), month.getBottom(), page.getLeft() + page.getMeasuredWidth(),
					month.getBottom() + page.getMeasuredHeight());
		}
		applyOffsets();
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// The month grid is cut at the events page's top, so no row shows through below it.
		if (getChildCount() > 1 && child == getChildAt(0)) {
			View page = getChildAt(1);
			canvas.save();
			canvas.clipRect(0, 0, getWidth(), page.getTop() + page.getTranslationY());
			boolean result = super.drawChild(canvas, child, drawingTime);
			canvas.restore();
			return result;
		}
		return super.drawChild(canvas, child, drawingTime);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getRawX();
			mDownY = mLastY = ev.getRawY();
			bDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (bDragging) {
				return true;
			}
			// Collapsed, only the month row takes drags; the events page keeps its own.
			if (!bExpand && getChildCount() > 1 && !isInMonth(ev.getY())) {
				return false;
			}
			if (checkStartDrag(ev)) {
				moveTo(ev.getRawY());
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			bDragging = false;
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getRawX();
			mDownY = mLastY = ev.getRawY();
			bDragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (bDragging || checkStartDrag(ev)) {
				moveTo(ev.getRawY());
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (bDragging) {
				bDragging = false;
				settle();
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private boolean isInMonth(float y) {
		View page = getChildAt(1);
		return y < page.getTop() + page.getTranslationY();
	}

	/**
	 * A drag starts when the finger has moved more up/down than sideways, past the touch slop,
	 * in the direction that changes the state (down when collapsed, up when expanded).
	 */
	private boolean checkStartDrag(MotionEvent ev) {
		float dx = ev.getRawX() - mDownX;
		float dy = ev.getRawY() - mDownY;
		if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(dx) || mMinTop == 0) {
			return false;
		}
		if ((bExpand && dy > 0) || (!bExpand && dy < 0)) {
			return false;
		}
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		bDragging = true;
		mStartTop = mTop;
		// The drag continues from the down point, so the drawer follows the finger exactly.
		mLastY = mDownY;
		LogUtils.d("KiwiDrawerLayout startSliding expand=%s", !bExpand);
		if (mSlidingListener != null) {
			mSlidingListener.startSliding(!bExpand);
		}
		if (!bExpand && mStayViewChanger != null) {
			// The month row under the strip shows the same week, so the strip can go now.
			mStayViewChanger.onStayViewGone();
		}
		return true;
	}

	private void moveTo(float rawY) {
		setTopOffset(mTop + (int) (rawY - mLastY));
		mLastY = rawY;
	}

	/**
	 * A drag of more than half a row changes the state; a shorter one slides back.
	 */
	private void settle() {
		int threshold = mRowHeight > 0 ? mRowHeight / 2 : mTouchSlop;
		int moved = mTop - mStartTop;
		boolean expand = bExpand;
		if (!bExpand && moved > threshold) {
			expand = true;
		} else if (bExpand && moved < -threshold) {
			expand = false;
		}
		slideTo(expand);
	}

	private void slideTo(final boolean expand) {
		int target = expand ? 0 : mMinTop;
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		mAnimator = ValueAnimator.ofInt(mTop, target);
		mAnimator.setDuration(SLIDE_DURATION);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setTopOffset((Integer) animation.getAnimatedValue());
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			private boolean bCanceled = false;

			@Override
			public void onAnimationCancel(Animator animation) {
				bCanceled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!bCanceled) {
					finishSliding(expand);
				}
			}
		});
		mAnimator.start();
	}

	private void finishSliding(boolean expand) {
		bExpand = expand;
		LogUtils.d("KiwiDrawerLayout onSlidingFinish expand=%s", expand);
		changeStayView(expand);
		if (mSlidingListener != null) {
			mSlidingListener.onSlidingFinish(expand);
		}
	}

	private void changeStayView(boolean expand) {
		if (mStayViewChanger != null) {
			if (expand) {
				mStayViewChanger.onStayViewGone();
			} else {
				mStayViewChanger.onStayViewShow();
			}
		}
	}

	private void setTopOffset(int top) {
		mTop = Math.max(mMinTop, Math.min(0, top));
		applyOffsets();
	}

	/**
	 * The events page moves by the offset; the month grid moves with it but no further than
	 * needed to bring the selected week's row to the top.
	 */
	private void applyOffsets() {
		if (getChildCount() < 2) {
			return;
		}
		getChildAt(1).setTranslationY(mTop);
		getChildAt(0).setTranslationY(Math.max(mTop, -mRowIndex * mRowHeight));
		invalidate();
	}
}
