/*
 * Caches, per month, how many events fall on each day and which birthday titles fall on each day.
 * The cache is filled by an AsyncTask that walks every day of one month through
 * KiwiManager.eventManager. A miss in getEventsCount starts such a query; when it finishes, the
 * result is stored on the main thread and the single registered listener is told to refresh.
 * addEventsCount must be called when events change, so the affected months are dropped and the
 * selected month is queried again. All state is static, and each new query cancels the one held
 * before it.
 */
package com.draviria.utils;

import android.os.AsyncTask;

import com.draviria.event.KiwiEvent;
import com.draviria.manager.KiwiManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class KiwiEventsCountHelper {
    /**
     * Both caches are emptied before a new month is added once they hold more than this many
     * months: with 25 months stored, the next finished query clears the map and stores just its
     * own month.
     */
    private static final int MAX_CACHE_COUNT = 24;// 缓存2年,month

    private static RetriveEventsCountAsync mRetriveEventsCountAsync;// 查数据
    private static int mFirstDayOfWeek = Calendar.MONDAY;// 默认从第2天开始
    /**
     * Month being queried, set by the background thread when the query starts and reset to null
     * when it ends or stops; getEventsCount compares against it so that a query for the same month
     * is not restarted.
     */
    private static Date retrivingDate = null;

    /**
     * Outer key is the first day of a month at start of day; inner key is each day of that month;
     * value is the event count for that day. A month where no day had events is never stored.
     */
    private static HashMap<Date, HashMap<Date, Integer>> hashMap = new HashMap<Date, HashMap<Date, Integer>>();// 缓存，key为年月
    /**
     * Same month keys, with inner values holding the titles of birthday events on each day; unlike
     * hashMap, a month is stored here even when its inner map is empty.
     */
    private static HashMap<Date, HashMap<Date, ArrayList<String>>> hashMapBirthdayName = new HashMap<Date, HashMap<Date, ArrayList<String>>>();
    private static KiwiEventsCountNotifyListener mKiwiEventsCountNotifyListener = null;

    /**
     * Drops the cached months touched by an event spanning dtStart to dtEnd, then queries again
     * the month holding dtSelected. Null arguments, or a start after the end, change nothing.
     */
    public static void addEventsCount(Date dtStart, Date dtEnd, Date dtSelected) {
        // 增加新的条目时，必须清掉计数，以免刷新后计数不对
        if (dtStart == null || dtEnd == null || dtSelected == null || dtStart.after(dtEnd))
            return;

        Calendar calStartMonth = Calendar.getInstance();
        Calendar calEndMonth = Calendar.getInstance();
        Calendar calSelectedMonth = Calendar.getInstance();
        calStartMonth.setTime(LangUtils.cc_dateByMovingToBeginningOfDay(LangUtils.cc_dateByMovingToFirstDayOfTheCurrentMonth(dtStart)));
        calEndMonth.setTime(LangUtils.cc_dateByMovingToBeginningOfDay(LangUtils.cc_dateByMovingToFirstDayOfTheCurrentMonth(dtEnd)));
        calSelectedMonth.setTime(LangUtils.cc_dateByMovingToBeginningOfDay(LangUtils.cc_dateByMovingToFirstDayOfTheCurrentMonth(dtSelected)));

        // If monthsBetweenDate reports 2 for a March start and a May end, the second loop drops
        // March, April and May. Spans wider than MAX_CACHE_COUNT instead drop the 25 months from
        // 12 before to 12 after the selected month, so the loop stays bounded.
        long clearMonthsCount = LangUtils.monthsBetweenDate(dtEnd, dtStart);
        if (clearMonthsCount > MAX_CACHE_COUNT) {
            // 可以跨度很大
            for (int i = -MAX_CACHE_COUNT / 2; i <= MAX_CACHE_COUNT / 2; i++) {
                Calendar calCurrentMonth = Calendar.getInstance();
                calCurrentMonth.setTime(calSelectedMonth.getTime());
                calCurrentMonth.add(Calendar.MONTH, i);
                Date monthDate = calCurrentMonth.getTime();
                if (hasData(monthDate)) {
                    hashMap.remove(monthDate);// 直接清除
                }
                if (hasDataBirthdayName(monthDate)) {
                    hashMapBirthdayName.remove(monthDate);
                }
            }
        } else {
            // 跨度在合理范围
            for (int i = 0; i <= clearMonthsCount; i++) {
                Calendar calCurrentMonth = Calendar.getInstance();
                calCurrentMonth.setTime(calStartMonth.getTime());
                calCurrentMonth.add(Calendar.MONTH, i);
                Date monthDate = calCurrentMonth.getTime();
                if (hasData(monthDate)) {
                    hashMap.remove(monthDate);// 直接清除
                }
                if (hasDataBirthdayName(monthDate)) {
                    hashMapBirthdayName.remove(monthDate);
                }
            }
        }

        // Setting bCancel as well as calling cancel(true) lets the per-day loop in doInBackground
        // stop at its next check.
        if (mRetriveEventsCountAsync != null) {
            mRetriveEventsCountAsync.bCancel = true;// 先通知异步线程停止
            mRetriveEventsCountAsync.cancel(true);// 通知异步线程停止
            mRetriveEventsCountAsync = null;
        }
        mRetriveEventsCountAsync = new RetriveEventsCountAsync();// 异步检索数据，并成功后刷新界面
        mRetriveEventsCountAsync.execute(calSelectedMonth.getTime());
    }

    /**
     * 取事件数
     */
    public static HashMap<Date, Integer> getEventsCount(Date date) {
        // Returns null on a miss; the counts arrive later, so callers must handle null and redraw
        // when refreshEventsCount fires.
        HashMap<Date, Integer> value = null;
        Date date_b_f_m = LangUtils.cc_dateByMovingToBeginningOfDay(LangUtils.cc_dateByMovingToFirstDayOfTheCurrentMonth(date));
        if (hashMap.containsKey(date_b_f_m)) {
            value = hashMap.get(date_b_f_m);
        } else {
            // 缓存没有数据, 就异步查数， 并不阻塞进程
            if (mRetriveEventsCountAsync == null || retrivingDate == null || !retrivingDate.equals(date_b_f_m)) {
                // 正在查询中的，不再调
                if (mRetriveEventsCountAsync != null) {
                    // A query for another month is stopped before the new one starts; a query
                    // already running for this same month is left alone because retrivingDate
                    // matches it.
                    mRetriveEventsCountAsync.cancel(true);
                    mRetriveEventsCountAsync.bCancel = true;
                    mRetriveEventsCountAsync = null;
                    retrivingDate = null;
                }
                mRetriveEventsCountAsync = new RetriveEventsCountAsync();// 异步检索数据，并成功后刷新界面
                mRetriveEventsCountAsync.execute(date_b_f_m);
            }
        }
        return value;
    }

    /**
     * 取一天的事件数
     */
    public static int getEventsCountOfDate(Date date) {
        // Reads the cache only and never starts a query; an uncached month or a day without events
        // gives 0.
        int count = 0;
        Date dateBF = LangUtils.cc_dateByMovingToBeginningOfDay(date);
        Date date_b_f_m = LangUtils.cc_dateByMovingToFirstDayOfTheCurrentMonth(dateBF);
        if (hashMap.containsKey(date_b_f_m)) {
            HashMap<Date, Integer> value = hashMap.get(date_b_f_m);
            if (value.containsKey(dateBF)) {
                count = value.get(dateBF);
            }
        }
        return count;
    }

    /**
     * 一天中有生日的提醒人
     */
    public static ArrayList<String> getBirthdayNameOfDate(Date date) {
        // Returns null, not an empty list, when the month is not cached or the day has no
        // birthdays.
        ArrayList<String> result = null;
        Date dateBF = LangUtils.cc_dateByMovingToBeginningOfDay(date);
        Date date_b_f_m = LangUtils.cc_dateByMovingToFirstDayOfTheCurrentMonth(dateBF);
        if (hashMapBirthdayName.containsKey(date_b_f_m)) {
            HashMap<Date, ArrayList<String>> value = hashMapBirthdayName.get(date_b_f_m);
            if (value.containsKey(dateBF)) {
                result = value.get(dateBF);
            }
        }
        return result;
    }

    /**
     * Lookup is by Date equality, so the argument must be built exactly like a cache key: first
     * day of the month, at start of day.
     */
    public static boolean hasData(Date date) {
        return hashMap.containsKey(date);
    }

    public static boolean hasDataBirthdayName(Date date) {
        return hashMapBirthdayName.containsKey(date);
    }

    public static KiwiEventsCountNotifyListener getKiwiEventsCountNotifyListener() {
        return mKiwiEventsCountNotifyListener;
    }

    public static void setKiwiEventsCountNotifyListener(KiwiEventsCountNotifyListener listener) {
        mKiwiEventsCountNotifyListener = listener;
    }

    public static void removeKiwiEventsCountNotifyListener(KiwiEventsCountNotifyListener listener) {
    }

    public static int getFirstDayOfWeek() {
        return mFirstDayOfWeek;
    }

    public static void setFirstDayOfWeek(int mFirstDayOfWeek) {
        KiwiEventsCountHelper.mFirstDayOfWeek = mFirstDayOfWeek;
    }

    public interface KiwiEventsCountNotifyListener {
        public void refreshEventsCount();
    }

    /**
     * Works on a background thread for one month and hands its result to onPostExecute through its
     * own fields, so the shared caches change only on the main thread.
     */
    private static class RetriveEventsCountAsync extends AsyncTask<Date, Void, Void> {

        public volatile boolean bCancel = false;

        private Date mMonth = null;
        private HashMap<Date, Integer> mCountData = null;
        private HashMap<Date, ArrayList<String>> mBirthdayNameData = null;

        @Override
        protected Void doInBackground(Date... params) {
            // Callers pass the first day of a month at start of day, so adding i days visits each
            // day of that month in turn.
            Date dtSelected = params[0];
            // 当前选择处于哪一天

            retrivingDate = dtSelected;
            if (bCancel || isCancelled()) {
                bCancel = false;
                retrivingDate = null;// 中断
                return null;
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dtSelected);
            // For February in a non-leap year this is 28, so days 0 to 27 are visited.
            int daysOfThisMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

            HashMap<Date, Integer> countData = new HashMap<Date, Integer>();
            HashMap<Date, ArrayList<String>> birthdayNameData = new HashMap<Date, ArrayList<String>>();
            for (int i = 0; i < daysOfThisMonth; i++) {// 这个月的每一天
                if (bCancel || isCancelled()) {
                    bCancel = false;
                    retrivingDate = null;
                    return null;// 中断
                }
                Date currentDay = LangUtils.dateByAddingTimeDay(dtSelected, i);// 当月的某一天
                if (KiwiManager.eventManager != null) {
                    ArrayList<KiwiEvent> events = KiwiManager.eventManager.eventsFromDate(LangUtils.cc_dateByMovingToBeginningOfDay(currentDay),
                            LangUtils.cc_dateByMovingToEndOfDay(currentDay));
                    if (events != null && events.size() > 0) {
                        Iterator<KiwiEvent> it = events.iterator();
                        while (it.hasNext()) {
                            KiwiEvent ke = it.next();
                            // Holiday events are removed before counting, so they never add to a
                            // day's number.
                            if (ke.getEventType() == KiwiEvent.EventType.EventTypeLunarHoliday || ke.getEventType() == KiwiEvent.EventType.EventTypeHoliday) {
                                it.remove();
                            }
                        }
                    }
                    events = KiwiManager.eventManager.filterSomeEventsOfDate(currentDay, events);
                    if (events != null && events.size() > 0) {
                        // The count is taken after holidays are dropped and after
                        // filterSomeEventsOfDate; a day left with no events gets no entry, so
                        // lookups fall back to 0.
                        countData.put(currentDay, events.size());

                        ArrayList<String> names = new ArrayList<String>();
                        for (KiwiEvent ke : events) {
                            if (ke.getEventType() == KiwiEvent.EventType.EventTypeBirthday || ke.getEventType() == KiwiEvent.EventType.EventTypeLunarBirthday) {
                                names.add(ke.getTitle());
                            }
                        }
                        if (names.size() > 0) {
                            birthdayNameData.put(currentDay, names);
                        }
                    }
                }
            }
            // Results are published only after the whole month has been walked; an early stop
            // leaves mMonth null.
            mMonth = dtSelected;
            mCountData = countData;
            mBirthdayNameData = birthdayNameData;

            bCancel = false;
            retrivingDate = null;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isCancelled()) {
                bCancel = false;
                retrivingDate = null;
            } else {
                // When mMonth is null, the walk stopped early and caching is skipped, but the
                // listener below is still notified.
                if (mMonth != null) {
                    if (hashMap != null) {
                        if (hashMap.size() > MAX_CACHE_COUNT) {
                            hashMap.clear();// 清除，最多缓存两年的时间，过太多，太慢
                        }

                        // A month in which every day had no events is not stored, so
                        // getEventsCount queries it again on each call unless a query for it is
                        // already running.
                        if (mCountData != null && mCountData.size() > 0) {
                            hashMap.put(mMonth, mCountData);// 缓存当月的月份信息
                        }
                    }
                    if (hashMapBirthdayName != null) {
                        if (hashMapBirthdayName.size() > MAX_CACHE_COUNT) {
                            hashMapBirthdayName.clear();// 清除，最多缓存两年的时间，过太多，太慢
                        }
                        hashMapBirthdayName.put(mMonth, mBirthdayNameData);
                    }
                }
                if (getKiwiEventsCountNotifyListener() != null) {
                    getKiwiEventsCountNotifyListener().refreshEventsCount();
                }
            }
        }
    }
}
