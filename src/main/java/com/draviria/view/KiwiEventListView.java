/*
 * A ListView that, on each intercepted touch, recomputes whether its content is scrolled to the
 * very top and whether its end is in view, storing both as flags that callers read through isTop()
 * and isBottom(). Touch handling itself is still left to ListView.
 */
package com.draviria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class KiwiEventListView extends ListView {

    private boolean isTop = true;
    private boolean isBottom = false;

    public KiwiEventListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int range = computeVerticalScrollRange();
        //滑动偏移量
        int offset = computeVerticalScrollOffset();
        int extent = computeVerticalScrollExtent();
        // Bottom edge of the visible window in scroll units; e.g. offset 300 plus extent 500 gives
        // 800, so a range of 800 or less counts as bottom.
        int lastVisible = offset + extent;
        // Both flags are cleared before the checks so old values never survive, and a list short
        // enough to fit sets both.
        setTop(false);
        setBottom(false);
        if (offset == 0) {
            setTop(true);
        }

        if (range <= lastVisible) {
            setBottom(true);
        }

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * @return the isTop
     */
    public boolean isTop() {
        return isTop;
    }

    /**
     * @param isTop
     *            the isTop to set
     */
    public void setTop(boolean isTop) {
        this.isTop = isTop;
    }

    /**
     * @return the isBottom
     */
    public boolean isBottom() {
        return isBottom;
    }

    /**
     * @param isBottom
     *            the isBottom to set
     */
    public void setBottom(boolean isBottom) {
        this.isBottom = isBottom;
    }

}
