package com.draviria.home.month;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Memory cache shared by the month and week views: the grid dates of each month (keyed by the
 * month's first day) and the tip data of each day.
 */
public class MonthViewCache {
    private static MonthViewCache sInstance;

    private HashMap<DateTime, ArrayList<DateTime>> mDateTimeLists = new HashMap<DateTime, ArrayList<DateTime>>();
    private HashMap<DateTime, KiwiDateCellTipData> mTipDatas = new HashMap<DateTime, KiwiDateCellTipData>();

    public static synchronized MonthViewCache getInstance() {
        if (sInstance == null) {
            sInstance = new MonthViewCache();
        }
        return sInstance;
    }

    public synchronized ArrayList<DateTime> getDateTimeList(DateTime monthStart) {
        return mDateTimeLists.get(monthStart);
    }

    public synchronized void putDateTimeList(DateTime monthStart, ArrayList<DateTime> list) {
        mDateTimeLists.put(monthStart, list);
    }

    public synchronized KiwiDateCellTipData getTipData(DateTime day) {
        return mTipDatas.get(day);
    }

    public synchronized void putTipData(DateTime day, KiwiDateCellTipData tipData) {
        mTipDatas.put(day, tipData);
    }

    public synchronized void clearCache() {
        mDateTimeLists.clear();
        mTipDatas.clear();
    }
}
