/*
 * Month pager callbacks in which only onSelectDate must be implemented; the rest default to doing
 * nothing.
 */
package com.draviria.home.month;

import android.view.View;

import java.util.Date;

public abstract class MonthNewListener {
    public void onLongClickDate(Date date, View view) {
    };
    public void onChangeMonth(int day, int month, int year){};
    public void onCaldroidViewCreated() {};
    public abstract void onSelectDate(Date date, View view);
}
