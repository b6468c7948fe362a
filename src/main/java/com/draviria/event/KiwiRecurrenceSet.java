/*
 * Describes when a calendar event repeats, using inclusion rules, exclusion rules, extra dates and
 * excluded dates plus a start date and event type, and expands that description into concrete
 * occurrences. The event-based constructor, setDataFromEvent and the full constructor all go
 * through setDataFromStartDate, which rebuilds all four lists from rule strings and date lists.
 * occurencesBetween first gathers rule and extra-date occurrences in a window and then removes
 * exclusions. calculateEventInstancesBetween turns those times into event copies, and checkDate
 * applies the same include-then-exclude order to a single date.
 */
package com.draviria.event;

import cn.teltelix.calendar.R;

import com.draviria.event.KiwiEvent.EventType;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.LangUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;

public class KiwiRecurrenceSet {

	/**
	 * Decides whether inclusion rules are expanded in lunar mode (lunar birthday or lunar normal)
	 * in occurencesBetween.
	 */
	private EventType eventType;
	private ArrayList<KiwiEventRecurrence> rrules;
	private ArrayList<KiwiEventRecurrence> exrules;
	private ArrayList<Date> exdates;
	private ArrayList<Date> rdates;
	private Date dtstart;
	
	/**
	 * Leaves dtstart and eventType null; only the four lists are created.
	 */
	public KiwiRecurrenceSet(){
		rrules = new ArrayList<KiwiEventRecurrence>();
		exrules = new ArrayList<KiwiEventRecurrence>();
		exdates = new ArrayList<Date>();
		rdates = new ArrayList<Date>();
	}
	
	public KiwiRecurrenceSet(KiwiEvent event){
		this(event.getDtStart(), event.getDtEnd(), event.getrRule(), event.getExRule(), event.getrDate(), event.getExDate(),event.getTimeZone(),event.getEventType());
		
	}
	
	public KiwiRecurrenceSet(Date startDate, Date endDate, String rRule, String exRule, ArrayList<Date> rDate, ArrayList<Date> exDate,TimeZone timeZone,EventType eventType){
		setDataFromStartDate(startDate,endDate,rRule,exRule,rDate,exDate,timeZone, eventType);
	}
	

	public EventType getEventType() {
		return eventType;
	}

	public void setEventType(EventType eventType) {
		this.eventType = eventType;
	}

	public ArrayList<KiwiEventRecurrence> getRrules() {
		return rrules;
	}
	
	/**
	 * Null is ignored so the lists stay non-null; the caller's list is stored itself, so later
	 * changes the caller makes to it show up here.
	 */
	public void setRrules(ArrayList<KiwiEventRecurrence> rrules){
		if(rrules != null){
			this.rrules = rrules;
		}
	}

	public ArrayList<KiwiEventRecurrence> getExrules() {
		return exrules;
	}

	public void setExrules(ArrayList<KiwiEventRecurrence> exrules){
		if(exrules != null){
			this.exrules = exrules;
		}
	}
	
	public ArrayList<Date> getExdates() {
		return exdates;
	}

	public void setExdates(ArrayList<Date> exdates) {
		if(exdates != null){
			this.exdates = exdates;
		}
	}

	public ArrayList<Date> getRdates() {
		return rdates;
	}
	
	public void setRdates(ArrayList<Date> rdates){
		if(rdates != null){
			this.rdates = rdates;
		}
	}

	public Date getDtstart() {
		return dtstart;
	}

	public void setDtstart(Date dtstart) {
		this.dtstart = dtstart;
	}

	
	/**
	 * Creates the list if needed; null rules are dropped rather than stored.
	 */
	public void addRRule(KiwiEventRecurrence rrule){
		if(rrules == null){
			rrules = new ArrayList<KiwiEventRecurrence>();
		}
		
		if(rrule != null){
			rrules.add(rrule);
		}
	}
	
	public void addExRule(KiwiEventRecurrence exrule){
		if(exrules == null){
			exrules = new ArrayList<KiwiEventRecurrence>();
		}
		
		if(exrule != null){
			exrules.add(exrule);
		}
	}
	
