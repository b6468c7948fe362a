/*
 * Stores and edits calendar events through KiwiManager.databaseHelper. A recurring series is kept
 * as one master row, whose recurrence ID is empty, plus override rows keyed by the same UID and
 * the occurrence's recurrence ID. saveEvent and removeEvent take a KiwiSpan that picks a branch:
 * the whole series, one occurrence, or one occurrence and everything after it. Each branch widens
 * a KiwiInfluenceRange with the dates it touched, and the caller then sends a refresh notification
 * over that range. recordRecurrenceRule is the shared step that writes a KiwiRecurrenceSet back
 * into an event and recomputes its first and last dates, from which reminder dates are derived.
 * Reading goes the other way: instancesFromDateWithRawEvents expands master rows into occurrences
 * over a window and lays the stored overrides on top of them.
 */
package com.draviria.manager;

import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiEventRecurrence;
import com.draviria.event.KiwiEventSerial;
import com.draviria.event.KiwiInfluenceRange;
import com.draviria.event.KiwiLabel;
import com.draviria.event.KiwiRecurrenceSet;
import com.draviria.event.KiwiReminder;
import com.draviria.utils.IOUtils;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KiwiEventManager {
	
	/**
	 * Chooses which rows of a recurring series a save or remove reaches: every occurrence, the
	 * single occurrence at the event's recurrence ID, or that occurrence together with all later
	 * ones.
	 */
	public enum KiwiSpan{
		
		PPYSpanAllEvents,
		PPYSpanThisEvent,
		PPYSpanFutureEvents,
	};
	
	public static final String falseTIFICATION_REFRESH_EVENTS = "ppy_falsetification_refresh_events";
	public static final String falseTIFICATION_REFRESH_EVENTS_SCOPE = "ppy_falsetification_refresh_events_scope";
	public static final String falseTIFICATION_REFRESH_REMINDER = "ppy_falsetification_refresh_reminder";
	public static final String falseTIFICATION_RELOAD_EVENTS = "ppy_falsetification_reload_event";
	public static final String falseTIFICATION_REFRESH_SUGGEST = "ppy_falsetification_refresh_suggest";
	public static final String SHARE_EVENT_URL = "client/share";
	
	public static final String FETCH_EVENT_SERIAL_URL = "client/event_detail_by_china";
	
	public static String name = null;

	/**
	 * Reports completion at once without transferring anything. The success flag is true in both
	 * cases; offline mode adds the message "network_invalid", otherwise the message is empty. A
	 * null callback is tolerated.
	 */
	public void syncDataWithCallback(final KiwiManager.KiwiSyncListener callback) {
		
		if (KiwiManager.isOfflineMode()){
			if (callback != null) callback.onFinish(true, "network_invalid");
		}
		else{
			if (callback != null) callback.onFinish(true,"");
		}
	}

	/**
	 * Trims every part of the event's recurrence set so that nothing recurs after until, then
	 * writes the set back through recordRecurrenceRule. A rule with an UNTIL keeps the earlier of
	 * its own UNTIL and until. A count-limited rule gets its COUNT replaced by the number of
	 * occurrences allOccurencesSince finds between the event start and until; for a daily series
	 * cut just before its fourth day, that window holds days one to three. An open-ended rule gets
	 * until as its UNTIL.
	 */
	public void cutoffRecurrenceRuleInEvent(final KiwiEvent event, final Date until){
		
		long untilTime = until.getTime();
		long startTime = event.getDtStart().getTime();
		
		KiwiRecurrenceSet rSet = new KiwiRecurrenceSet(event);
		for (KiwiEventRecurrence rrule:rSet.getRrules()){
			
			if (rrule.getRrule_until() != null){
				
				rrule.setRrule_until( LangUtils.min(rrule.getRrule_until().getTime(), untilTime) );
			}
			else if (rrule.getRrule_count() > 0){
				
				// Passing the lunar-birthday flag makes the occurrence count follow the lunar
				// recurrence for that event type.
				int count = rrule.allOccurencesSince(startTime, untilTime,KiwiEvent.EventType.EventTypeLunarBirthday == rSet.getEventType()).size();
				
				rrule.setRrule_count( count );
			}
			else{
				
				rrule.setRrule_until(untilTime);
			}
		}
		
		// Exception rules are trimmed the same way, so an EXRULE never reaches past the new end of
		// the series.
		for (KiwiEventRecurrence rrule:rSet.getExrules()){
			
			if (rrule.getRrule_until() != null){
				
				rrule.setRrule_until( LangUtils.min(rrule.getRrule_until().getTime(), untilTime) );
			}
			else if (rrule.getRrule_count() > 0){
				
				int count = rrule.allOccurencesSince(startTime, untilTime,KiwiEvent.EventType.EventTypeLunarBirthday == rSet.getEventType()).size();
				
				rrule.setRrule_count( count );
			}
			else{
				
				rrule.setRrule_until(untilTime);
			}
		}
		
		// Indexes run from the last entry down, so a removal never shifts an entry that has not
		// been visited yet. Explicit dates after until are dropped.
		for (int i=rSet.getRdates().size()-1; i>=0; i--) {
			
			Date d = rSet.getRdates().get(i);
			
			if (d.getTime() > untilTime){
				
				rSet.removeRDate(d);
			}
		}
		
		for (int i=rSet.getExdates().size()-1; i>=0; i--){
			
			Date d = rSet.getExdates().get(i);
			if (d.getTime() > untilTime){
				rSet.removeExDate(d);
			}
		}
		
		// Writes the trimmed rules and dates into the event's own fields and recomputes its first
		// and last dates from them.
		recordRecurrenceRule(rSet, event);
	}
	
	/**
	 * Copies the first RRULE and the first EXRULE of the set into the event's single rule strings.
	 * Further rules in the set are not written. When the set has no rule of a kind, the event's
	 * existing string for that kind is left as it was. The event's RDATE and EXDATE lists are then
	 * replaced by the set's lists, not appended to.
	 */
	public void recordRecurrenceRule(final KiwiRecurrenceSet rSet, final KiwiEvent event){
		
		if (LangUtils.isNotEmpty(rSet.getRrules())){
			
			event.setrRule( rSet.getRrules().get(0).getRule() );
		}
		
		if (LangUtils.isNotEmpty(rSet.getExrules())){
			
			event.setExRule(rSet.getExrules().get(0).getRule());
		}
		
		// Clearing before the addAll calls below keeps dates the set dropped, for example those
		// removed by cutoffRecurrenceRuleInEvent, from surviving in the event.
		if (LangUtils.isNotEmpty(event.getrDate())){
			
			event.getrDate().clear();
		}
		if (LangUtils.isNotEmpty(event.getExDate())){
			
			event.getExDate().clear();
		}
		
		if (LangUtils.isNotEmpty(rSet.getRdates()))
			event.getrDate().addAll( rSet.getRdates() );
		
		if (LangUtils.isNotEmpty(rSet.getExdates()))
			event.getExDate().addAll( rSet.getExdates() );
		
		// firstDate is the start of the first occurrence. lastDate includes the duration, so it is
		// the end of the last occurrence. Reminder dates and influence ranges are derived from
		// this pair.
		event.setFirstDate( rSet.calculateFirstDate() );
		event.setLastDate( rSet.calculateLastDateWithDuration(event.getDuration()) );
	}
	
	/**
	 * Moves the event's first and last dates earlier by the largest reminder advance. With
	 * reminders of 600 and 3600 seconds, the shift is 3,600,000 ms, so a first date of 10:00 gives
	 * a reminder first date of 09:00. First and last dates must already be set before this is
	 * called.
	 */
	public void recordReminderRangeInEvent(final KiwiEvent event ){
		
		long reminderAdvance = KiwiReminder.maxAdvanceSecondsInReminders(event.getReminders() ) * 1000L;
		event.setReminderFirstDate( LangUtils.dateByAddingTimeInterval(event.getFirstDate(), - reminderAdvance) );
		event.setReminderLastDate( LangUtils.dateByAddingTimeInterval(event.getLastDate(),- reminderAdvance) );
	}

	public String generateUID2445(){
		
		return IOUtils.generateUID2445();
	}

	/**
	 * Gives the event a UID if it has none, derives its first and last dates, inserts it, stores
	 * the new row ID and sends a refresh over its span. An event that already has an ID is only
	 * logged; the insert still runs. Returns true only when the insert returns a positive ID.
	 */
	public boolean addNewEvent(final KiwiEvent event){
		
		boolean result = false;
		
		if (event.getID() > 0){
			
			LogUtils.w("new event instance should falset have ID");
		}
		
		if (LangUtils.isEmpty(event.getUid2445())){
			
			event.setUid2445( generateUID2445() );
		}
		
		if (event.isRepeat()){
			
			KiwiRecurrenceSet set = new KiwiRecurrenceSet(event);
			// The recurrence set is loaded from the event and then written back by
			// recordRecurrenceRule, which fills in the computed first and last dates.
			set.setDataFromEvent(event);
			recordRecurrenceRule(set, event);
		}
		else{
			
			// A non-repeating event spans exactly its own start to end.
			event.setFirstDate( event.getDtStart() );
			event.setLastDate( event.getDtEnd() );
		}
		
		// A non-positive ID means the insert failed. No ID is stored and no notification is sent
		// in that case.
		long _id = KiwiManager.databaseHelper.insertEvent(event);
		
		if (_id > 0)
		{
			
			event.setID(_id);
			
			sendEventsRefreshNotification(event.getFirstDate(), event.getLastDate());
			
			result = true;
		}
		
		return result;
	}

	/**
	 * Builds a one-hour, dirty, non-deleted event in the given calendar, starting at date, or at
	 * the current time when date is null, and inserts it. Returns null when the insert fails. The
	 * stamp and last-modified time take the same date as the start, so a caller-supplied date also
	 * becomes the event's stamp.
	 */
	public KiwiEvent createEventInCalendar(final KiwiLabel calendar, final Date date){
		
		KiwiEvent event = new KiwiEvent();
		
		Date currentDate;
		if (date == null)
			currentDate = new Date();
		else
			currentDate = date;
		
		event.setCalendarID( calendar.getID() );
		event.setUid2445( generateUID2445() );
		event.setDtStamp(currentDate);
		event.setLastModified( event.getDtStamp() );
		event.setDirty(true);
		event.setDeleted(false);
		event.setSequence(0);
		event.setDtStart(currentDate);
		// 60*60*1000 = 3,600,000 ms, one hour.
		event.setDuration(60*60*1000L);
		// These calls come after setDtStart and setDuration, so the first and last dates are read
		// from the values just set.
		event.setFirstDate( event.getDtStart() );
		event.setLastDate( event.getDtEnd());
		
		long ID = KiwiManager.databaseHelper.insertEvent(event);
		if (ID <= 0)
		{
			LogUtils.e("can't insert new event into database : %s",event);
			event = null;
		}
		else
		{
			event.setID(ID);
		}
		
		return event;
	}
	/**
	 * Same defaults and insert as the calendar overload, except that no calendar ID is set.
	 */
	public KiwiEvent createEventInCalendar(final Date date){
		
		KiwiEvent event = new KiwiEvent();
		
		Date currentDate;
		if (date == null)
			currentDate = new Date();
		else
			currentDate = date;
		
		event.setUid2445( generateUID2445() );
		event.setDtStamp(currentDate);
		event.setLastModified( event.getDtStamp() );
		event.setDirty(true);
		event.setDeleted(false);
		event.setSequence(0);
		event.setDtStart(currentDate);
		event.setDuration(60*60*1000L);
		event.setFirstDate( event.getDtStart() );
		event.setLastDate( event.getDtEnd());
		
		long ID = KiwiManager.databaseHelper.insertEvent(event);
		if (ID <= 0)
		{
			LogUtils.e("can't insert new event into database : %s",event);
			event = null;
		}
		else
		{
			event.setID(ID);
		}
		
		return event;
	}
	/**
	 * Same defaults as createEventInCalendar, but nothing is inserted, so the returned event
	 * carries no database ID.
	 */
	public KiwiEvent createEvent(final Date date){
		
		KiwiEvent event = new KiwiEvent();
		
		Date currentDate;
		if (date == null)
			currentDate = new Date();
		else
			currentDate = date;
		
		event.setUid2445( generateUID2445() );
		event.setDtStamp(currentDate);
		event.setLastModified( event.getDtStamp() );
		event.setDirty(true);
		event.setDeleted(false);
		event.setSequence(0);
		event.setDtStart(currentDate);
		event.setDuration(60*60*1000L);
		event.setFirstDate( event.getDtStart() );
		event.setLastDate( event.getDtEnd());
		
		return event;
	}

	/**
	 * When a row already exists for this local calendar and local event ID pair, that row is
	 * returned unchanged, so repeated calls for the same pair do not insert duplicates. Otherwise
	 * a new one-hour event flagged as local is inserted, and null is returned if the insert fails.
	 */
	public KiwiEvent createLocalEventInCalendar(final Date date,final String calendarID, final String eventID){
		
		KiwiEvent modelEvent = KiwiManager.databaseHelper.eventWithLocalID(calendarID, eventID);
		if (modelEvent != null){
			
			return modelEvent;
		}
		
		KiwiEvent event = new KiwiEvent();
		
		Date currentDate;
		if (date == null)
			currentDate = new Date();
		else
			currentDate = date;
		
		event.setUid2445( generateUID2445() );
		event.setDtStamp(currentDate);
		event.setLastModified( event.getDtStamp() );
		event.setDirty(true);
		event.setDeleted(false);
		event.setSequence(0);
		event.setDtStart(currentDate);
		event.setDuration(60*60*1000L);
		event.setFirstDate( event.getDtStart() );
		event.setLastDate( event.getDtEnd());
		event.setIsLocalCalendar(true);
		event.setLocalCalendarID(calendarID);
		event.setLocalEventID(eventID);

		
		long ID = KiwiManager.databaseHelper.insertEvent(event);
		if (ID <= 0)
		{
			LogUtils.e("can't insert new event into database : %s",event);
			event = null;
		}
		else
		{
			event.setID(ID);
		}
		
		return event;
	}
	
	/*
	 * Remove all local events
	 */
	public boolean removeAllLocalEvent(){
		return KiwiManager.databaseHelper.deleteAllLocalEvent();
	}

    /*
     * Save local event
     */
    public boolean saveLocalEvent(final KiwiEvent event ){
    	
    	// Local events always go through the all-occurrence branch with a fresh influence range.
    	// Unlike saveEvent, no refresh notification is sent here.
    	boolean result ;
    	
    	KiwiInfluenceRange influenceRange = new KiwiInfluenceRange();
    	
    	dateOfEarliestEvent();
    	
    	dateOfLatestEvent();
    	
    	// branch all
    	result = saveLocalEventBranchAll(event, influenceRange);        		
            	    	
        return result;
    }
	
	/**
	 * Finds the stored row by its local calendar ID and local event ID and compares property
	 * dictionaries with the incoming event. Start, end and recurrence changes are applied to the
	 * master with the special handling below. Every other changed property is copied across.
	 * Sibling rows under the same local IDs are updated or deleted, then the master is written.
	 * Returns false when no stored row is found.
	 */
	public boolean saveLocalEventBranchAll(final KiwiEvent event,final KiwiInfluenceRange influenceRange){
		
		boolean result ;
		
		KiwiEvent  masterEvent = KiwiManager.databaseHelper.eventWithLocalID(event.getLocalCalendarID(),event.getLocalEventID());
		
		if (masterEvent == null)
		{
			LogUtils.e("couldn't find master or override event with uid : %s",event.getUid2445());
			result = false;
		}
		else
		{
			if (masterEvent != null){
				
				// The master's span before the edit goes into the event range, so the refresh also
				// covers the dates where it used to appear. The new span is added again after the
				// update.
				influenceRange.getEventRange().setStartDate( LangUtils.earlierDate(influenceRange.getEventRange().getStartDate(), masterEvent.getFirstDate()) );
				influenceRange.getEventRange().setEndDate( LangUtils.laterDate(influenceRange.getEventRange().getEndDate(), masterEvent.getLastDate()) );
			}
			
			HashMap<String, Object> compareDict = null;						
			compareDict = masterEvent.propertiesDictionary();
			
			HashMap<String, Object> eventDict = event.propertiesDictionary();
			
			ArrayList<String> differenceKeys = LangUtils.differentKeysCompareWith( compareDict, eventDict);
			
			// These are bookkeeping keys that differ between copies of the same event without any
			// user edit. If left in, they would be copied onto the master and its siblings through
			// differenceDict below.
			differenceKeys.remove("_ID");
			differenceKeys.remove("recurid");
			differenceKeys.remove("dt_stamp");//clien date stamp vs server date stamp
			differenceKeys.remove("last_modified");//clien last modify vs server last modify
			differenceKeys.remove("first_date");// while first date and last date not changed and update event, first date may not equals to master event, will affect following delete event logic. 
			differenceKeys.remove("last_date");
			differenceKeys.remove("alarm_first_date");
			differenceKeys.remove("alarm_last_date");
			differenceKeys.remove("etag");
			differenceKeys.remove("stag");
			differenceKeys.remove("sequence");
			differenceKeys.remove("dirty");
			differenceKeys.remove("uid");
			
			// The occurrence's original slot is its recurrence ID, read as epoch milliseconds. For
			// the master row, which has no recurrence ID, it is the master's own start.
			Date recurrenceDate;
			if (LangUtils.isNotEmpty(event.getRecurrenceID()))
				recurrenceDate = new Date( LangUtils.parseLong(event.getRecurrenceID(), 0L));
			else
				recurrenceDate = masterEvent.getDtStart();
			
			// Start and end count as changed only when they leave the occurrence's original slot,
			// not the master's first start. For a series starting Mon 9:00 for one hour, editing
			// the Wed occurrence while keeping Wed 9:00 to 10:00 drops both keys.
			if (recurrenceDate.equals(event.getDtStart()))
				differenceKeys.remove("start");
			
			if (LangUtils.dateByAddingTimeInterval(recurrenceDate,masterEvent.getDuration()).equals(event.getDtEnd())) differenceKeys.remove("end");
			
			boolean modDTStart = differenceKeys.contains("start");
			boolean modDTEnd = differenceKeys.contains("end");
			boolean modRRule = differenceKeys.contains("rrule");
			boolean modRDate = differenceKeys.contains("r_date");
			boolean modExRule = differenceKeys.contains("ex_rule");
			boolean modExDate = differenceKeys.contains("exdate");
			boolean hasAlarm = masterEvent.hasAlarm();
			boolean modAlarm = differenceKeys.contains("reminders");
			boolean modCalVisible = differenceKeys.contains("calendar_id");
			modCalVisible = differenceKeys.contains("calendar_id");
			
			// The master start moves by the same offset as the edited occurrence. Wed 9:00 moved
			// to Wed 10:30 is an offset of 90 minutes, so a master start of Mon 9:00 becomes Mon
			// 10:30.
			if (modDTStart){
				
				long offsetTime = LangUtils.timeIntervalSinceDate(event.getDtStart(), recurrenceDate );
				masterEvent.setDtStart( LangUtils.dateByAddingTimeInterval(masterEvent.getDtStart(), offsetTime) );
				differenceKeys.remove("start");
			}
			if (modDTEnd){
				
				masterEvent.setDuration(event.getDuration());
				differenceKeys.remove("end");
			}
			
			// All four recurrence fields are copied together whenever any one of them changed, so
			// the master never mixes old and new parts of a rule.
			if (modRRule || modRDate || modExRule || modExDate){
				
				masterEvent.setrRule(event.getrRule());
				masterEvent.setrDate(event.getrDate());
				masterEvent.setExRule(event.getExRule());
				masterEvent.setExDate(event.getExDate());
				
				differenceKeys.remove("rrule");
				differenceKeys.remove("r_date");
				differenceKeys.remove("ex_rule");
				differenceKeys.remove("exdate");
			}
			
			// Any timing or recurrence change bumps the sequence and recomputes the master's first
			// and last dates, which the reminder dates below are taken from.
			if (modDTStart || modDTEnd || modRRule || modRDate || modExRule || modExDate){
				
				masterEvent.setSequence( masterEvent.getSequence()+1 );
				differenceKeys.remove("sequence");
				
				if (masterEvent.isRepeat()){
					
					KiwiRecurrenceSet rSet = new KiwiRecurrenceSet(masterEvent);
					
					recordRecurrenceRule(rSet, masterEvent);
				}
				else{
					
					masterEvent.setFirstDate( masterEvent.getDtStart() );
					masterEvent.setLastDate( masterEvent.getDtEnd() );
				}
			}
			
			// reminder advance is given in seconds, dates are shifted in milliseconds
			long alarmAdvance;
			if (modAlarm) alarmAdvance = KiwiReminder.maxAdvanceSecondsInReminders(event.getReminders()) * 1000L;
			else alarmAdvance = KiwiReminder.maxAdvanceSecondsInReminders(masterEvent.getReminders()) * 1000L;
			
			masterEvent.setReminderFirstDate( LangUtils.dateByAddingTimeInterval(masterEvent.getFirstDate(), -alarmAdvance));
			masterEvent.setReminderLastDate( LangUtils.dateByAddingTimeInterval(masterEvent.getLastDate(), -alarmAdvance));

			// Only the keys still left after the removals above are applied, to the master and to
			// each sibling.
			HashMap<String, Object> differenceDict = LangUtils.dictionaryWithValuesForKeys(eventDict, differenceKeys);
			
			masterEvent.parseDataFromPropertiesDictionary(differenceDict);
			
			masterEvent.setDirty(true);

			masterEvent.setLastModified(new Date());
			masterEvent.setDtStamp(masterEvent.getLastModified());
			
			// When the start moved, sibling rows still point at the old slots, so they are
			// deleted. Otherwise they receive the same property changes as the master.
			List<KiwiEvent> eventSerial = KiwiManager.databaseHelper.eventsWithLocalID(event.getLocalCalendarID(),event.getLocalEventID());
	
			for (KiwiEvent dbEvent : eventSerial){
	
				if (dbEvent.getID() != masterEvent.getID()){
	
					if (modDTStart){
						
						if (KiwiManager.databaseHelper.deleteLocalEvent(dbEvent) == false)
							LogUtils.e("failed to delete event : %s",dbEvent);
					}
					else{
						
						dbEvent.parseDataFromPropertiesDictionary(differenceDict);
						if (KiwiManager.databaseHelper.updateLocalEvent(dbEvent) == false)
							LogUtils.e("failed to update event : %s",dbEvent);
							
					}
	
				}
			}
			
			//update event
			result = KiwiManager.databaseHelper.updateLocalEvent(masterEvent);
			
			if (result)
			{
				
				// The reminder range grows only when an alarm existed or was changed, and one of
				// the listed alarm-affecting fields changed.
				if ((hasAlarm||modAlarm)&&(modAlarm||modDTStart||modRDate||modExRule||modRDate||modExDate)){
					
					influenceRange.getReminderRange().compareAndSetStartDate( masterEvent.getReminderFirstDate() );
					influenceRange.getReminderRange().compareAndSetEndDate( masterEvent.getReminderLastDate() );
				}
			}
			else
			{
				LogUtils.e("failed to update event:%s",masterEvent);
			}
			
			influenceRange.getEventRange().setStartDate( LangUtils.earlierDate(influenceRange.getEventRange().getStartDate(), masterEvent.getFirstDate()) );
			influenceRange.getEventRange().setEndDate( LangUtils.laterDate(influenceRange.getEventRange().getEndDate(), masterEvent.getLastDate()) );

		}
		
		return result;
		
	}

	/**
	 * Dispatches on span and, on success, sends one refresh over the event range the branch
	 * filled. The reminder range gathered by the branches is not sent from here. A null span
	 * throws NullPointerException at the switch.
	 */
	public boolean saveEvent(final KiwiEvent event,final KiwiSpan span){
		
		boolean result = false;
		
		KiwiInfluenceRange influenceRange = new KiwiInfluenceRange();
		
		dateOfEarliestEvent();
		
		dateOfLatestEvent();
		
		LogUtils.d("saveEvent event.title %s, span %s  attendees %s",event.getTitle(),span,event.attendees());

		switch (span) {
		case PPYSpanAllEvents:
			result = saveEventBranchAll(event, influenceRange);
			break;
		case PPYSpanThisEvent:
			result = saveEventBranchThisOne(event, influenceRange);
			break;
		case PPYSpanFutureEvents:
			result = saveEventBranchFollowing(event, influenceRange);
			break;

		default:
			break;
		}

		if (result){
			
			sendEventsRefreshNotification(influenceRange.getEventRange().getStartDate(), influenceRange.getEventRange().getEndDate());
		}
		LogUtils.d("save success %s",result);

		return result;
	}

	/**
	 * Returns every row stored under the UID, the master together with its overrides, as
	 * eventsWithUID gives them.
	 */
	public ArrayList<KiwiEvent> findAllLunarEvents(final String uid2445){
		
		StringBuilder filter = new StringBuilder();
		
		filter.append(LangUtils.format("%s = '%s'", "uid",uid2445));
		
		ArrayList<KiwiEvent> eventSerial = KiwiManager.databaseHelper.eventsWithUID(uid2445);
		
		return eventSerial;
	}

	/**
	 * Dispatches the removal on span in the same way saveEvent dispatches a save, and sends the
	 * same event-range refresh on success.
	 */
	public boolean removeEvent(final KiwiEvent event,final KiwiSpan span){
		
		boolean result = false;
		
		KiwiInfluenceRange influenceRange = new KiwiInfluenceRange();
		
		dateOfEarliestEvent();
		
		dateOfLatestEvent();
		
		switch (span) {
		case PPYSpanAllEvents:{
			
			result = removeEventBranchAll(event, influenceRange);
			break;
		}
		case PPYSpanThisEvent:
		{
			result = removeEventBranchThisOne(event, influenceRange);
			break;
		}
		case PPYSpanFutureEvents:{
			result = removeEventBranchFollowing(event, influenceRange);
			break;
		}
		default:
			break;
		}
		
		
		if (result){
			
			sendEventsRefreshNotification(influenceRange.getEventRange().getStartDate(),influenceRange.getEventRange().getEndDate());
		}
		
		return result;
	}

	/**
	 * except the property of repeat
	 */
	public boolean saveEventBranchThisOne(final KiwiEvent event, final KiwiInfluenceRange influenceRange){
		
		// Looks up both the stored override at this recurrence ID and the master. The occurrence's
		// original time becomes an EXDATE of the master. The override is updated or inserted, then
		// the master is updated. A calendar change is spread to the other rows of the series.
		KiwiEvent overrideEvent = KiwiManager.databaseHelper.eventWithUID( event.getUid2445() , event.getRecurrenceID());
		// An empty recurrence ID selects the master row.
		KiwiEvent masterEvent = KiwiManager.databaseHelper.eventWithUID( event.getUid2445() , "");
		boolean result ;
		
		// With neither row stored there is nothing to attach the occurrence to, so it returns
		// false and nothing is written.
		if (masterEvent == null && overrideEvent == null)
		{
			LogUtils.w("This is dirty event");
			result = false;
		}
		else
		{
			/**
			 * except for repeat property
			 */
			event.setrRule(null);
			event.setrDate(null);
			event.setExRule(null);
			event.setExDate(null);
			
			event.setLastModified( new Date() );
			event.setDtStamp( event.getLastModified() );
			
			if (masterEvent != null){
				
				masterEvent.setDirty(true);
				masterEvent.setLastModified( event.getLastModified() );
				masterEvent.setDtStamp( event.getLastModified() );
				// The occurrence's original time becomes an EXDATE of the master, so it shows only
				// through this row, also in a range that holds its old time but not its new one.
				Date exDate = new Date( LangUtils.parseLong(event.getRecurrenceID(), 0L));
				if (masterEvent.getExDate() == null) masterEvent.setExDate(new ArrayList<Date>());
				if (!masterEvent.getExDate().contains(exDate)) masterEvent.getExDate().add(exDate);
			}
			
			boolean modDTStart;
			boolean modDTEnd;
			boolean hasAlarm;
			boolean modCalendar;
			
			if (overrideEvent != null){
				
				// The edit is compared with the stored override when there is one. Otherwise it is
				// compared with the slot computed from the recurrence ID and the master's
				// duration.
				modDTStart =    (!overrideEvent.getDtStart().equals(event.getDtStart()));
				modDTEnd   =    (!overrideEvent.getDtEnd().equals(event.getDtEnd()));
				hasAlarm   =    overrideEvent.hasAlarm();
				modCalendar = (overrideEvent.getCalendarID() != event.getCalendarID());
			}
			else{
				
				// masterEvent is non-null here: the both-null case returned earlier, and
				// overrideEvent is null in this branch.
				Date recurrenceDate = new Date( LangUtils.parseLong(event.getRecurrenceID(), 0L));
				modDTStart =    (!recurrenceDate.equals(event.getDtStart()));
				modDTEnd   =    (masterEvent.getDuration() != event.getDuration());
				hasAlarm   =    masterEvent.hasAlarm();
				modCalendar = (masterEvent.getCalendarID() != event.getCalendarID());
			}
			
			// The new sequence is one above the row this occurrence replaces: the override if
			// stored, else the master.
			if (modDTStart || modDTEnd){
				
				if (overrideEvent != null)
					event.setSequence( overrideEvent.getSequence()+1 );
				else
					event.setSequence( masterEvent.getSequence()+1);
			}
			
			if (masterEvent != null){
				
				// The master's span before the update goes into both the event and reminder
				// ranges, so refreshes cover where the occurrence used to appear.
				influenceRange.getEventRange().setStartDate( LangUtils.earlierDate(influenceRange.getEventRange().getStartDate(), masterEvent.getFirstDate()) );
				influenceRange.getEventRange().setEndDate( LangUtils.laterDate(influenceRange.getEventRange().getEndDate(), masterEvent.getLastDate()) );
				
				influenceRange.getReminderRange().setStartDate( LangUtils.earlierDate(influenceRange.getReminderRange().getStartDate(), masterEvent.getReminderFirstDate()) );
				influenceRange.getReminderRange().setEndDate( LangUtils.laterDate(influenceRange.getReminderRange().getEndDate(), masterEvent.getReminderLastDate()) );
			}
			
			// An override is a single occurrence, so its span is its own start to end. Its
			// reminder dates are derived from that span.
			event.setFirstDate( event.getDtStart() );
			event.setLastDate( event.getDtEnd());
			recordReminderRangeInEvent(event);

			result = true;
			if (overrideEvent != null){
				
				event.setID( overrideEvent.getID());
				LogUtils.d("saveEventBranchThisOne overrideEvent %s %s",overrideEvent,event);
				if (KiwiManager.databaseHelper.updateEvent(event) == false)
				{
					result = false;
					LogUtils.e("failed to update event:%s",event);
				}
			}
			else{
				
				// Resetting the ID to 0 makes the insert create a new override row. On failure,
				// the non-positive result is still stored on the event.
				event.setID(0);
				long ID = KiwiManager.databaseHelper.insertEvent(event);
				if (ID <= 0){
					
					result = false;
					LogUtils.e("failed to insert event:%s",event);
				}
				event.setID(ID);
			}
			
			if (masterEvent != null){
				
				LogUtils.d("saveEventBranchThisOne masterEvent %s",masterEvent);
				if (KiwiManager.databaseHelper.updateEvent(masterEvent) == false)
				{

					LogUtils.e("failed to update master event : %s",masterEvent);
					result = false;
				}
				
				// After a calendar change, every row under the UID whose ID differs from the
				// master's, including the override just written, takes the new calendar ID.
				if (result && modCalendar){
					
					ArrayList<KiwiEvent> eventSerial = KiwiManager.databaseHelper.eventsWithUID(event.getUid2445());
					
					for (KiwiEvent dbEvent: eventSerial){
						
						if (dbEvent.getID() != masterEvent.getID()){
							
							dbEvent.setCalendarID(event.getCalendarID());
							if (KiwiManager.databaseHelper.updateEvent(dbEvent) == false){
								
								LogUtils.e("failed to update event : %s",dbEvent);
								result = false;
							}
						}
					}
				}
			}
			
			// The occurrence's reminder date is added to the reminder range when the original had
			// an alarm or the edited one has one.
			if (result && (hasAlarm||event.hasAlarm())){
				
				influenceRange.getReminderRange().setStartDate( LangUtils.earlierDate(influenceRange.getReminderRange().getStartDate(), event.getReminderFirstDate()) );
				influenceRange.getReminderRange().setEndDate( LangUtils.laterDate(influenceRange.getReminderRange().getEndDate(), event.getReminderFirstDate()) );
			}
			
			if (masterEvent != null){
				
				influenceRange.getEventRange().setStartDate( LangUtils.earlierDate(influenceRange.getEventRange().getStartDate(), masterEvent.getFirstDate()) );
				influenceRange.getEventRange().setEndDate( LangUtils.laterDate(influenceRange.getEventRange().getEndDate(), masterEvent.getLastDate()) );
			}
		}
		
		
		return result;
	}

	public boolean saveEventBranchFollowing(final KiwiEvent event, final KiwiInfluenceRange influenceRange){
		
		// Splits a series in two. The master is cut one second before the edited occurrence, and
		// its overrides from that point on are deleted. The edited event is then inserted as a new
		// series under a fresh UID, starting at its own start. A rule's COUNT is reduced by the
		// occurrences the trimmed master keeps. Returns false when there is no master or when the
		// master update fails, in which case no new series is inserted.
		KiwiEvent masterEvent = KiwiManager.databaseHelper.eventWithUID( event.getUid2445(), "" );
		
		boolean result ;
		
		if (masterEvent == null)
		{
			LogUtils.w("this branch should process recurrence event, but this event(%s) is falset an recurrence event",event.getUid2445());
			result = false;
		}
		else
		{
			
			influenceRange.getEventRange().setStartDate( LangUtils.earlierDate(influenceRange.getEventRange().getStartDate(), masterEvent.getFirstDate()));
			influenceRange.getEventRange().setEndDate( LangUtils.laterDate(influenceRange.getEventRange().getEndDate(), masterEvent.getLastDate()));
			
			//		is first event
			long recurrenceTime = LangUtils.parseLong(event.getRecurrenceID(), 0L);
			Date recurrenceDate = null;
			if (recurrenceTime > 0) recurrenceDate = new Date(recurrenceTime);
			// Recurrence IDs are epoch milliseconds; a missing or non-positive one leaves
			// recurrenceDate null. Editing "following" from the first occurrence, or with no
			// recurrence ID, is the same as editing the whole series.
			if (recurrenceDate == null || recurrenceDate.equals(masterEvent.getDtStart())){
				
				result = saveEventBranchAll(event, influenceRange);
			}
			else{
				
				HashMap<String, Object> masterDict = masterEvent.propertiesDictionary();
				HashMap<String, Object> eventDict = event.propertiesDictionary();
				
			    ArrayList<String> diffKeys = LangUtils.differentKeysCompareWith(masterDict, eventDict);
				
			    // Start and end are compared with the occurrence's original slot: the recurrence
			    // date, and that date plus the event's duration.
			    boolean modDTStart = (!event.getDtStart().equals(recurrenceDate));
			    boolean modDTEnd = (  !event.getDtEnd().equals( LangUtils.dateByAddingTimeInterval(recurrenceDate, event.getDuration()) )  );
			    boolean modRRule = diffKeys.contains("rrule");
			    boolean modRDate = diffKeys.contains("r_date");
			    boolean modExRule = diffKeys.contains("ex_rule");
			    boolean modExDate = diffKeys.contains("exdate");
			    
			    
			    // master series ends one second before this occurrence
			    Date masterUntilDate = LangUtils.dateByAddingTimeInterval(recurrenceDate, -1000);
			    cutoffRecurrenceRuleInEvent(masterEvent, masterUntilDate);
				
			    masterEvent.setSequence( masterEvent.getSequence()+1 );
			    masterEvent.setDirty(true);
			    
			    // The master's reminder dates follow its cut-down first and last dates.
			    recordReminderRangeInEvent(masterEvent);
			    
				if (KiwiManager.databaseHelper.updateEvent(masterEvent) == false)
				{
					LogUtils.e("failed to update master event:%s",masterEvent);
					result = false;
				}
				else
				{
					// The master and any other row with a rule are skipped by the empty-rule
					// check. Overrides whose recurrence date is at or after the cut point now
					// belong to the new series' time range and are deleted.
					List<KiwiEvent> eventSerial = KiwiManager.databaseHelper.eventsWithUID(masterEvent.getUid2445());
					for (KiwiEvent dbEvent : eventSerial)
					{
						if (LangUtils.isEmpty(dbEvent.getrRule())){
							
							long recurrenceTimeTmp = LangUtils.parseLong(dbEvent.getRecurrenceID(), 0L);
							Date recurrenceDateTmp = null;
							if (recurrenceTimeTmp > 0) recurrenceDateTmp = new Date(recurrenceTimeTmp);
							
							if (recurrenceDateTmp != null && LangUtils.laterDate(masterUntilDate, recurrenceDateTmp).equals(recurrenceDateTmp)){
								
								if (KiwiManager.databaseHelper.deleteEvent(dbEvent) == false)
								{
									
									LogUtils.e("failed to delete override event:%s",dbEvent);
								}
							}
						}
					}
					
					if (masterEvent.hasAlarm()){
						
						influenceRange.getReminderRange().compareAndSetStartDate( masterEvent.getReminderFirstDate() );
						influenceRange.getReminderRange().compareAndSetEndDate( masterEvent.getReminderLastDate() );
					}
					
					// This set is built from the edited event, which carries the series' rules,
					// and it becomes the recurrence of the new series.
					KiwiRecurrenceSet rSet = new KiwiRecurrenceSet(event);
					
					long masterUntilTime = masterUntilDate.getTime();
					long masterDtStartTime = masterEvent.getDtStart().getTime();
					
					// The COUNT is recalculated only when nothing about timing or rules changed.
					// For COUNT=10 with three occurrences left in the trimmed master, the new
					// series gets COUNT=7.
					boolean needRecalculateCount = (!modDTStart && !modDTEnd && !modRRule && !modRDate && !modExRule && !modExDate);
					
					// When the start moved, daysBetweenDate returning 0 or Integer.MAX_VALUE falls
					// back to comparing day-of-month in the event's time zone. In practice the day
					// parts are rebuilt except when the start moved within the same day of the
					// month: 9:00 moved to 14:00 on the same date leaves them as they are.
					boolean needRecalculateByDays;
					if (!modDTStart) {
						needRecalculateByDays = true;
					}
					else{
						
						int days = LangUtils.daysBetweenDate(event.getDtStart(),recurrenceDate,event.getTimeZone());
						if (days == 0 || days == Integer.MAX_VALUE)
						{
							needRecalculateByDays = true;
							if (event.getDtStart() != null && recurrenceDate != null)
							{
								Calendar c = Calendar.getInstance(event.getTimeZone());
								c.setTime(event.getDtStart());
								int day1 = c.get(Calendar.DAY_OF_MONTH);
								
								c.setTime(recurrenceDate);
								int day2 = c.get(Calendar.DAY_OF_MONTH);
								needRecalculateByDays = (day1 != day2);
							}
						}
						else{
							LogUtils.d("day changed!");
							needRecalculateByDays = true;
						}
					}
					
					for (int i=rSet.getRrules().size()-1; i>=0; i--){
				
						KiwiEventRecurrence rrule = rSet.getRrules().get(i);
						// The copy starts at the master's start and is used only to count the
						// occurrences the master keeps before the cut.
						KiwiEventRecurrence rruleCopy = rrule.copyWithBeginDate(masterEvent.getDtStart(), masterEvent.getDtEnd());
						
						if (needRecalculateCount && rrule.getRrule_count() > 0){
							
							int count = rruleCopy.allOccurencesSince(masterDtStartTime,masterUntilTime,KiwiEvent.EventType.EventTypeLunarBirthday == rSet.getEventType()).size();
							rrule.setRrule_count(rrule.getRrule_count() - count);
						}
						
						// Each rule restarts at the new series' start. reInitByDays rebuilds its
						// day parts when the day may have changed.
						rrule.setStart_date( event.getDtStart() );
						if (needRecalculateByDays)
							rrule.reInitByDays();
					}
					
					for (int i=rSet.getExrules().size()-1;i>=0;i--){
					
						KiwiEventRecurrence exrule = rSet.getExrules().get(i);
						KiwiEventRecurrence exruleCopy = exrule.copyWithBeginDate(masterEvent.getDtStart(), masterEvent.getDtEnd());
						
						if (needRecalculateCount && exrule.getRrule_count() > 0){
							
							int count = exruleCopy.allOccurencesSince(masterDtStartTime,masterUntilTime,KiwiEvent.EventType.EventTypeLunarBirthday == rSet.getEventType()).size();
							exrule.setRrule_count(exrule.getRrule_count() - count);
						}
						
						exrule.setStart_date( event.getDtStart() );
					}
					
					// Explicit dates at or before the cut point stay with the master and are
					// dropped from the new series.
					for (int i=rSet.getRdates().size()-1; i>=0; i--){
						
						Date d = rSet.getRdates().get(i);
						if (d.getTime() <= masterUntilTime)
							rSet.removeRDate(d);
					}
					
					for (int i=rSet.getExdates().size()-1; i>=0;i--){
						
						Date d = rSet.getExdates().get(i);
						if (d.getTime() <= masterUntilTime){
							
							rSet.removeExDate(d);
						}
					}
					
					recordRecurrenceRule(rSet, event);
					
					recordReminderRangeInEvent(event);
					
					// The fresh UID makes the remainder a separate series from the trimmed master.
					// Sequence 0 and an empty recurrence ID make the event the master row of that
					// series, and the etag is cleared.
					event.setUid2445( generateUID2445() );
					event.setDtStamp( new Date() );
					event.setLastModified( event.getDtStamp() );
					event.setDirty(true);
					event.setDeleted(false);
					event.setSequence(0);
					event.setRecurrenceID("");
					event.setEtag("");
					
					long ID = KiwiManager.databaseHelper.insertEvent(event);
					if (ID <= 0)
					{
						LogUtils.e("can't insert new event into database : %s",event);
						result = false;
					}
					else
					{
						event.setID(ID);
						
						if (event.hasAlarm()){
							
							influenceRange.getReminderRange().compareAndSetStartDate( event.getReminderFirstDate() );
							influenceRange.getReminderRange().compareAndSetEndDate( event.getReminderLastDate() );
						}
						
						influenceRange.getEventRange().compareAndSetStartDate( event.getFirstDate() );
						influenceRange.getEventRange().compareAndSetEndDate( event.getLastDate() );
						
						result = true;
					}
				}
		}
		
		}
		return result;
	}

	/**
	 * Applies an edit to the whole series. The edit is compared with the stored override if one
	 * exists, else with the master. An override whose only differences are bookkeeping keys is
	 * handed to the single-occurrence branch. Otherwise start, end and recurrence changes reshape
	 * the master, other changed properties are copied across, and sibling overrides are updated,
	 * or deleted when the start moved.
	 */
	public boolean saveEventBranchAll(final KiwiEvent event, final KiwiInfluenceRange influenceRange){
		
		KiwiEvent overrideEvent = KiwiManager.databaseHelper.eventWithUID(event.getUid2445(),event.getRecurrenceID());
		LogUtils.d("event.getUid2445() %s, event.getRecurrenceID() %s",event.getUid2445(),event.getRecurrenceID());
		KiwiEvent masterEvent = KiwiManager.databaseHelper.eventWithUID(event.getUid2445(),"");
		
		boolean result ;
		
		if (masterEvent == null)
		{
			// With no master but a stored override, the edit can only reach that one occurrence,
			// so it is treated as a single-occurrence save.
			if (LangUtils.isNotEmpty(event.getRecurrenceID()) && overrideEvent != null){
				result = saveEventBranchThisOne(event, influenceRange);
			}
			else{
				LogUtils.e("couldn't find master  event with uid : %s",event.getUid2445());
				result = false;
			}
		}
		else
		{
			HashMap<String, Object> compareDict = null;
			if (overrideEvent == null){
				
				compareDict = masterEvent.propertiesDictionary();
			}
			else{
				compareDict = overrideEvent.propertiesDictionary();
			}
			
			HashMap<String, Object> eventDict = event.propertiesDictionary();

			ArrayList<String> differenceKeys = LangUtils.differentKeysCompareWith( compareDict, eventDict);
			// The count is taken before bookkeeping keys are removed. An override differing only
			// in last_modified counts 1 here and 0 after the removals, so it takes the
			// single-occurrence branch below. An edit with no differences at all counts 0 and goes
			// down the series path.
			int expectDeleteKeyCount = 0;
			if (differenceKeys!=null) expectDeleteKeyCount = differenceKeys.size();
			differenceKeys.remove("_ID");
			differenceKeys.remove("recurid");
			differenceKeys.remove("dt_stamp");//clien date stamp vs server date stamp
			differenceKeys.remove("last_modified");//clien last modify vs server last modify
			differenceKeys.remove("first_date");// while first date and last date not changed and update event, first date may not equals to master event, will affect following delete event logic. 
			differenceKeys.remove("last_date");
			differenceKeys.remove("alarm_first_date");
			differenceKeys.remove("alarm_last_date");
			differenceKeys.remove("etag");
			differenceKeys.remove("stag");
			differenceKeys.remove("sequence");
			differenceKeys.remove("dirty");

			LogUtils.d("saveEventBranchAll  event Id %s,differenceKeys %s",event.getID(),differenceKeys);
			if (LangUtils.isNotEmpty(event.getRecurrenceID()) && overrideEvent != null && expectDeleteKeyCount > 0 && differenceKeys.size() == 0){
				
				result = saveEventBranchThisOne(event, influenceRange);
			}
			else {
				LogUtils.d("saveEventBranchAll  event Id %s,masterEvent %s",event.getID(),masterEvent.getID());
				if (masterEvent != null){
					
					influenceRange.getEventRange().setStartDate( LangUtils.earlierDate(influenceRange.getEventRange().getStartDate(), masterEvent.getFirstDate()) );
					influenceRange.getEventRange().setEndDate( LangUtils.laterDate(influenceRange.getEventRange().getEndDate(), masterEvent.getLastDate()) );
				}
				
				LogUtils.d("saveEventBranchAll diffKeys %s",differenceKeys);

				// The original slot is the recurrence ID as epoch milliseconds, or the master's
				// start when the edit was made on the master itself.
				Date recurrenceDate;
				if (LangUtils.isNotEmpty(event.getRecurrenceID())){
					recurrenceDate = new Date( LangUtils.parseLong(event.getRecurrenceID(), 0L));
				}
				else{
					recurrenceDate = masterEvent.getDtStart();
				}
				
				if (recurrenceDate.equals(event.getDtStart())) differenceKeys.remove("start");
				
				if (LangUtils.dateByAddingTimeInterval(recurrenceDate,masterEvent.getDuration()).equals(event.getDtEnd())) differenceKeys.remove("end");
				
				
				
				// The frequency is read from the edited event before the master's rule is
				// overwritten.
				String frequency = event.frequency();

				boolean modDTStart = differenceKeys.contains("start");
				boolean modDTEnd = differenceKeys.contains("end");
				boolean modRRule = differenceKeys.contains("rrule");
				boolean modRDate = differenceKeys.contains("r_date");
				boolean modExRule = differenceKeys.contains("ex_rule");
				boolean modExDate = differenceKeys.contains("exdate");
				boolean hasAlarm = masterEvent.hasAlarm();
				boolean modAlarm = differenceKeys.contains("reminders");
				boolean modCalVisible = differenceKeys.contains("calendar_id");
				modCalVisible = differenceKeys.contains("calendar_id");
				
				if (modDTStart){
					
					long offsetTime = LangUtils.timeIntervalSinceDate(event.getDtStart(), recurrenceDate );
					masterEvent.setDtStart( LangUtils.dateByAddingTimeInterval(masterEvent.getDtStart(), offsetTime) );
					differenceKeys.remove("start");
				}
				if (modDTEnd){
					
					masterEvent.setDuration(event.getDuration());
					differenceKeys.remove("end");
				}

				
				if (modRRule || modRDate || modExRule || modExDate){
					
					
					// When repeating is switched off, the master takes the exact start and end of
					// the edited occurrence, instead of the start shifted by the offset above.
					if (modRRule && LangUtils.isEmpty(event.getrRule())){
						
						LogUtils.d("saveEventBranchAll rrule changed to Never");
						masterEvent.setDtStart(event.getDtStart());
						masterEvent.setDtEnd(event.getDtEnd());
					}
					
					masterEvent.setrRule(event.getrRule());
					masterEvent.setrDate(event.getrDate());
					masterEvent.setExRule(event.getExRule());
					masterEvent.setExDate(event.getExDate());
					
					differenceKeys.remove("rrule");
					differenceKeys.remove("r_date");
					differenceKeys.remove("ex_rule");
					differenceKeys.remove("exdate");
				}
				
				// Any timing or recurrence change bumps the sequence. For a repeating master it
				// also rewrites the rule for the new start before the first and last dates are
				// recomputed.
				if (modDTStart || modDTEnd || modRRule || modRDate || modExRule || modExDate){
					
					masterEvent.setSequence( masterEvent.getSequence()+1 );
					differenceKeys.remove("sequence");
					
					if (masterEvent.isRepeat()){
					
						// For YEARLY and MONTHLY the rule is replaced by the FREQ part and the
						// COUNT, UNTIL and INTERVAL parts it had.
						if ("YEARLY".equals(frequency)){
							masterEvent.setrRule("FREQ=YEARLY" + limitsOfRule(masterEvent.getrRule()));
						}
						else if ("MONTHLY".equals(frequency)){
							masterEvent.setrRule("FREQ=MONTHLY" + limitsOfRule(masterEvent.getrRule()));
						}
						else if ("WEEKLY".equals(frequency)){
							
							// A WEEKLY rule is pinned to the start weekday only when it has no
							// BYDAY after index 0 and no comma anywhere: FREQ=WEEKLY with a
							// Tuesday start becomes FREQ=WEEKLY;BYDAY=TU. The new string holds
							// only FREQ, BYDAY and the COUNT, UNTIL and INTERVAL parts it had.
							boolean byDayPossible=true;
							int byDayIndex = masterEvent.getrRule().indexOf("BYDAY");
							if (byDayIndex>0){
							
								if (masterEvent.getrRule().indexOf(",") > byDayIndex){
									
									byDayPossible = true;
								}else{
									byDayPossible = false;
								}
							}
							
							LogUtils.d("ddddddddddd masterEvent.getrRule():%s", masterEvent.getrRule());
							if (!masterEvent.getrRule().contains(",") && byDayPossible){
								
								// The weekday comes from the master start after the offset shift.
								// A series moved from Tue to Thu with FREQ=WEEKLY;COUNT=5 becomes
								// FREQ=WEEKLY;BYDAY=TH;COUNT=5.
								int noDay = LangUtils.getWeekDay(masterEvent.getDtStart());
								masterEvent.setrRule("FREQ=WEEKLY;BYDAY="+ dayFromNoDay(noDay) + limitsOfRule(masterEvent.getrRule()) );
							}
							
						}
						LogUtils.d("saveEventBranchAll rrule %s", masterEvent.getrRule());
						
						// The set is rebuilt from the rewritten rule, so the first and last dates
						// follow the new pattern.
						KiwiRecurrenceSet rSet = new KiwiRecurrenceSet(masterEvent);
					
						recordRecurrenceRule(rSet, masterEvent);
					}
					else{
						
						masterEvent.setFirstDate( masterEvent.getDtStart() );
						masterEvent.setLastDate( masterEvent.getDtEnd() );
					}
				}
				
				// reminder advance is given in seconds, dates are shifted in milliseconds
				long alarmAdvance;
				if (modAlarm) alarmAdvance = KiwiReminder.maxAdvanceSecondsInReminders(event.getReminders()) * 1000L;
				else alarmAdvance = KiwiReminder.maxAdvanceSecondsInReminders(masterEvent.getReminders()) * 1000L;
				
				masterEvent.setReminderFirstDate( LangUtils.dateByAddingTimeInterval(masterEvent.getFirstDate(), -alarmAdvance));
				masterEvent.setReminderLastDate( LangUtils.dateByAddingTimeInterval(masterEvent.getLastDate(), -alarmAdvance));
				
				
				HashMap<String, Object> differenceDict = LangUtils.dictionaryWithValuesForKeys(eventDict, differenceKeys);
				
				masterEvent.parseDataFromPropertiesDictionary(differenceDict);
				
				masterEvent.setDirty(true);

				
				masterEvent.setLastModified(new Date());
				masterEvent.setDtStamp(masterEvent.getLastModified());
				
				// When the start moved, sibling overrides still point at the old slots and are
				// deleted. Otherwise they receive the same property changes as the master.
				List<KiwiEvent> eventSerial = KiwiManager.databaseHelper.eventsWithUID(event.getUid2445());
		
				for (KiwiEvent dbEvent : eventSerial){
		
					if (dbEvent.getID() != masterEvent.getID()){
		
						if (modDTStart){
							
							if (KiwiManager.databaseHelper.deleteEvent(dbEvent) == false)
								LogUtils.e("failed to delete event : %s",dbEvent);
						}
						else{
							
							dbEvent.parseDataFromPropertiesDictionary(differenceDict);
							if (KiwiManager.databaseHelper.updateEvent(dbEvent) == false)
								LogUtils.e("failed to update event : %s",dbEvent);
								
						}
		
					}
				}
				
				//update event
				result = KiwiManager.databaseHelper.updateEvent(masterEvent);
				
				if (result)
				{
					
					// The reminder range grows only when an alarm existed or was changed, and one
					// of the listed alarm-affecting fields changed.
					if ((hasAlarm||modAlarm)&&(modAlarm||modDTStart||modRDate||modExRule||modRDate||modExDate)){
						
						influenceRange.getReminderRange().compareAndSetStartDate( masterEvent.getReminderFirstDate() );
						influenceRange.getReminderRange().compareAndSetEndDate( masterEvent.getReminderLastDate() );
					}
				}
				else
				{
					LogUtils.e("failed to update event:%s",masterEvent);
				}
				
				influenceRange.getEventRange().setStartDate( LangUtils.earlierDate(influenceRange.getEventRange().getStartDate(), masterEvent.getFirstDate()) );
				influenceRange.getEventRange().setEndDate( LangUtils.laterDate(influenceRange.getEventRange().getEndDate(), masterEvent.getLastDate()) );

			}
		}
		
		return result;
		
	}

	/**
	 * Drops one occurrence by adding its recurrence date to the master's EXDATEs, bumping the
	 * sequence and updating the master, then deletes any stored override at that date. A null
	 * event or a missing master returns true with nothing written.
	 */
	public boolean removeEventBranchThisOne(final KiwiEvent event,final KiwiInfluenceRange influenceRange){
		
		boolean result;
		
		if (event == null)
		{
			result = true;
		}
		else
		{
			KiwiEvent masterEvent = KiwiManager.databaseHelper.eventWithUID(event.getUid2445(), "");
			if (masterEvent == null)
			{
				result = true;
			}
			else
			{
				
				long recurrenceTime = LangUtils.parseLong(event.getRecurrenceID(), 0L);
				Date recurrenceDate = null;
				if (recurrenceTime > 0) recurrenceDate = new Date(recurrenceTime);
				
				// The date is also removed from the RDATEs, so an explicitly added occurrence does
				// not come back through the RDATE list.
				if (masterEvent.getrDate() != null){
					masterEvent.getrDate().remove(recurrenceDate);
				}
				
				if (masterEvent.getExDate() == null){
					masterEvent.setExDate(new ArrayList<Date>());
				}
				masterEvent.getExDate().add(recurrenceDate);
				
				// First and last dates are recomputed, so excluding the first or last occurrence
				// shrinks the master's span.
				KiwiRecurrenceSet rSet = new KiwiRecurrenceSet(masterEvent);
				
				recordRecurrenceRule(rSet, masterEvent);
				
				if (masterEvent.hasAlarm()){
					
					recordReminderRangeInEvent(masterEvent);
				}
				
				masterEvent.setSequence( masterEvent.getSequence() + 1 );
				masterEvent.setDtStamp( new Date() );
				masterEvent.setLastModified( masterEvent.getDtStamp() );
				masterEvent.setDirty(true);
				
				result = KiwiManager.databaseHelper.updateEvent(masterEvent);
				
				if (result == false)
				{
					LogUtils.e("failed to update event:%s",masterEvent);
				}
				
				KiwiEvent overrideEvent = KiwiManager.databaseHelper.eventWithUID(event.getUid2445(), event.getRecurrenceID());
				if (overrideEvent != null){
					
					if (KiwiManager.databaseHelper.deleteEvent(overrideEvent) == false){
						
						LogUtils.e("failed to delete override event : %s",overrideEvent);
						result = false;
					}
				}
				
				// The reminder dates are derived from the removed occurrence's own first and last
				// dates, as the caller passed them.
				if (masterEvent.hasAlarm()){
					
					recordReminderRangeInEvent(event);
					
					influenceRange.getReminderRange().compareAndSetStartDate( event.getReminderFirstDate() );
					influenceRange.getReminderRange().compareAndSetStartDate( event.getReminderLastDate() );
				}
				
				influenceRange.getEventRange().compareAndSetStartDate( event.getFirstDate() );
				influenceRange.getEventRange().compareAndSetEndDate( event.getLastDate() );
				
			}
		}
		
		return result;
	}

	/**
	 * Ends the series just before the given occurrence and deletes override rows from that point
	 * on. Removing from the first occurrence, with no recurrence ID, or with no series row, removes
	 * every row under the UID.
	 */
	public boolean removeEventBranchFollowing(final KiwiEvent event,final KiwiInfluenceRange influenceRange){
		
		boolean result;
		
		if (event == null)
		{
			result = true;
		}
		else
		{

			KiwiEvent masterEvent = KiwiManager.databaseHelper.eventWithUID(event.getUid2445(), "");
			
			long recurrenceTime = LangUtils.parseLong(event.getRecurrenceID(), 0L);
			Date recurrenceDate = null;
			if (recurrenceTime > 0) recurrenceDate = new Date(recurrenceTime);
			if (masterEvent == null || recurrenceDate == null || recurrenceDate.equals(masterEvent.getDtStart()))
			{
				result = removeEventBranchAll(event, influenceRange);
			}
			else
			{
				// The master ends one second before the removed occurrence: a recurrence at
				// 10:00:00 gives an until of 09:59:59.
				Date masterUntilDate = LangUtils.dateByAddingTimeInterval(recurrenceDate, -1000);
				
				cutoffRecurrenceRuleInEvent(masterEvent, masterUntilDate);
				
				masterEvent.setSequence( masterEvent.getSequence() + 1 );
				masterEvent.setDirty(true);
				
				masterEvent.setDtStamp(new Date());
				masterEvent.setLastModified( masterEvent.getDtStamp());
				
				// The series rows are read before the master update, so the loop below sees the
				// overrides as they were stored.
				List<KiwiEvent> eventSerial = KiwiManager.databaseHelper.eventsWithUID(masterEvent.getUid2445());
				
				result = KiwiManager.databaseHelper.updateEvent(masterEvent);
				if (result == false)
				{
					LogUtils.e("failed to update event:%s",masterEvent);
				}
				
				 
				for (KiwiEvent dbEvent : eventSerial)
				{
					if (dbEvent.getID() != masterEvent.getID())
					{
						// Overrides whose recurrence date lies beyond the cut point are deleted. A
						// failed delete turns the result false.
						Date dbEventRecurrenceDate = LangUtils.dateFromString(dbEvent.getRecurrenceID());
						
						
						if (LangUtils.laterDate(masterUntilDate, dbEventRecurrenceDate) == dbEventRecurrenceDate)
						{
							
							if (KiwiManager.databaseHelper.deleteEvent(dbEvent) == false)
							{
								
								result = false;
								LogUtils.e("failed to delete event:%s",dbEvent);
							}
						}
					}
				}
				
				if (masterEvent.hasAlarm())
				{
				    
						influenceRange.getReminderRange().compareAndSetStartDate( masterEvent.getReminderFirstDate() );
						influenceRange.getReminderRange().compareAndSetEndDate( masterEvent.getReminderLastDate() );
							
				}
				influenceRange.getEventRange().compareAndSetStartDate( event.getFirstDate() );
				influenceRange.getEventRange().compareAndSetEndDate( event.getLastDate() );

			}
		}
		
		return result;
	}

	/**
	 * Deletes every row stored under the UID. The row with an empty recurrence ID is taken as the
	 * master: it is marked dirty and deleted with a fresh stamp before deleteEvent receives it,
	 * and its failure turns the result false. Failures on override rows are only logged. The
	 * master's reminder dates and the event's own span go into the influence range.
	 */
	public boolean removeEventBranchAll(final KiwiEvent event,final KiwiInfluenceRange influenceRange){
		
		boolean result = true;
		
		if (event == null)
		{
			result = true;
		}
		else
		{
			
			ArrayList<KiwiEvent> tmpEventSerial = KiwiManager.databaseHelper.eventsWithUID(event.getUid2445());
			KiwiEvent masterEvent = null;
			if (tmpEventSerial != null){
				
				for (KiwiEvent dbEvent : tmpEventSerial){
					
					if (LangUtils.isEmpty( dbEvent.getRecurrenceID() )){
						
						dbEvent.setDirty(true);
						dbEvent.setDeleted(true);
						dbEvent.setDtStamp( new Date() );
						dbEvent.setLastModified( dbEvent.getDtStamp() );
						LogUtils.d("   delete event %s", dbEvent);
						if (KiwiManager.databaseHelper.deleteEvent(dbEvent) == false){
							
							LogUtils.e("failed to update event : %s",dbEvent);
							result = false;
						}
						
						masterEvent = dbEvent;
					}
					else{
						
						if (KiwiManager.databaseHelper.deleteEvent(dbEvent) == false){
							
							LogUtils.e("failed to delete event : %s",dbEvent);
						}
					}
				}
			}
			
			if (result && masterEvent!=null && influenceRange.getReminderRange() != null){
				
				influenceRange.getReminderRange().compareAndSetStartDate( masterEvent.getReminderFirstDate() );
				influenceRange.getReminderRange().compareAndSetEndDate( masterEvent.getReminderLastDate() );
			}
			
			influenceRange.getEventRange().compareAndSetStartDate( event.getFirstDate() );
			influenceRange.getEventRange().compareAndSetEndDate( event.getLastDate() );
			
		}
		
		return result;
	}

	/**
	 * Expands stored rows into occurrences in [begDate, endDate]. Returns null for a null or empty
	 * input. Rows with any rule or date list are masters, expanded into a per-UID map keyed by
	 * recurrence ID. Rows with only a recurrence ID are overrides, which patch or replace the
	 * computed occurrence at their key. All other rows pass straight through. Masters should come
	 * before their overrides in rawEvents, because a later master's computed instances are put
	 * over entries already stored under the same recurrence IDs.
	 */
	public ArrayList<KiwiEvent> instancesFromDateWithRawEvents(final Date begDate,final Date endDate,ArrayList<KiwiEvent> rawEvents){
		
		if (LangUtils.isEmpty(rawEvents)){
			
			return null;
		}
		
		HashMap<String,KiwiEvent> mastersDict = new HashMap<String,KiwiEvent>();//master events
		HashMap<String,HashMap<String,KiwiEvent>> overridesDict = new HashMap<String,HashMap<String,KiwiEvent>>();//override events
		
		ArrayList<KiwiEvent> result = new ArrayList<KiwiEvent>();
		
		// One set is reused for every master and cleared before each is loaded.
		KiwiRecurrenceSet rSet = new KiwiRecurrenceSet();// init one object, to avoid alloc memory twice.
		for (KiwiEvent event : rawEvents){
			
			if (event.isDeleted()) continue;
			
			if (LangUtils.isNotEmpty(event.getrRule()) || LangUtils.isNotEmpty(event.getExRule())
			|| LangUtils.isNotEmpty(event.getrDate()) ||LangUtils.isNotEmpty(event.getExDate())) {
				
				mastersDict.put(event.getUid2445(),event);
				
				HashMap<String,KiwiEvent> dict = overridesDict.get(event.getUid2445());
				if (dict == null){
				 
					dict = new HashMap<String,KiwiEvent>();
					overridesDict.put(event.getUid2445(),  dict);
					
				}
				 
				rSet.clear();
				rSet.setDataFromEvent(event);
				
				ArrayList<KiwiEvent> instances = rSet.calculateEventInstancesBetween(begDate, endDate,event);
				
				// A master with no occurrence in the window removes its whole UID entry, including
				// any overrides already put there.
				if (LangUtils.isEmpty(instances)){
					
					overridesDict.remove( event.getUid2445() );
					mastersDict.remove( event.getUid2445() );
				}
				else{
					
					for (KiwiEvent instance : instances){
						
						dict.put(instance.getRecurrenceID(), instance);
					}
				}
			}
			else if (LangUtils.isNotEmpty(event.getRecurrenceID())){
				
				HashMap<String,KiwiEvent> dict =  overridesDict.get(event.getUid2445());
				if (dict == null)
				{
					dict = new HashMap<String,KiwiEvent>();
					overridesDict.put(event.getUid2445(), dict);
					 
				}
				KiwiEvent instance = dict.get(event.getRecurrenceID());
				 
				// When the occurrence was computed, the override's fields that differ from the
				// master, apart from the four recurrence fields, are laid onto the computed
				// instance.
				if (instance != null){
					 
					 KiwiEvent master = mastersDict.get(instance.getUid2445());
					 
					 if (master != null)
					 {
						 
						 HashMap<String, Object> eventDict = event.propertiesDictionary();
						 HashMap<String, Object> masterDict = master.propertiesDictionary();
						 
						 ArrayList<String> diffKeys = LangUtils.differentKeysCompareWith(masterDict, eventDict);
						 diffKeys.remove("rrule");
						 diffKeys.remove("r_date");
						 diffKeys.remove("ex_rule");
						 diffKeys.remove("exdate");
						 
						 HashMap<String, Object> diffDict = LangUtils.dictionaryWithValuesForKeys(eventDict, diffKeys);
					 						 
						 instance.parseDataFromPropertiesDictionary(diffDict);
					 }
				}
				else{
				 	// With no computed occurrence at this key, the override row itself is shown.
				 	instance = event;
				}
				instance.setOverrideEvent(true) ;
				dict.put(event.getRecurrenceID(),instance);
				 
			}
			else{
				 
				result.add( event);
			}
		}
		
		// Plain events come first, then the occurrences in HashMap order. The result is not sorted
		// by date.
		Set<Map.Entry<String,HashMap<String,KiwiEvent>>> entrys = overridesDict.entrySet();
		for (Map.Entry<String,HashMap<String,KiwiEvent>> entry : entrys){
			
			result.addAll(entry.getValue().values());
		}
		 
		return result;
	}

	/**
	 * Returns null when no database helper is set. The calendar ID list passed to the query is
	 * empty.
	 */
	public ArrayList<KiwiEvent> eventsFromDate(final Date begDate, final Date endDate){
		
		ArrayList<Long> visibleCalendarIDs = new ArrayList<Long>();
		
		if (KiwiManager.databaseHelper == null)
			return null;
		
		ArrayList<KiwiEvent> rawEvents = KiwiManager.databaseHelper.eventsFromBeginTime(begDate, endDate, visibleCalendarIDs);
		
		ArrayList<KiwiEvent> list = instancesFromDateWithRawEvents(begDate, endDate, rawEvents);
		
		return list;
	}

	/**
	 * Filters events in place and returns the same list, in three passes. First, local all-day
	 * events starting before 10:00 on the previous day are removed. For a date of Mar 5 the cutoff
	 * is Mar 4 10:00, so a local all-day event starting Mar 4 00:00 goes. Calendar.getInstance
	 * uses the default time zone.
	 */
	public ArrayList<KiwiEvent> filterSomeEventsOfDate(final Date date,ArrayList<KiwiEvent> events){
		if (events!=null && events.size()>0)
		{
			Calendar lastDayAllDayEventEndTime =Calendar.getInstance();
			lastDayAllDayEventEndTime.setTime(date);
//			yesterday at 10:00am is the valid range for all day event
			lastDayAllDayEventEndTime.add(Calendar.DATE, -1);
			// This set call changes only year, month, day, hour and minute. Seconds and
			// milliseconds stay as they were in date.
			lastDayAllDayEventEndTime.set(	lastDayAllDayEventEndTime.get(Calendar.YEAR),
											lastDayAllDayEventEndTime.get(Calendar.MONTH), 
											lastDayAllDayEventEndTime.get(Calendar.DATE),
											10,
											0);
			for (Iterator<KiwiEvent> it = events.iterator(); it.hasNext();){
				KiwiEvent ke = it.next();
				if (ke.isAllDay())
				{
					if (ke.isLocalCalendar() && ke.getDtStart().before(lastDayAllDayEventEndTime.getTime()))
					{
						it.remove();
					}
				}
			}
		}
		// Second pass: non-local timed events ending exactly at the start of this day, such as
		// 23:00 to 00:00, belong to the previous day and are removed.
		if (events!=null && events.size()>0)
		{
			Date startOfDate = LangUtils.cc_dateByMovingToBeginningOfDay(date);
			for (Iterator<KiwiEvent> it = events.iterator(); it.hasNext();){
				KiwiEvent ke = it.next();
				if (ke.getDtEnd().equals(startOfDate) && ke.getDtStart().before(startOfDate)&&!ke.isAllDay())
				{
					if (!ke.isLocalCalendar())
					{
						it.remove();
					}					
				}
			}
		}
		
		//drop local all-day events that repeat the title of a non-local holiday
		if (events!=null && events.size() > 1){
			// The list of non-local all-day holidays is gathered first, then local all-day
			// non-holiday events with an equal title are removed. The inner break stops at the
			// first match, because it.remove may be called once per element.
			ArrayList<KiwiEvent> holidayEvents = new ArrayList<KiwiEvent>();
			for (Iterator<KiwiEvent> it = events.iterator(); it.hasNext();){
				KiwiEvent ke = it.next();					
				if ((ke.getEventType() == KiwiEvent.EventType.EventTypeHoliday||ke.getEventType() == KiwiEvent.EventType.EventTypeLunarHoliday)&&ke.isAllDay ())
				{
					if (!ke.isLocalCalendar())
						holidayEvents.add(ke);
				}
			}
			for (Iterator<KiwiEvent> it = events.iterator(); it.hasNext();){
				KiwiEvent ke = it.next();
				for (Iterator<KiwiEvent> holidayIterator = holidayEvents.iterator(); holidayIterator.hasNext();){
					KiwiEvent keHoliday = holidayIterator.next();
					if (ke.isAllDay() && ke.isLocalCalendar()&& ke.getTitle().equals(keHoliday.getTitle())&&
							!(ke.getEventType() == KiwiEvent.EventType.EventTypeHoliday||ke.getEventType() == KiwiEvent.EventType.EventTypeLunarHoliday))
					{
						it.remove();
						break;
					}
				}					
			}
			holidayEvents.clear();
		}
		
		return events;
	}

	/**
	 * A non-null fromDate sends a ranged event notification, with toDate passed as given.
	 * Otherwise an unranged event notification is sent.
	 */
	public void sendEventsRefreshNotification(final Date fromDate,final Date toDate){
		
		if (fromDate != null && fromDate != null){
			
			KiwiManager.notifyDataChanged(KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeEventLocal, fromDate, toDate);
		}
		else{
			
			KiwiManager.notifyDataChanged(KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeEventLocal);
		}
	}

	public void sendRefreshReminderNotificationFromDate( Date fromDate, Date endDate){
		
		if (fromDate == null){
			
			fromDate = new Date();
		}
		
		if (endDate == null){
			
			endDate = LangUtils.dateByAddingTimeInterval(fromDate, 60*60*1000L);
		}
		
		KiwiManager.notifyDataChanged(KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeReminder);
	}

	public void sendEventReloadedfalsetification(final String uid2445){
		
	}

	/**
	 * Returns the stored override at rid if there is one, with the master's recurrence fields
	 * copied onto it when the master exists. Otherwise the occurrence is computed from the master
	 * over [rid, rid + duration]. Returns null when rid is given and no master exists, and the master itself when
	 * no occurrence is found in that window.
	 */
	public KiwiEvent eventWithUID(final String uid2445,  String rid){
		
		KiwiEvent masterEvent = KiwiManager.databaseHelper.eventWithUID(uid2445, "");
		KiwiEvent overrideEvent = KiwiManager.databaseHelper.eventWithUID(uid2445,rid);
		
		KiwiEvent instanceEvent;
		
		if (overrideEvent != null){
			
			instanceEvent = overrideEvent;
		}
		else{
		
			instanceEvent = masterEvent;
		}

		if (overrideEvent != null)
		{
			if (masterEvent != null){
				instanceEvent.setrRule( masterEvent.getrRule() );
				instanceEvent.setrDate( masterEvent.getrDate() );
				instanceEvent.setExRule( masterEvent.getExRule() );
				instanceEvent.setExDate( masterEvent.getExDate() );
			}
			
			instanceEvent.setOverrideEvent( true );
		}
		else if (LangUtils.isNotEmpty(rid)){
			
			if (masterEvent == null){
				
				instanceEvent = null;
			}
			else{
			
				KiwiRecurrenceSet rSet = new KiwiRecurrenceSet(masterEvent);
				// The window is one master duration long, starting at rid, and the first instance
				// found in it is taken.
				Date rdate = LangUtils.dateFromString(rid);
				ArrayList<KiwiEvent> instances = rSet.calculateEventInstancesBetween(rdate, LangUtils.dateByAddingTimeInterval(rdate,masterEvent.getDuration()),masterEvent);
				
				if (LangUtils.isNotEmpty(instances)){
					
					instanceEvent = instances.get(0);
				}
			}
		}
		
		return instanceEvent;
	}
	
	public KiwiEvent eventWithEventId(final String eid)
	{
		// quote the id so it cannot change the filter expression
		String quotedId = eid == null ? "NULL" : "'" + eid.replace("'", "''") + "'";
		// The id is wrapped in single quotes with each inner quote doubled: O'Neil becomes
		// 'O''Neil'. A null id compares with NULL. The first matching row is returned.
		ArrayList<KiwiEvent> events = KiwiManager.databaseHelper.eventsWithFilter("sync_id = " + quotedId);
		return LangUtils.getFirstObj(events);
	}

	/**
	 * Triggers a reminder refresh from the event's reminder dates and returns true in every case.
	 */
	public boolean updateRemindersForEvent(final KiwiEvent event){
		
		sendRefreshReminderNotificationFromDate(event.getReminderFirstDate(), event.getReminderLastDate());
		
		return true;
	}

    /**
     * Expands the rows the reminder query returns into occurrences in the window and gathers the
     * reminders of each occurrence that has an alarm. Returns an empty list when there are no
     * rows.
     */
    public ArrayList<KiwiReminder> remindersFromDate(final Date begDate,final Date endDate){
		
		ArrayList<KiwiEvent> rawEvents = KiwiManager.databaseHelper.remindersFromBeginTime(begDate, endDate);
		ArrayList<KiwiEvent> instances = instancesFromDateWithRawEvents(begDate, endDate, rawEvents);
		
		ArrayList<KiwiReminder> reminders = new ArrayList<KiwiReminder>();
		if (instances != null){
			for (KiwiEvent event:instances){
				if (event.hasAlarm()){
					reminders.addAll(event.getReminders());
				}
			}
		}
		
		return reminders;
	}

	public void reloadEvent(final KiwiEvent event){
		
	}

	/**
	 * Earliest event date in database
	 */
	public Date dateOfEarliestEvent(){
		
		return KiwiManager.databaseHelper == null?null:KiwiManager.databaseHelper.dateOfEarliestEvent();
	}

	public Date dateOfLatestEvent(){
		
		return KiwiManager.databaseHelper.dateOfLatestEvent();
	}

	/**
	 * Builds a range whose event scope runs from the earliest to the latest event date stored. The
	 * event and reminder ranges are left as a new KiwiInfluenceRange sets them.
	 */
	public KiwiInfluenceRange recordAndNotifyInfluenceRangeInPerformingBlock(){
		
		KiwiInfluenceRange influenceRange = new KiwiInfluenceRange();
		
		// earliestEventDate
		Date earliestEventDate = dateOfEarliestEvent();
		influenceRange.getEventScopeRange().setStartDate( earliestEventDate );
		
		// latestEventDate
		Date latestEventDate = dateOfLatestEvent();
		influenceRange.getEventScopeRange().setEndDate( latestEventDate );
		
		return influenceRange;
	}
	
	
	/**
	 * Works in two phases. First it decides, for each incoming serial, whether to insert it, or to
	 * replace the local copy when the incoming last-modified date is the later one. A serial whose
	 * local master is newer is skipped but still counted. Then it runs all deletes and inserts
	 * between beginTransaction and endTransaction, widening the ranges with the old local dates
	 * and the new incoming ones. The returned count starts at the number of serials and drops by
	 * one for each failed delete or failed row insert.
	 */
	public int importEventSerials(ArrayList<KiwiEventSerial> eventSerialArray,KiwiInfluenceRange influenceRange){
		
		int successNumber = 0;
		
		if (LangUtils.isEmpty(eventSerialArray)){
			successNumber = 0;
		}
		else{
			
			successNumber = eventSerialArray.size();
			
			ArrayList<KiwiEvent> deleteEvents = new ArrayList<KiwiEvent>(); 
			ArrayList<KiwiEvent> insertEvents = new ArrayList<KiwiEvent>();
			
			// find out those who need deleting old one or insert
			for ( KiwiEventSerial eventSerial : eventSerialArray ){
			
				KiwiEvent localMaster = null;
				
				if (KiwiManager.databaseHelper != null){
				
					localMaster = KiwiManager.databaseHelper.eventWithUID( eventSerial.getUid2445(), "" );
				}
				
				// With no local master the serial is new here, and every event in it is inserted.
				if (localMaster == null){
					
					LogUtils.d("localMaster is null");
				
					insertEvents.addAll( eventSerial.getEvents() );
				}
				else{
				 
					LogUtils.d("eventSerial.getLastModified():%s localMaster.getLastModified():%s",eventSerial.getLastModified(),localMaster.getLastModified());
					
					Date moreNewLastModfiedDate = LangUtils.laterDate(eventSerial.getLastModified(), localMaster.getLastModified());
					
					// The local rows are replaced only when the incoming last-modified date is the
					// later of the two.
					if ( moreNewLastModfiedDate.equals(eventSerial.getLastModified()) ){
						
						deleteEvents.add(localMaster);
						insertEvents.addAll(eventSerial.getEvents());
						LogUtils.d("importEventSerials deleteEvents:%s insertEvents",deleteEvents,insertEvents);
					}
				}
			}
			
			// begin perform
			if (KiwiManager.databaseHelper == null){
				
				successNumber = 0;
			}
			else{
				
				KiwiManager.databaseHelper.beginTransaction();

				for (KiwiEvent event:deleteEvents){
					
					// Deleting by UID removes the local master together with all of its overrides
					// before the incoming rows are inserted.
					if (KiwiManager.databaseHelper.deleteEventsWithUID(event.getUid2445()) == false){
						
						LogUtils.e("failed to delete old local event : %s",event);
						successNumber --;
					}
					
					if (event.hasAlarm()){
						
						influenceRange.getReminderRange().setStartDate( LangUtils.earlierDate(influenceRange.getReminderRange().getStartDate(), event.getReminderFirstDate()));
						influenceRange.getReminderRange().setEndDate( LangUtils.laterDate(influenceRange.getReminderRange().getEndDate(), event.getReminderLastDate()));
					}

					influenceRange.getEventRange().setStartDate( LangUtils.earlierDate(influenceRange.getEventRange().getStartDate(), event.getFirstDate()));
					influenceRange.getEventRange().setEndDate( LangUtils.laterDate(influenceRange.getEventRange().getEndDate(), event.getLastDate()));
				}
				
				for (KiwiEvent event:insertEvents){
				
					if (KiwiManager.databaseHelper.insertEvent(event) <= 0){
						
						LogUtils.e("failed to insert new server event : %s",event);
						successNumber --;
					}else {
						
						if (event.hasAlarm()){
							
							influenceRange.getReminderRange().setStartDate( LangUtils.earlierDate(influenceRange.getReminderRange().getStartDate(), event.getReminderFirstDate()));
							influenceRange.getReminderRange().setEndDate( LangUtils.laterDate(influenceRange.getReminderRange().getEndDate(), event.getReminderLastDate()));
						}

						influenceRange.getEventRange().setStartDate( LangUtils.earlierDate(influenceRange.getEventRange().getStartDate(), event.getFirstDate()));
						influenceRange.getEventRange().setEndDate( LangUtils.laterDate(influenceRange.getEventRange().getEndDate(), event.getLastDate()));
						
					}
				}
				KiwiManager.databaseHelper.endTransaction();
				
				LogUtils.d("did import event serials count : %d",successNumber);
			}
		}
		
		return successNumber;
	}

	public boolean updateRemindersForEvent(final KiwiEvent event, final ArrayList<KiwiReminder> reminders, final KiwiSpan span){
		
		// The reminders go into a new list, so later changes to the caller's list do not reach the
		// event. A reminder refresh follows the save whether or not the save succeeded.
		ArrayList<KiwiReminder> newReminders = new ArrayList<KiwiReminder>(reminders);
		event.setReminders(newReminders);
		
		boolean result = saveEvent(event, span);
		updateRemindersForEvent(event);
		
		return result;
	}
	
	
	
	public KiwiEvent externEventWithUID( final String uid2445, final String rid ){
		
		return KiwiManager.databaseHelper.externEventWithUID(uid2445, rid);
	}
	
	
	/**
	 * Scans rawEvents for the master, whose recurrence ID is empty, and for the row whose
	 * recurrence ID equals rid; on repeated matches the last one wins. When no row matches, an
	 * occurrence is built from a copy of the master, starting at rid and with the master's
	 * duration. A null or empty rid is turned into "" first.
	 */
	public KiwiEvent instanceWithUID( final String uid, String rid,ArrayList<KiwiEvent> rawEvents ){
		
		
		if (!LangUtils.isNotEmpty(rid)) rid = "";
		
		KiwiEvent instance = null;
		KiwiEvent master = null;
		for (KiwiEvent event : rawEvents){
			
				String recurrenceID = event.getRecurrenceID();// e.g. '1380385718853','' 
				
				if (LangUtils.isEmpty(recurrenceID)) 
					master = event;
				if (rid.equals(recurrenceID))
					instance = event;
		}
		
		if (instance == null){
			
			instance = master.copyEvent();
			instance.setDtStart( LangUtils.dateFromString(rid) );
			instance.setDuration( master.getDuration());
			instance.setRecurrenceID(rid);
			instance.setOverrideEvent( LangUtils.isNotEmpty(rid) );
		}
		
		return instance;
	}
	
	/**
	 * The COUNT, UNTIL and INTERVAL parts of a rule, each after a ';': they still hold when the
	 * series start moves.
	 */
	private String limitsOfRule(String rule){
		StringBuilder limits = new StringBuilder();
		// Example: "FREQ=WEEKLY;BYDAY=MO;COUNT=5;INTERVAL=2" gives ";COUNT=5;INTERVAL=2". A rule
		// with none of these parts gives "".
		for (String part : rule.split(";")){
			if (part.startsWith("COUNT=") || part.startsWith("UNTIL=") || part.startsWith("INTERVAL=")){
				limits.append(';').append(part);
			}
		}
		return limits.toString();
	}

	/**
	 * Maps 1 for Sunday through 7 for Saturday, as java.util.Calendar numbers the days of the
	 * week, to two-letter BYDAY codes. Any other value gives "", which leaves "BYDAY=" with
	 * nothing after it in the caller.
	 */
	private String dayFromNoDay(int nodDay){
		String day = "";
		switch(nodDay){
		case 1:
			day = "SU";
			break;
		case 2:
			day = "MO";
			break;
		case 3:
			day = "TU";
			break;
		case 4:
			day = "WE";
			break;
		case 5:
			day = "TH";
			break;
		case 6:
			day = "FR";
			break;
		case 7:
			day = "SA";
			break;
		default :
			day = "";
		}
		
		return day;
		
	}
	
}
