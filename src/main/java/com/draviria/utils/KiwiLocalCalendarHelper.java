/*
 * Bridges the device calendar provider (CalendarContract) and the app's event store. Reading flows
 * from queries on the calendars, instances, events and reminders tables into saveEvent. saveEvent
 * turns one event row plus its reminder rows into a KiwiEvent and saves it through
 * KiwiManager.eventManager. Writing goes the other way: updateEvent and deleteEvent change the
 * provider row named by an event's local event ID, and updateReminder and removeReminder change
 * its reminder rows. Every method works through the ContentResolver taken from the context given
 * to the constructor.
 */
package com.draviria.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;

import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiReminder;
import com.draviria.manager.KiwiManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class KiwiLocalCalendarHelper {
    private ContentResolver cr;
    private Context mContext;

    // Columns read from the calendars table.
    public static final String[] CALENDAR_PROJECTION = new String[] {
            Calendars._ID,
            Calendars.ACCOUNT_NAME,
            Calendars.CALENDAR_DISPLAY_NAME,
            Calendars.OWNER_ACCOUNT,
            Calendars.CALENDAR_COLOR, };

    // The indices for the projection array above.
    private static final int CALENDAR_PROJECTION_ID_INDEX = 0;
    private static final int CALENDAR_PROJECTION_ACCOUNT_NAME_INDEX = 1;
    private static final int CALENDAR_PROJECTION_DISPLAY_NAME_INDEX = 2;
    private static final int CALENDAR_PROJECTION_OWNER_ACCOUNT_INDEX = 3;
    private static final int CALENDAR_PROJECTION_COLOR = 4;

    /**
     * Columns read for each event; the index constants below and saveEvent depend on this order,
     * with RRULE, RDATE and EXRULE at positions 8 to 10.
     */
    public static final String[] EVENT_PROJECTION = new String[] {
            Events._ID, // 0
            Events.CALENDAR_ID, // 1
            Events.TITLE, // 2
            Events.DESCRIPTION, // 3
            Events.DTSTART, // 4
            Events.DTEND, // 5
            Events.DURATION, // 6
            Events.ALL_DAY, // 7
            Events.RRULE,
            Events.RDATE,
            Events.EXRULE };

    // The indices for the projection array above.
    private static final int EVENT_PROJECTION_ID_INDEX = 0;
    private static final int EVENT_PROJECTION_CALENDAR_ID = 1;
    private static final int EVENT_PROJECTION_TITLE = 2;
    private static final int EVENT_PROJECTION_DESCRIPTION = 3;
    private static final int EVENT_PROJECTION_DTSTART = 4;
    private static final int EVENT_PROJECTION_DTEND = 5;
    private static final int EVENT_PROJECTION_DURATION = 6;
    private static final int EVENT_PROJECTION_ALL_DAY = 7;
    private static final int EVENT_PROJECTION_RRULE = 8;
    private static final int EVENT_PROJECTION_RDATE = 9;
    private static final int EVENT_PROJECTION_EXRULE = 10;

    public static final String[] REMINDER_PROJECTION = new String[] {
            Reminders._ID, // 0
            Reminders.EVENT_ID, // 1
            Reminders.MINUTES, // 2
            Reminders.METHOD // 3
    };

    // The indices for the projection array above.
    private static final int REMINDER_PROJECTION_ID_INDEX = 0;
    private static final int REMINDER_PROJECTION_EVENT_ID = 1;
    private static final int REMINDER_PROJECTION_MINUTES = 2;
    private static final int REMINDER_PROJECTION_METHOD = 3;

    public static final String[] INSTANCE_PROJECTION = new String[] {
            Instances.EVENT_ID, // 0
            Instances.BEGIN, // 1
            Instances.TITLE // 2
    };

    // The indices for the projection array above.
    private static final int INSTANCE_PROJECTION_ID_INDEX = 0;
    private static final int INSTANCE_PROJECTION_BEGIN_INDEX = 1;
    private static final int INSTANCE_PROJECTION_TITLE_INDEX = 2;

    public KiwiLocalCalendarHelper(Context context) {
        mContext = context;
        cr = mContext.getContentResolver();
    }

    /**
     * Returns calendar IDs in provider order; the name, account, owner and color columns are read
     * only for the debug log.
     */
    public List<Long> retrieveCalendars() {
        List<Long> resultList = new ArrayList<Long>();
        Uri uri = Calendars.CONTENT_URI;
        Cursor cur = cr.query(uri, CALENDAR_PROJECTION, null, null, null);
        while (cur.moveToNext()) {
            long calID = 0;
            String displayName;
            String accountName = null;
            String ownerName = null;

            // Get the field values
            calID = cur.getLong(CALENDAR_PROJECTION_ID_INDEX);
            displayName = cur.getString(CALENDAR_PROJECTION_DISPLAY_NAME_INDEX);
            accountName = cur.getString(CALENDAR_PROJECTION_ACCOUNT_NAME_INDEX);
            ownerName = cur.getString(CALENDAR_PROJECTION_OWNER_ACCOUNT_INDEX);

            int nColor = cur.getInt(CALENDAR_PROJECTION_COLOR);

            LogUtils.d("zzzzz calID=%s; displayName=%s; accountName=%s; ownerName=%s; nColor=%s", calID, displayName, accountName, ownerName, nColor);

            resultList.add(calID);
        }
        cur.close();
        return resultList;
    }

    public boolean removeAllEvents() {
        return KiwiManager.eventManager.removeAllLocalEvent();
    }

    /**
     * Queries instances between the two instants, given in milliseconds and appended to the
     * Instances URI as begin and end. Each instance row then loads its defining event, so a
     * recurring event with three instances in the range goes through saveEvent three times.
     */
    public void retrieveEvents(Date dtStart, Date dtEnd) {
        Long dayStartInMillis = dtStart.getTime();
        Long dayEndInMillis = dtEnd.getTime();

        Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, dayStartInMillis);
        ContentUris.appendId(builder, dayEndInMillis);
        Cursor cur = cr.query(builder.build(), INSTANCE_PROJECTION, null, null, null);
        while (cur.moveToNext()) {
            // Get the field values
            long eventID = cur.getLong(INSTANCE_PROJECTION_ID_INDEX);
            long beginVal = cur.getLong(INSTANCE_PROJECTION_BEGIN_INDEX);
            String title = cur.getString(INSTANCE_PROJECTION_TITLE_INDEX);

            // get the event by Instance
            retrieveDefinedEvent(eventID);
        }
        cur.close();
    }

    /**
     * Loads the event row with this ID and passes it to saveEvent; the finally block closes the
     * cursor even if saving throws.
     */
    public void retrieveDefinedEvent(long eventID) {
        Uri.Builder builder2 = ContentUris.appendId(Events.CONTENT_URI.buildUpon(), eventID);
        Cursor cur = cr.query(builder2.build(), EVENT_PROJECTION, null, null, null);
        try {
            while (cur.moveToNext()) {
                saveEvent(cur);
            }
        } finally {
            cur.close();
        }
    }

    /**
     * Passes every event row in the provider through saveEvent. Only if at least one row was seen
     * does it send a refresh notification spanning the earliest to the latest stored event dates.
     */
    public void retrieveAllEvents() {
        Uri uri = Events.CONTENT_URI;
        Cursor cur = cr.query(uri, EVENT_PROJECTION, null, null, null);
        boolean bHasEvent = false;
        while (cur.moveToNext()) {
            bHasEvent = true;

            // Get the field values
            saveEvent(cur);

        }
        cur.close();
        if (bHasEvent) {
            KiwiManager.eventManager.sendEventsRefreshNotification(KiwiManager.databaseHelper.dateOfEarliestEvent(), KiwiManager.databaseHelper.dateOfLatestEvent());
        }
    }

    /**
     * Expects cur to be positioned on a row laid out as EVENT_PROJECTION.
     */
    public void saveEvent(Cursor cur) {
        long eventID = 0;
        long calID = 0;
        String strTitle = null;
        String strDesc = null;
        Date dtStart = null;
        Date dtEnd = null;
        String strDuration = null;
        // -1 marks that no duration was parsed; an unparseable DURATION leaves it at -1 and only
        // prints the stack trace.
        long nDuration = -1L;
        boolean isAllDay = false;
        String strRRule = null;
        String strRDate = null;
        String strExRule = null;

        // event
        eventID = cur.getLong(EVENT_PROJECTION_ID_INDEX);
        calID = cur.getLong(EVENT_PROJECTION_CALENDAR_ID);
        strTitle = cur.getString(EVENT_PROJECTION_TITLE);
        strDesc = cur.getString(EVENT_PROJECTION_DESCRIPTION);
        Calendar calStart = Calendar.getInstance();
        calStart.setTimeInMillis(cur.getLong(EVENT_PROJECTION_DTSTART));
        dtStart = calStart.getTime();
        Calendar calEnd = Calendar.getInstance();
        calEnd.setTimeInMillis(cur.getLong(EVENT_PROJECTION_DTEND));
        dtEnd = calEnd.getTime();
        strDuration = cur.getString(EVENT_PROJECTION_DURATION);
        if (strDuration != null && !strDuration.equals("")) {
            // 需要自己考虑计算结束时间
            Duration duration = new Duration();
            try {
                duration.parse(strDuration);
                nDuration = duration.getMillis();
            } catch (Duration.DateException e) {
                e.printStackTrace();
            }
        }
        isAllDay = (cur.getInt(EVENT_PROJECTION_ALL_DAY) == 1);
        strRRule = cur.getString(EVENT_PROJECTION_RRULE);
        strRDate = cur.getString(EVENT_PROJECTION_RDATE);
        strExRule = cur.getString(EVENT_PROJECTION_EXRULE);

        // When createLocalEventInCalendar returns null, nothing is saved; otherwise its uid2445
        // and rid are kept to tag the reminders below.
        KiwiEvent newEvent = KiwiManager.eventManager.createLocalEventInCalendar(dtStart, Long.toString(calID), Long.toString(eventID));
        String uid2445 = "";
        String rid = "";
        if (newEvent != null) {
            uid2445 = newEvent.getUid2445();// 需要从老记录中取
            rid = newEvent.getRecurrenceID();
        } else {
            return;
        }
        newEvent.setTitle(strTitle);
        newEvent.setDtStart(dtStart);
        // Start 10:00, a DTEND at or before it and a parsed duration of 3,600,000 ms yield an end
        // of 11:00.
        if (nDuration != -1L) {
            if (!dtStart.before(dtEnd)) {
                // 当dtStart>=dtEnd, 可以认为没有指定dtEnd, 只指定了duration，
                // 用dtStart + duration 计算dtEnd
                dtEnd.setTime(dtStart.getTime() + nDuration);
                // 调整真实dtEnd
            }
            newEvent.setDuration(nDuration);
        }
        // After this step dtEnd is never before dtStart.
        if (!dtStart.before(dtEnd)) {
            // dtEnd == dtStart, 且duration为无效值(OK)
            // (或)dtEnd < dtStart (错误记录), 则取dtEnd = dtStart
            dtEnd.setTime(dtStart.getTime());
        }
        newEvent.setIsLocalCalendar(true);// 优先指定
        newEvent.setDtEnd(dtEnd);
        newEvent.setAllDay(isAllDay);
        // rDate and exDate are set to null, while rRule and exRule are taken from the row; exRule
        // is first cleared, then overwritten.
        newEvent.setExRule("");// 置空全部
        newEvent.setExDate(null);
        newEvent.setrDate(null);
        newEvent.setrRule(strRRule);
        newEvent.setExRule(strExRule);
        if (strDesc == null)
        {
            strDesc = "";// 描述不能为空
        }
        newEvent.setDesc(strDesc);
        newEvent.setLocalCalendarID(Long.toString(calID));
        newEvent.setLocalEventID(Long.toString(eventID));
        // Get the reminder
        ArrayList<KiwiReminder> reminders = retrieveReminder(eventID);
        if (LangUtils.isNotEmpty(reminders)) {
            newEvent.setReminderFirstDate(dtStart);
            newEvent.setReminderLastDate(dtEnd);
            for (int i = 0; i < reminders.size(); i++) {
                KiwiReminder kiwiReminder = reminders.get(i);
                kiwiReminder.setEventUID(uid2445);
                kiwiReminder.setEventRID(rid);
            }
            newEvent.setReminders(reminders);
        }
        KiwiManager.eventManager.saveLocalEvent(newEvent);
    }

    /**
     * Writes the event's fields to its provider row. DURATION is set empty so the row is timed by
     * DTSTART and DTEND alone, and ALL_DAY is written as "1" or "0". A local event ID that does
     * not parse becomes -1.
     */
    public void updateEvent(KiwiEvent ke) {
        ContentValues values = new ContentValues();
        values.put(Events.TITLE, ke.getTitle());
        values.put(Events.DESCRIPTION, ke.getDesc());
        values.put(Events.DTSTART, ke.getDtStart().getTime());
        values.put(Events.DTEND, ke.getDtEnd().getTime());
        values.put(Events.DURATION, "");
        values.put(Events.ALL_DAY, ke.isAllDay() ? "1" : "0");
        values.put(Events.RRULE, ke.getrRule());
        values.put(Events.EXRULE, ke.getExRule());

        long eventID = LangUtils.parseLong(ke.getLocalEventID(), -1L);
        Uri updateUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventID);
        cr.update(updateUri, values, null, null);
        updateReminder(eventID, ke.getReminders());
    }

    /**
     * Deletes the event row first, then its reminders by their own IDs. Any exception from
     * parsing, the delete or reminder removal is caught and dropped, so the caller gets no sign of
     * failure.
     */
    public void deleteEvent(KiwiEvent ke) {
        try {
            long eventID = LangUtils.parseLong(ke.getLocalEventID(), -1L);
            Uri deleteUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventID);
            cr.delete(deleteUri, null, null);
            removeReminder(ke.getReminders());// 删除KiwiEvent的提醒
        } catch (Exception e)
        {
        }
    }

    /**
     * Builds one KiwiReminder per reminder row of the event, holding its row ID and its advance in
     * minutes; the method column is read only for the log.
     */
    public ArrayList<KiwiReminder> retrieveReminder(long eventID) {

        ArrayList<KiwiReminder> result = new ArrayList<KiwiReminder>();

        // The event ID is bound to the ? placeholder as an argument instead of being written into
        // the selection text.
        String selection = "(" + Reminders.EVENT_ID + " = ?)";
        String[] selectionArgs = new String[] { Long.toString(eventID) };

        Uri uri = Reminders.CONTENT_URI;
        Cursor cur = cr.query(uri, REMINDER_PROJECTION, selection, selectionArgs, null);
        while (cur.moveToNext()) {
            long reminderID = 0;
            long eventID1 = 0;
            int minutes = 0;
            String strMethod = null;

            // Get the field values
            reminderID = cur.getLong(REMINDER_PROJECTION_ID_INDEX);
            eventID1 = cur.getLong(REMINDER_PROJECTION_EVENT_ID);
            minutes = cur.getInt(REMINDER_PROJECTION_MINUTES);
            strMethod = cur.getString(REMINDER_PROJECTION_METHOD);

            KiwiReminder kiwiReminder = new KiwiReminder();
            kiwiReminder.setID(reminderID);
            kiwiReminder.setAdvance(minutes);
            kiwiReminder.setUnit(KiwiReminder.TimeUnit.TimeUnitMin);
            result.add(kiwiReminder);
            LogUtils.d("zzzzz reminderID=%s; eventID1=%s; minutes=%s; strMethod=%s", reminderID, eventID1, minutes, strMethod);
        }
        cur.close();

        return result;
    }

    /**
     * Writes the reminders, in order, to the event's own reminder rows. The editor's reminders are
     * new objects, so their IDs do not name provider rows.
     */
    public void updateReminder(long eventID, ArrayList<KiwiReminder> reminders) {
        if (reminders == null || reminders.size() < 1) {
            return;
        }
        ArrayList<KiwiReminder> rows = retrieveReminder(eventID);
        ContentValues values = new ContentValues();
        // Pairs reminders and rows by position and stops at the shorter list. With three reminders
        // and two rows, the first two rows get new minutes and the third reminder is not written;
        // rows beyond the reminders are kept. One ContentValues is reused, with only MINUTES
        // overwritten on each pass.
        for (int i = 0; i < reminders.size() && i < rows.size(); i++) {
            // A 900-second advance writes 15 minutes; integer division drops leftover seconds, so
            // 90 seconds writes 1.
            values.put(Reminders.MINUTES, reminders.get(i).advanceSeconds() / 60L); // seconds to minutes
            Uri updateUri = ContentUris.withAppendedId(Reminders.CONTENT_URI, rows.get(i).getID());
            cr.update(updateUri, values, null, null);
        }
    }

    /**
     * Deletes reminder rows by each reminder's ID, so only reminders whose IDs came from the
     * provider, as in retrieveReminder, match real rows.
     */
    public void removeReminder(ArrayList<KiwiReminder> reminders) {
        if (reminders == null || reminders.size() < 1) {
            return;
        }
        for (KiwiReminder kr : reminders) {
            long id = kr.getID();
            Uri deleteUri = ContentUris.withAppendedId(Reminders.CONTENT_URI, id);
            cr.delete(deleteUri, null, null);
        }
    }

    /**
     * Hands the event's URI to the system with ACTION_EDIT, so the editing happens in whichever
     * app handles that intent.
     */
    public void openEventEditActivity(long eventID) {
        Uri uri = ContentUris.withAppendedId(Events.CONTENT_URI, eventID);
        Intent intent = new Intent(Intent.ACTION_EDIT).setData(uri);
        mContext.startActivity(intent);
    }
}