	/**
	 * Removes the first element that equals the argument, so the result depends on
	 * KiwiEventRecurrence equality.
	 */
	public void removeRRule(KiwiEventRecurrence rrule){
		rrules.remove(rrule);
	}
	public void removeExRule(KiwiEventRecurrence exrule){
		exrules.remove(exrule);
	}
	public void addRDate(Date date){
		if(rdates == null){
			rdates = new ArrayList<Date>();
		}
		
		if(date != null){
			rdates.add(date);
		}
	}
	public void addExDate(Date date){
		if(exdates == null){
			exdates = new ArrayList<Date>();
		}
		
		if(date != null){
			exdates.add(date);
		}
	}
	public void removeRDate(Date date){
		rdates.remove(date);
	}
	public void removeExDate(Date date){
		exdates.remove(date);
	}
	public void clearRRules(){
		rrules.clear();
	}
	public void clearRDates(){
		rdates.clear();
	}
	public void clearExRules(){
		exrules.clear();
	}
	public void clearExDates(){
		exdates.clear();
	}
	
	/**
	 * Only empties the collections; dtstart and eventType are kept.
	 */
	public void clear(){
		if(LangUtils.isNotEmpty(rrules)){
			rrules.clear();
		}
		
		if(LangUtils.isNotEmpty(exrules)){
			exrules.clear();
		}
		
		if(LangUtils.isNotEmpty(rdates)){
			rdates.clear();			
		}
		
		if(LangUtils.isNotEmpty(exdates)){
			exdates.clear();
		}
	}
	
	
	/**
	 * Previous rules and dates are thrown away, not merged. Each rule string yields at most one
	 * rule object, built with the same start, end and time zone.
	 */
	public void setDataFromStartDate(Date startDate, Date endDate, String rRule, String exRule, ArrayList<Date> rDate, ArrayList<Date> exDate,TimeZone timeZone,EventType eventType){
		dtstart = startDate;
		this.eventType = eventType;
		
		rrules = new ArrayList<KiwiEventRecurrence>();
		exrules = new ArrayList<KiwiEventRecurrence>();
		exdates = new ArrayList<Date>();
		rdates = new ArrayList<Date>();
		if(LangUtils.isNotEmpty(rRule)){
			KiwiEventRecurrence recurr = new KiwiEventRecurrence(startDate,endDate,timeZone,rRule);
			addRRule(recurr);
		}
		if(LangUtils.isNotEmpty(exRule)){
			KiwiEventRecurrence recurr = new KiwiEventRecurrence(startDate,endDate,timeZone,exRule);
			addExRule(recurr);
		}
		
		if(LangUtils.isNotEmpty(rDate)){
			for(Date date : rDate){
				addRDate(date);
			}
		}
		
		if(LangUtils.isNotEmpty(exDate)){
			for(Date date : exDate){
				addExDate(date);
			}
		}
		
	}
	
	public void setDataFromEvent(KiwiEvent event){
		setDataFromStartDate(event.getDtStart(),event.getDtEnd(),event.getrRule(),event.getExRule(),event.getrDate(),event.getExDate(),event.getTimeZone(), event.getEventType());
	}
	
