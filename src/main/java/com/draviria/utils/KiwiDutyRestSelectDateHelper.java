/*
 * Holds shared static state for a calendar view: which days are duty days and which are rest days,
 * the selected day, one update listener, and lazily built bitmaps and Paint objects for drawing
 * day cells. getStringArray first fills the duty and rest maps from comma-separated date strings
 * saved in preferences, then starts a request to the holiday endpoint. When that request finishes,
 * each non-empty JSON "duty" or "rest" array replaces its kind's dates, is saved back to
 * preferences, and the listener is told to redraw. Drawing code reads the DateTime maps and the
 * paint getters; recycleBitmap frees both bitmaps and drops every paint, so the next getter call
 * rebuilds it.
 */
package com.draviria.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Paint.Style;

import cn.teltelix.calendar.R;

import com.draviria.base.PalendarApplication;
import com.draviria.base.PalendarConfig;
import com.draviria.web.UrlRequest;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import hirondelle.date4j.DateTime;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every field and method is static, so all callers share one copy of the dates, the selection, the
 * listener and the drawing objects.
 */
public class KiwiDutyRestSelectDateHelper {
    /**
     * Preference keys. Each value is a comma-separated list of yyyy-MM-dd strings, written by
     * getStringArray and read back at its start.
     */
    public static final String SP_DUTY_KEY = "duty_dates";
    public static final String SP_REST_KEY = "rest_dates";

    /**
     * Parsed Date sets, where the value is always true. They serve as the source that the DateTime
     * maps below are copied from.
     */
    private static HashMap<Date, Boolean> mDutyHashMap = new HashMap<Date, Boolean>();
    private static HashMap<Date, Boolean> mRestHashMap = new HashMap<Date, Boolean>();
    
    /**
     * Maps handed to callers. A day counts as marked when it is present as a key, and the value is
     * always 1.
     */
    private static HashMap<DateTime, Integer> dutyDatesMap = new HashMap<DateTime, Integer>();
    private static HashMap<DateTime, Integer> restDatesMap = new HashMap<DateTime, Integer>();
    
    /**
     * Starts as the current date when the class loads, and stays that way until a setter replaces
     * it.
     */
    private static DateTime selectedDay = CalendarHelper.convertDateToDateTime(new Date());
    /**
     * Only one listener is kept, so a new setListener call replaces the previous one.
     */
    private static UpdateRestOrDutyListener mListener = null;
    
    /**
     * Used both to build the request and to recognise the finished request by its URL.
     */
    public static final String STRING_URL = PalendarConfig.DEFAULT_HOST_RILI + "calendar/holiday/json_display_holiday";
    /**
     * Parses and formats the date strings stored in preferences and returned by the server.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Both start as null and are decoded on first use.
     */
    private static Bitmap mBitmapRest = null;
    private static Bitmap mBitmapWork = null;
    
    /**
     * A null paint means it has not been built yet. Its getter creates it on demand.
     */
    private static Paint contentPaintBlack = null;
    private static Paint contentPaintGreen = null;
    private static Paint contentPaintWhite = null;
    private static Paint contentPaintGray = null;
    
    private static Paint tipPaintGray = null;
    private static Paint tipPaintGreen = null;
    private static Paint tipPaintWhite = null;
    
    private static Paint todayCirclePaint = null;
    private static Paint selectedCirclePaint = null;
    private static Paint hasEventsCirclePaintWhite = null;
    private static Paint hasEventsCirclePaintGreen = null;
    
    public static DateTime getSelectedDay() {
        return selectedDay;
    }
    
    public static void setSelectedDay(Date date) {
        selectedDay = CalendarHelper.convertDateToDateTime(date);
    }

    public static void setSelectedDay(DateTime date) {
        selectedDay = date;
    }

    /**
     * Returns the live map itself, not a copy, so callers see later refreshes, and any change a
     * caller makes alters the shared state.
     */
    public static HashMap<DateTime, Integer> getDutyHashMap() {
        return dutyDatesMap;
    }
    
    public static HashMap<DateTime, Integer> getRestHashMap() {
        return restDatesMap;
    }
    
    public static UpdateRestOrDutyListener getListener() {
        return mListener;
    }

    public static void setListener(UpdateRestOrDutyListener listener) {
        mListener = listener;
    }

    /**
     * Clears the reference so that a finished request no longer calls back into the old listener.
     */
    public static void cleanListener() {
        if (mListener != null) {
            mListener = null;
        }
    }
    
