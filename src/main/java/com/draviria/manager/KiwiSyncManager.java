/*
 * Fetches attendee lists for shared events from the calendar host, writes them into the local
 * event records and then announces an event-sync data change. A volatile flag, claimed through the
 * synchronized tryStartFetching, lets only one fetch run at a time. A call that finds a fetch
 * running returns at once without doing anything, and the run clears the flag when done.
 * fetchAttendInOtherThread runs the all-events or single-event fetch on a new thread unless
 * offline mode is on.
 */
package com.draviria.manager;

import com.draviria.base.PalendarConfig;
import com.draviria.event.KiwiEvent;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.WebUtils;
import com.draviria.web.UrlRequest;

import java.util.ArrayList;

import org.json.JSONArray;

public class KiwiSyncManager {

    /**
     * The %s is filled with an event's id, and the result is appended to
     * PalendarConfig.DEFAULT_HOST_RILI.
     */
    private static final String FETCH_ATTEND_URL = "calendar/event_info?" + "event_id=%s&only_display=attendees";
    /**
     * Cleared with a plain write at the end of a run; volatile makes that write visible to the
     * next caller's check.
     */
    private volatile boolean attendListIsfetching = false;

    /**
     * Check and set happen under one lock, so two threads cannot both see false and both start;
     * returns false when a fetch is already running.
     */
    private synchronized boolean tryStartFetching() {
        if (attendListIsfetching) {
            return false;
        }
        attendListIsfetching = true;
        return true;
    }

    /**
     * An empty or null eventId fetches for all shared events; any other value fetches for that one
     * event.
     */
    public void fetchAttendInOtherThread(final String eventId){
        if(KiwiManager.isOfflineMode()) {
            LogUtils.w("fetchAttendInOtherThread stop because offline mode");
            return;
        }

        new Thread(new Runnable() {
            public void run() {
                if(LangUtils.isEmpty(eventId)){
                    fetchAttendList();
                }else{
                    fetchAttendList(eventId);
                }
            }
        }).start();
    }

    /**
     * 获取所有共享事件的参与者列表
     */
    public void fetchAttendList() {
        if(tryStartFetching()){
            // Requests run one after another on the calling thread, each waiting for its response.
            ArrayList<KiwiEvent> events = KiwiManager.databaseHelper.sharedEvents();
            LogUtils.d("share events size %s", events == null ? 0 : events.size());
            if(LangUtils.isNotEmpty(events)){
                for (KiwiEvent event : events) {
                    // Events without a sync id get no request but are still updated in the
                    // transaction below.
                    if(LangUtils.isEmpty(event.getSyncID())){
                        LogUtils.w("event syncid is empty, event title is %s", event.getTitle());
                        continue;
                    }

                    UrlRequest r = new UrlRequest(WebUtils.createURL(LangUtils.format(PalendarConfig.DEFAULT_HOST_RILI + FETCH_ATTEND_URL, event.getSyncID())));
                    r.startSync();
                    String content = LangUtils.utf8String(r.getData(), "");
                    JSONArray array = WebUtils.parseJsonArray(content);
                    // A response that does not parse as a JSON array leaves that event's attendees
                    // as they were.
                    if(array != null){
                        event.setAttendees(array);
                    }

                }
                // All updates go into one transaction, followed by a single notification; with no
                // shared events neither happens, but the flag is still cleared.
                KiwiManager.databaseHelper.beginTransaction();
                for (KiwiEvent event : events) {
                    LogUtils.d("event syncid title %s rid %s", event.getTitle(),event.getRecurrenceID());
                    KiwiManager.databaseHelper.updateEvent(event);
                }


                KiwiManager.databaseHelper.endTransaction();

                //notify
                KiwiManager.notifyDataChanged(KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeEventSync);
            }
            attendListIsfetching = false;

        }

    }

    /**
     * 获取指定共享事件的参与者列表
     */
    public void fetchAttendList(String eventId) {
        if(tryStartFetching()){
            if(LangUtils.isEmpty(eventId)){
                LogUtils.w("event syncid is empty, event title is %s", eventId);
            }else{

                KiwiEvent event = KiwiManager.eventManager.eventWithEventId(eventId);

                if(event == null){
                    LogUtils.w("shared id %s is not exist", eventId);
                }else{

                    // Here the given id itself fills the URL.
                    UrlRequest r = new UrlRequest(WebUtils.createURL(LangUtils.format(PalendarConfig.DEFAULT_HOST_RILI + FETCH_ATTEND_URL, eventId)));
                    r.startSync();
                    String content = LangUtils.utf8String(r.getData(), "");
                    JSONArray array = WebUtils.parseJsonArray(content);
                    if(array != null){
                        event.setAttendees(array);
                    }

                    KiwiManager.databaseHelper.updateEvent(event);

                    // A repeating event triggers the notification without a date range, while a
                    // single event passes only its own start and end.
                    if(event.isRepeat()){
                        KiwiManager.notifyDataChanged(KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeEventSync);
                    }else{
                        KiwiManager.notifyDataChanged(KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeEventSync, event.getDtStart(), event.getDtEnd());
                    }


                }
            }
            attendListIsfetching = false;
        }

    }





}