	/**
	 * A set of millisecond values merges occurrences that several sources produce at the same
	 * instant. The order of the returned list follows HashSet iteration and is not chronological.
	 * Example: a rule gives 1000, 2000 and 3000, an extra date gives 2000 and an excluded date is
	 * 3000, so the result holds 1000 and 2000.
	 */
	public ArrayList<Date> occurencesBetween(Date start,Date end){
		
		HashSet<Long> dates = new HashSet<Long>();
		if(LangUtils.isNotEmpty(rrules)){
			for(KiwiEventRecurrence recurr : rrules){
				// The lunar flag applies only to inclusion rules; exclusion rules are always
				// expanded non-lunar.
				ArrayList<Long> recurs = recurr.allOccurencesSince(start.getTime(), end.getTime(),(EventType.EventTypeLunarBirthday == eventType || EventType.EventTypeLunarNormal == eventType));
				if(LangUtils.isNotEmpty(recurs)){
					dates.addAll(recurs);
				}
			}
		}
		
		if(LangUtils.isNotEmpty(rdates)){
			for(Date rdate : rdates){
				// laterDate and earlierDate results are compared by reference, so the extra date
				// must be the very object returned.
				if(LangUtils.laterDate(rdate, start) == rdate && LangUtils.earlierDate(rdate, end) == rdate){
					dates.add(rdate.getTime());
				}
			}
		}
		
		// Exclusions run after all inclusions so they win over any rule or extra date.
		if(LangUtils.isNotEmpty(exrules)){
			for(KiwiEventRecurrence exrule : exrules){
				ArrayList<Long> excludes = exrule.allOccurencesSince(start.getTime(),end.getTime(),false);
				dates.removeAll(excludes);
			}
		}
		if(LangUtils.isNotEmpty(exdates)){
			for(Date date : exdates){
				// Matches only an identical millisecond value; an excluded date a second off
				// removes nothing.
				dates.remove(date.getTime());
			}
		}
		
		ArrayList<Date> array = new ArrayList<Date>();
		Iterator<Long> it =  dates.iterator();
		while(it.hasNext()){
			array.add(new Date(it.next()));
		}
		return array;
	}
	
	/**
	 * Each copy starts at an occurrence, ends after the original duration, and has the
	 * occurrence's milliseconds as its recurrence ID.
	 */
	public ArrayList<KiwiEvent> calculateEventInstancesBetween(Date start,Date end,KiwiEvent event){
		ArrayList<Date> calculatedDates = occurencesBetween(start,end);
		ArrayList<KiwiEvent> array =new ArrayList<KiwiEvent>(calculatedDates.size());
		
		Date birthdayDate = event.getDtStart();
		for(Date date : calculatedDates){
			KiwiEvent eventCopy =event.copyEvent();
			eventCopy.setDtStart(date);
			eventCopy.setDtEnd(LangUtils.dateByAddingTimeInterval(date, event.getDuration()));
			eventCopy.setRecurrenceID(String.valueOf(date.getTime()));
			// Birthday titles get an age suffix unless the event ignores the year. The age is
			// measured from the original start date, by lunar years for lunar birthdays.
			if((EventType.EventTypeBirthday == event.getEventType() 
					|| EventType.EventTypeLunarBirthday == event.getEventType())
					&& !eventCopy.isIgnoreYearForBirthday()){				
				int age;
				if(EventType.EventTypeBirthday == event.getEventType()){
					age = LangUtils.yearsBetweenDate(date, birthdayDate);
				}else{
					age = LangUtils.yearsBetweenLunarDate(date, birthdayDate);
				}
							
				// String.valueOf turns a null title into the text "null".
				String title = String.valueOf(event.getTitle());
				// An age of zero, such as the birth year itself, leaves the plain title.
				if(age > 0 ) {
					title += LangUtils.format(KiwiManager.getApplicationContext().getString(R.string.birth_year_unit), age);
				}
				eventCopy.setBirthdayTitle(title);
			}
			array.add(eventCopy);
		}
		return array;
	}
	
	/**
	 * Inclusion is checked first and exclusion last, so a date matched by both ends up false.
	 * Extra and excluded dates must equal the date exactly to the millisecond.
	 */
	public boolean checkDate(Date date){
		boolean result = false;
		for(KiwiEventRecurrence recur : rrules){
			if(recur.checkDay(date)){
				result = true;
				break;
			}
		}
		
		for(Date rdate:rdates){
			if(rdate.equals(date)){
				result = true;
				break;
			}
		}
		
		for(KiwiEventRecurrence exrule : exrules){
			if(exrule.checkDay(date)){
				result = false;
				break;
			}
		}
		
		for(Date rdate:exdates){
			if(rdate.equals(date)){
				result = false;
				break;
			}
		}

		return result;
	}
	/**
	 * Rule texts are concatenated with no separator; an empty list gives an empty string, not
	 * null.
	 */
	public String rRuleString(){
		String result = null;
		
		if(rrules == null){
			result = null;
		}else{
			StringBuilder builder = new StringBuilder();
			
			for(int i=0;i<rrules.size();i++){
				KiwiEventRecurrence recurr = rrules.get(i);
				builder.append(recurr.getRule());
			}
			
			result = builder.toString();
		}
		
		return result;
	}
	
