package com.draviria.home.month;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Pager of the month grids. MonthNewPagerFragment counts pages from the adapter's centre (1400 =
 * today's month), so the pager opens on that centre when the adapter is set.
 */
public class MonthNewViewPager extends ViewPager {

    public MonthNewViewPager(Context context) {
        super(context);
    }

    public MonthNewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter != null) {
            setCurrentItem(adapter.getCount() / 2, false);
        }
    }
}