    /**
     * Called from requestFinished once the maps have been refreshed from the server.
     */
    public interface UpdateRestOrDutyListener {
        public void updateRestOrDuty();
    }
    
    // Loads the cached duty/rest dates from preferences, then refreshes them from the server.
    public synchronized static void getStringArray() {
        // Cached lists from the last successful server response. An empty or missing value leaves
        // the maps unchanged.
        String strDutyListFromSP = IOUtils.getPreferenceValue(SP_DUTY_KEY);
        String strRestListFromSP = IOUtils.getPreferenceValue(SP_REST_KEY);
        
        if (strDutyListFromSP != null && !strDutyListFromSP.equals("")) {
            String[] listDuty = strDutyListFromSP.split(",");
            for (String s : listDuty) {
                // After each put, every date in mDutyHashMap is converted again into dutyDatesMap.
                // Repeated keys simply overwrite with 1, so with two strings the map ends with two
                // entries. Nothing is cleared first, so entries from earlier calls remain.
                mDutyHashMap.put(parseFromString(s), true);    
                for (Date date : mDutyHashMap.keySet()) {
                    dutyDatesMap.put(CalendarHelper.convertDateToDateTime(date), 1);
                }
            }
        }

        if (strRestListFromSP != null && !strRestListFromSP.equals("")) {
            String[] listRest = strRestListFromSP.split(",");
            for (String s : listRest) {
                // Same rebuild as for duty dates, applied to the rest maps.
                mRestHashMap.put(parseFromString(s), true);    
                for (Date date : mRestHashMap.keySet()) {
                    restDatesMap.put(CalendarHelper.convertDateToDateTime(date), 1);
                }
            }
        }
        
        // The request is started only after the cached dates are loaded, so the maps already hold
        // the saved dates before any server data arrives.
        try {
            UrlRequest r = new UrlRequest(new URL(STRING_URL));
            r.setDelegate(new UrlRequest.RequestDelegate() {
                // On failure nothing changes: the cached dates stay and the listener is not
                // called.
                @Override
                public void requestFailed(@CheckForNull UrlRequest failRequest, int statusCode) {
                }

                @Override
                public void requestFinished(@CheckForNull UrlRequest finishedRequest) {
                    String content = LangUtils.utf8String(finishedRequest.getData(), "");
                    String url = finishedRequest.getUrl().toString();
                    LogUtils.d("zzzzz content = %s, url = %s",content, url);
                     
                    // Only a response from the holiday endpoint is parsed. Any other URL skips
                    // straight to the listener call.
                    if (url.contains(STRING_URL)) {
                        JSONObject json = WebUtils.parseJsonObject(content);
                        // An unparseable body returns early, without clearing anything and without
                        // notifying the listener.
                        if (null == json) {
                            return;
                        }
                        
                        JSONArray duty = WebUtils.getJsonArray(json, "duty");
                        JSONArray rest = WebUtils.getJsonArray(json, "rest");
                        
                        if (duty != null && duty.length() > 0 || rest != null && rest.length() > 0) {
                            // Only a kind whose list came back is replaced; the other keeps its
                            // dates and its preference value.
                            if (duty != null && duty.length() > 0) {
                                mDutyHashMap.clear();
                                dutyDatesMap.clear();
                            }
                            if (rest != null && rest.length() > 0) {
                                mRestHashMap.clear();
                                restDatesMap.clear();
                            }
                        } else {
                            // If both arrays are missing or empty, nothing is cleared or saved and
                            // the listener is not called.
                            return;
                        }
                        
                        ArrayList<String> dutyList = new ArrayList<String>();
                        // The null check in the condition turns a missing array into an empty
                        // list, so the loop below adds nothing.
                        for (int i = 0; duty != null && i < duty.length(); i++) {
                            try {
                                // An element that cannot be read as a string is logged and
                                // skipped, so the remaining elements are still used.
                                dutyList.add(duty.getString(i));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        
                        StringBuilder sbDuty = new StringBuilder();
                        for (String dutyStr : dutyList) {
                            // Fills the maps that were just cleared, using the same rebuild
                            // pattern as the cache load.
                            mDutyHashMap.put(parseFromString(dutyStr), true);    
                            for (Date date : mDutyHashMap.keySet()) {
                                dutyDatesMap.put(CalendarHelper.convertDateToDateTime(date), 1);
                            }
                            // Each string is followed by a comma, so two entries produce "a,b,".
                            // On reload, split(",") drops the trailing empty string.
                            sbDuty.append(dutyStr);
                            sbDuty.append(",");
                        }
                        // The preference is overwritten only when the server sent at least one
                        // duty date. Otherwise the saved duty list is kept.
                        if (sbDuty.length() > 0) {
                            sbDuty.substring(0, sbDuty.length() - 1);
                            IOUtils.savePreferenceValue(SP_DUTY_KEY, sbDuty.toString());
                        }
                        
                        ArrayList<String> restList = new ArrayList<String>();
                        for (int i = 0; rest != null && i < rest.length(); i++) {
                            try {
                                restList.add(rest.getString(i));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        
                        StringBuilder sbRest = new StringBuilder();
                        for (String restStr : restList) {
                            // The rest dates go through the same rebuild and re-serialisation as
                            // the duty dates above.
                            mRestHashMap.put(parseFromString(restStr), true);    
                            for (Date date : mRestHashMap.keySet()) {
                                restDatesMap.put(CalendarHelper.convertDateToDateTime(date), 1);
                            }
                            sbRest.append(restStr);
                            sbRest.append(",");
                        }
                        // As with duty dates, the saved rest list changes only when the response
                        // contained rest entries.
                        if (sbRest.length() > 0) {
                            sbRest.substring(0, sbRest.length() - 1);
                            IOUtils.savePreferenceValue(SP_REST_KEY, sbRest.toString());
                        }
                    }
                    // Reached after a parsed response with at least one non-empty list, or when
                    // the URL did not match.
                    if (mListener != null) {
                        mListener.updateRestOrDuty();
                    }
                }
            });
            r.start();
        } catch (MalformedURLException e) {
            // A bad URL or any error while setting up the request is only logged. The dates loaded
            // from preferences remain in place.
            LogUtils.e(e, "falied to generate default url");
        } catch (Exception e) {
            LogUtils.e(e, "falied to getStringArray");
        }
    }
    
    /**
     * Returns null when the string does not match yyyy-MM-dd. The exception is printed and not
     * rethrown.
     */
    private static Date parseFromString(String strDate) {
        Date d = null;
        try {
            d = sdf.parse(strDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return d;
    }
    
    /**
     * The inverse of parseFromString, using the same shared pattern.
     */
    private static String formatString(Date date) {
        return sdf.format(date);
    }
    
    /**
     * Decoded once from resources and reused on every later call, until recycleBitmap sets the
     * field back to null.
     */
    public static Bitmap getBitmapRest() {
        if (mBitmapRest == null) {
            mBitmapRest = BitmapFactory.decodeResource(PalendarApplication.getAppContext().getResources(),
                    R.drawable.ic_holiday_bkg);
        }
        return mBitmapRest;
    }
    
    public static Bitmap getBitmapWork() {
        if (mBitmapWork == null) {
            mBitmapWork = BitmapFactory.decodeResource(PalendarApplication.getAppContext().getResources(),
                    R.drawable.ic_work_bkg);
        }
        return mBitmapWork;
    }
    
    /**
     * Each bitmap is recycled only if it exists and is not already recycled. The field is then set
     * to null so the getters decode it again on next use.
     */
    public static void recycleBitmap() {
        if (null != mBitmapRest && !mBitmapRest.isRecycled()) {
            mBitmapRest.recycle();
            mBitmapRest = null;
        }
        
        if (null != mBitmapWork && !mBitmapWork.isRecycled()) {
            mBitmapWork.recycle();
            mBitmapWork = null;
        }
        
        // Paints are dropped together with the bitmaps, so one teardown call releases every
        // drawing object.
        destoryPaint();
    }
    
    /**
     * Only sets the references to null. The next getter call builds a new Paint from the current
     * resources.
     */
    public static void destoryPaint() {
        if (null != contentPaintBlack) {
            contentPaintBlack = null;
        }
        if (null != contentPaintGreen) {
            contentPaintGreen = null;
        }
        if (null != contentPaintWhite) {
            contentPaintWhite = null;
        }
        if (null != contentPaintGray) {
            contentPaintGray = null;
        }
        if (null != tipPaintGray) {
            tipPaintGray = null;
        }
        if (null != tipPaintGreen) {
            tipPaintGreen = null;
        }
        if (null != tipPaintWhite) {
            tipPaintWhite = null;
        }
        if (null != todayCirclePaint) {
            todayCirclePaint = null;
        }
        if (null != selectedCirclePaint) {
            selectedCirclePaint = null;
        }
        if (null != hasEventsCirclePaintWhite) {
            hasEventsCirclePaintWhite = null;
        }
        if (null != hasEventsCirclePaintGreen) {
            hasEventsCirclePaintGreen = null;
        }
    }
    
    /**
     * Day-number text uses the home_day_text_size dimension with the light typeface. The content
     * paints differ only in colour.
     */
    public static Paint getContentPaintBlack() {
        if (null == contentPaintBlack) {
            contentPaintBlack = new Paint();
            contentPaintBlack.setAntiAlias(true);
            contentPaintBlack.setShader(null);
            contentPaintBlack.setFakeBoldText(false);
            contentPaintBlack.setTextSize(PalendarApplication.getAppContext().getResources().getDimension(R.dimen.home_day_text_size));
            
            contentPaintBlack.setColor(PalendarApplication.getAppContext().getResources().getColor(R.color.black));
            contentPaintBlack.setTypeface(ViewUtils.getLightTypeface());
        }
        return contentPaintBlack;
    }
    
    /**
     * Replaces the cached paint. Passing null makes the getter build the default one again.
     */
    public static void setContentPaintBlack(Paint p) {
        contentPaintBlack = p;
    }

    public static Paint getContentPaintGreen() {
        if (null == contentPaintGreen) {
            contentPaintGreen = new Paint();
            contentPaintGreen.setAntiAlias(true);
            contentPaintGreen.setShader(null);
            contentPaintGreen.setFakeBoldText(false);
            contentPaintGreen.setTextSize(PalendarApplication.getAppContext().getResources()
                    .getDimension(R.dimen.home_day_text_size));

            contentPaintGreen.setColor(PalendarApplication.getAppContext().getResources().getColor(R.color.caldroid_green));
            contentPaintGreen.setTypeface(ViewUtils.getLightTypeface());
        }
        return contentPaintGreen;
    }
    
    public static void setContentPaintGreen(Paint p) {
        contentPaintGreen = p;
    }
    
    public static Paint getContentPaintWhite() {
        if (null == contentPaintWhite) {
            contentPaintWhite = new Paint();
            contentPaintWhite.setAntiAlias(true);
            contentPaintWhite.setShader(null);
            contentPaintWhite.setFakeBoldText(false);
            contentPaintWhite.setTextSize(PalendarApplication.getAppContext().getResources()
                    .getDimension(R.dimen.home_day_text_size));

            contentPaintWhite.setColor(PalendarApplication.getAppContext().getResources().getColor(R.color.white));
            contentPaintWhite.setTypeface(ViewUtils.getLightTypeface());
        }
        return contentPaintWhite;
    }

    public static void setContentPaintWhite(Paint p) {
        contentPaintWhite = p;
    }
    
    public static Paint getContentPaintGray() {
        if (null == contentPaintGray) {
            contentPaintGray = new Paint();
            contentPaintGray.setAntiAlias(true);
            contentPaintGray.setShader(null);
            contentPaintGray.setFakeBoldText(false);
            contentPaintGray.setTextSize(PalendarApplication.getAppContext().getResources()
                    .getDimension(R.dimen.home_day_text_size));

            contentPaintGray.setColor(PalendarApplication.getAppContext().getResources().getColor(R.color.caldroid_lighter_gray));
            contentPaintGray.setTypeface(ViewUtils.getLightTypeface());
        }
        return contentPaintGray;
    }
    
    public static void setContentPaintGray(Paint p) {
        contentPaintGray = p;
    }
    
    /**
     * Tip text uses the smaller home_lunar_text_size dimension. Otherwise it is configured like
     * the content paints.
     */
    public static Paint getTipPaintGray() {
        if (null == tipPaintGray) {
            tipPaintGray = new Paint();
            tipPaintGray.setAntiAlias(true);
            tipPaintGray.setShader(null);
            tipPaintGray.setFakeBoldText(false);
            tipPaintGray.setTextSize(PalendarApplication.getAppContext().getResources()
                    .getDimension(R.dimen.home_lunar_text_size));

            tipPaintGray.setColor(PalendarApplication.getAppContext().getResources().getColor(R.color.caldroid_darker_gray));
            tipPaintGray.setTypeface(ViewUtils.getLightTypeface());
        }
        return tipPaintGray;
    }
    
    public static void setTipPaintGray(Paint p) {
        tipPaintGray = p;
    }

    public static Paint getTipPaintGreen() {
        if (null == tipPaintGreen) {
            tipPaintGreen = new Paint();
            tipPaintGreen.setAntiAlias(true);
            tipPaintGreen.setShader(null);
            tipPaintGreen.setFakeBoldText(false);
            tipPaintGreen.setTextSize(PalendarApplication.getAppContext().getResources()
                    .getDimension(R.dimen.home_lunar_text_size));

            tipPaintGreen.setColor(PalendarApplication.getAppContext().getResources().getColor(R.color.caldroid_green));
            tipPaintGreen.setTypeface(ViewUtils.getLightTypeface());
        }
        return tipPaintGreen;
    }
    
    public static void setTipPaintGreen(Paint p) {
        tipPaintGreen = p;
    }

    public static Paint getTipPaintWhite() {
        if (null == tipPaintWhite) {
            tipPaintWhite = new Paint();
            tipPaintWhite.setAntiAlias(true);
            tipPaintWhite.setShader(null);
            tipPaintWhite.setFakeBoldText(false);
            tipPaintWhite.setTextSize(PalendarApplication.getAppContext().getResources()
                    .getDimension(R.dimen.home_lunar_text_size));

            tipPaintWhite.setColor(PalendarApplication.getAppContext().getResources().getColor(R.color.white));
            tipPaintWhite.setTypeface(ViewUtils.getLightTypeface());
        }
        return tipPaintWhite;
    }
    
    public static void setTipPaintWhite(Paint p) {
        tipPaintWhite = p;
    }
    
    /**
     * Stroke style with width 1, so the shape is drawn as an outline rather than filled.
     */
    public static Paint getTodayCirclePaint() {
        if (null == todayCirclePaint) {
            todayCirclePaint = new Paint();
            todayCirclePaint.setAntiAlias(true);
            todayCirclePaint.setShader(null);
            todayCirclePaint.setStyle(Style.STROKE);
            todayCirclePaint.setStrokeWidth(1);

            todayCirclePaint.setColor(PalendarApplication.getAppContext().getResources().getColor(R.color.caldroid_darker_gray));
        }
        return todayCirclePaint;
    }
    
    public static void setTodayCirclePaint(Paint p) {
        todayCirclePaint = p;
    }
    
    /**
     * Fill style in the green colour, giving a solid disc for the selected day.
     */
    public static Paint getSelectedCirclePaint() {
        if (null == selectedCirclePaint) {
            selectedCirclePaint = new Paint();
            selectedCirclePaint.setAntiAlias(true);
            selectedCirclePaint.setShader(null);
            selectedCirclePaint.setStyle(Style.FILL);

            selectedCirclePaint.setColor(PalendarApplication.getAppContext().getResources().getColor(R.color.caldroid_green));
        }
        return selectedCirclePaint;
    }
    
    public static void setSelectedCirclePaint(Paint p) {
        selectedCirclePaint = p;
    }

    /**
     * Filled white paint. It is the counterpart of the green has-events paint below.
     */
    public static Paint getHasEventsCirclePaintWhite() {
        if (null == hasEventsCirclePaintWhite) {
            hasEventsCirclePaintWhite = new Paint();
            hasEventsCirclePaintWhite.setAntiAlias(true);
            hasEventsCirclePaintWhite.setShader(null);
            hasEventsCirclePaintWhite.setStyle(Style.FILL);

            hasEventsCirclePaintWhite.setColor(PalendarApplication.getAppContext().getResources().getColor(R.color.white));
        }
        return hasEventsCirclePaintWhite;
    }
    
    public static void setHasEventsCirclePaintWhite(Paint p) {
        hasEventsCirclePaintWhite = p;
    }
    
    /**
     * Filled green paint, built the same way as the white one.
     */
    public static Paint getHasEventsCirclePaintGreen() {
        if (null == hasEventsCirclePaintGreen) {
            hasEventsCirclePaintGreen = new Paint();
            hasEventsCirclePaintGreen.setAntiAlias(true);
            hasEventsCirclePaintGreen.setShader(null);
            hasEventsCirclePaintGreen.setStyle(Style.FILL);

            hasEventsCirclePaintGreen.setColor(PalendarApplication.getAppContext().getResources().getColor(R.color.caldroid_green));
        }
        return hasEventsCirclePaintGreen;
    }
    
    public static void setHasEventsCirclePaintGreen(Paint p) {
        hasEventsCirclePaintGreen = p;
    }
}