	public String exRuleString(){
		String result = null;
		
		if(exrules == null){
			result = null;
		}else{
			StringBuilder builder = new StringBuilder();
			
			for(int i=0;i<exrules.size();i++){
				KiwiEventRecurrence exrule = exrules.get(i);
				builder.append(exrule.getRule());
			}
			
			 result = builder.toString();
		}
		return result;
	}
	
	/**
	 * Starts from 0, so with no rules or extra dates the result is Date(duration); dtstart is not
	 * considered.
	 */
	public Date calculateLastDateWithDuration(long duration){
		long latest = 0;
		for(Iterator<KiwiEventRecurrence> iterator = rrules.iterator(); iterator.hasNext();){
			KiwiEventRecurrence rrule = iterator.next();
			
			long lastTime = rrule.lastOccurrenceDateTime();
			latest= LangUtils.max(latest, lastTime);
		}
		
		for(Iterator<Date> iterator = rdates.iterator(); iterator.hasNext();){
			Date rdate = iterator.next();
			
			long lastTime = rdate.getTime();
			latest= LangUtils.max(latest, lastTime);
		}
		
		// Clamps so that latest plus duration cannot pass Long.MAX_VALUE. Example: latest = MAX−5
		// and duration 10 give −5, so latest becomes MAX−10 and the sum is exactly MAX.
		if(Long.MAX_VALUE - latest - duration < 0){
			latest = Long.MAX_VALUE - duration;
		}
		
		latest = LangUtils.min(Long.MAX_VALUE, latest + duration);
		
		return new Date(latest);
	}
	
	/**
	 * Takes the earliest of dtstart and the extra dates, without consulting the rules. Returns
	 * null only when dtstart is null and there are no extra dates.
	 */
	public Date calculateFirstDate(){
		
		Date first = dtstart;
		for(Date date:rdates){
			if(first == null){
				first = date;
			}else{
				Date earlier = LangUtils.earlierDate(date,first);
				if(earlier == date){
					first = date;
				}
			}
		}
		
		return first;
	}
	
	/**
	 * Rules are rebuilt against the new begin date. Extra and excluded dates are added as the same
	 * Date objects, in new lists.
	 */
	public KiwiRecurrenceSet copyWithDate(Date date,Date enddate) {
		KiwiRecurrenceSet recurrSet = new KiwiRecurrenceSet();
		recurrSet.setDtstart(date);
		recurrSet.setEventType(eventType);
		for(Iterator<KiwiEventRecurrence> it = rrules.iterator();it.hasNext();){
			KiwiEventRecurrence recurr = it.next();
			recurrSet.addRRule(recurr.copyWithBeginDate(date, enddate));
		}
        
		for(Iterator<KiwiEventRecurrence> it = exrules.iterator();it.hasNext();){
			KiwiEventRecurrence exrule = it.next();
			recurrSet.addExRule(exrule.copyWithBeginDate(date, enddate));
		}
        
		for(Iterator<Date> it = rdates.iterator();it.hasNext();){
			Date rdate = it.next();
			recurrSet.addRDate(rdate);
		}
		
		for(Iterator<Date> it = exdates.iterator();it.hasNext();){
			Date exdate = it.next();
			recurrSet.addExDate(exdate);
		}
		
		return recurrSet;
	}

	
	/**
	 * Uses only the first inclusion rule; with none, the result is an empty string.
	 */
	public String summary(){
		StringBuilder repeat = new StringBuilder();
		
		KiwiEventRecurrence rrule = LangUtils.getFirstObj(rrules);
		
		if(rrule != null){
			repeat.append(rrule.summary());
		}
		
		return repeat.toString();
	}
}
