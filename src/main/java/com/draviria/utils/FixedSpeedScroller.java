/*
 * Both startScroll overloads pass DURATION to Scroller and drop any duration a caller asks for, so
 * every scroll lasts the same time however far it moves.
 */
package com.draviria.utils;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A Scroller whose scrolls always take DURATION ms (set into ViewPager.mScroller).
 */
public class FixedSpeedScroller extends Scroller {

	/**
	 * Milliseconds per scroll, whatever the distance.
	 */
	private static final int DURATION = 400;

	public FixedSpeedScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, DURATION);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, DURATION);
	}
}
