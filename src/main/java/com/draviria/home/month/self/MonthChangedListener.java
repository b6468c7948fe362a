package com.draviria.home.month.self;

import android.view.View;

import java.util.Date;

/**
 * 切换日期的操作
 */
public abstract class MonthChangedListener {
    /**
     * Only onSelectDate must be implemented; the other callbacks default to doing nothing.
     */
    public abstract void onSelectDate(Date date, View view);

    /**
     * @param date
     * @param view
     */
    public  void onLongClickDate(Date date, View view) {
        // do nothing
    }

    public void onChangeMonth(int day, int month, int year) {
        // do nothing
    }

    public void onCaldroidViewCreated() {
        // do nothing
    }
}
