/*
 * Holds a reminder tied to an event by UID and recurrence ID, with an advance amount in a time
 * unit and a delivery type. It converts to and from a HashMap and a JSONObject with the same short
 * keys, and enums are stored by ordinal. Parsing ignores unknown keys and keeps constructor
 * defaults for keys that are absent. fireDateRelativeToDate and advanceSeconds turn the advance
 * and unit into seconds, and equality compares a formatted string of every field except ID.
 */
package com.draviria.event;

import com.draviria.utils.LangUtils;
import com.draviria.utils.WebUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class KiwiReminder implements Serializable{
	
	private static final long serialVersionUID = 12480480463765886L;
	
	private String key;
	private ReminderType type;
	private TimeUnit unit;
	private int advance;
	
	private String eventUID;
	private String eventRID;
	
	
	
	/**
	 * Not part of equalString, so reminders that differ only in ID are equal.
	 */
	private long ID;

	/**
	 * Saved as its ordinal under "t", so reordering these constants changes the meaning of stored
	 * data; the same holds for TimeUnit under "tu".
	 */
	public static enum ReminderType{
		ReminderTypeNone,
		ReminderTypeEmail,
		ReminderTypeSMS,
		ReminderTypePopup,
		ReminderTypeAll
	}
	
	public static enum TimeUnit{
		TimeUnitSec,
		TimeUnitMin,
		TimeUnitHour,
		TimeUnitDay,
		TimeUnitWeek
	}
	
	/**
	 * Defaults to a popup reminder with an advance of 0 seconds.
	 */
	public KiwiReminder(){
		key = "";
		eventUID = "";
		eventRID = "";
		unit = TimeUnit.TimeUnitSec;
		advance = 0;
		type = ReminderType.ReminderTypePopup;
		ID = 0;
	}
	
	/**
	 * Returns null for a null map; otherwise keys not present keep the constructor defaults.
	 */
	public static KiwiReminder reminderFromPropertiesDictionary(HashMap<String, Object> dict){
		KiwiReminder reminder = null;
		if(dict == null){
			return reminder;
		}
		
		reminder = new KiwiReminder();
		reminder.parseDataFromPropertiesDictionary(dict);
		
		return reminder;
	}
	
	public static KiwiReminder reminderFromJsonDictionary(JSONObject json){
        KiwiReminder reminder = null;
        if(json == null){
                return reminder;
        }
        reminder = new KiwiReminder();
        reminder.parseDataFromJson(json);

        return reminder;
}

	public HashMap<String, Object> propertiesDictionary(){
		HashMap<String, Object> dict = new HashMap<String, Object>();
		
		dict.put("_ID",ID);
		dict.put("k",key);
		// A null type or unit is written as ordinal 0.
		dict.put("t",type != null ? type.ordinal(): 0);
		dict.put("tu",unit != null ? unit.ordinal() : 0);
		dict.put("ta",advance);
		dict.put("event_uid", eventUID);
		dict.put("event_rid", eventRID);
		
		return dict;
	}

	public JSONObject propertiesJsonDictionary(){
		JSONObject dict = new JSONObject();
		// If a put fails, the object is returned with only the fields written before the failure.
		try {
			dict.put("_ID", ID);
			dict.put("k", key);
			dict.put("t", type != null ? type.ordinal() : 0);
			dict.put("tu", unit != null ? unit.ordinal() : 0);
			dict.put("ta", advance);
			dict.put("event_uid", eventUID);
			dict.put("event_rid", eventRID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dict;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;

		if (!(o instanceof KiwiReminder))
			return false;

		return equalString().equals(((KiwiReminder) o).equalString());
	}

	/**
	 * Built from the same string as equals, so equal reminders hash alike.
	 */
	@Override
	public int hashCode() {
		return equalString().hashCode();
	}

	/**
	 * parse data with JSON
	 * 
	 * @param json
	 */
	public void parseDataFromJson(JSONObject json) {
		// The values for "k", "event_uid" and "event_rid" are cast straight to String, so any
		// other value type throws ClassCastException.
		if (json != null) {
			Iterator<?> iterator = json.keys();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				Object value = WebUtils.getJsonValue(json, key);

				if (key.equals("_ID")) {
					setID(LangUtils.parseLong(value, 0L));
				} else if (key.equals("k")) {
					setKey((String) value);
				} else if (key.equals("t")) {
					setType(LangUtils.getEnumObj(ReminderType.values(), value));
				} else if (key.equals("tu")) {
					setUnit(LangUtils.getEnumObj(TimeUnit.values(), value));
				} else if (key.equals("ta")) {
					setAdvance(LangUtils.parseInt(value, 0));
				} else if (key.equals("event_uid")) {
					setEventUID((String) value);
				} else if (key.equals("event_rid")) {
					setEventRID((String) value);
				}
			}
		}
	}

	public void parseDataFromPropertiesDictionary(
			HashMap<String, Object> dict) {
		if (dict != null) {
			Set<Map.Entry<String, Object>> entries = dict.entrySet();
			for (Map.Entry<String, Object> entry : entries) {
				String key = entry.getKey();
				Object value = entry.getValue();
				if (key.equals("_ID")) {
					setID(LangUtils.parseLong(value, 0L));
				} else if (key.equals("k")) {
					setKey((String) value);
				} else if (key.equals("t")) {
					setType(LangUtils.getEnumObj(ReminderType.values(), value));
				} else if (key.equals("tu")) {
					setUnit(LangUtils.getEnumObj(TimeUnit.values(), value));
				} else if (key.equals("ta")) {
					setAdvance(LangUtils.parseInt(value, 0));
				} else if (key.equals("event_uid")) {
					setEventUID((String) value);
				} else if (key.equals("event_rid")) {
					setEventRID((String) value);
				}
			}
		}
	}

	/**
	 * Converts the advance to seconds and moves the date back by that many milliseconds. Example:
	 * 2 hours gives 7200 s, so the result is the date minus 7,200,000 ms. A null unit throws
	 * NullPointerException at the switch.
	 */
	public Date fireDateRelativeToDate(Date date){
		long interval = 0;
		switch (unit) {
		case TimeUnitSec:					
			interval =advance;
			break;
		case TimeUnitMin:
			interval=60* advance;
			break;
		case TimeUnitHour:
			interval=60* 60* advance;
			break;
		case TimeUnitDay:
			interval=60* 60* 24* advance;
			break;
		case TimeUnitWeek:
			interval=60* 60* 24* 7* advance;
			break;
		default:
			interval=advance;
			break;
		
		}
		return LangUtils.dateByAddingTimeInterval(date, -interval * 1000);
	}
	
	/**
	 * Example: 3 days gives 3 × 86400 = 259200 seconds. A null unit falls to the last branch and
	 * counts as minutes.
	 */
	public long advanceSeconds(){
		
		long unit = 1;
		if(this.unit == TimeUnit.TimeUnitSec){
			unit = 1;
		}else if(this.unit == TimeUnit.TimeUnitMin){
			unit = 60;
		}else if(this.unit == TimeUnit.TimeUnitHour){
			unit = 60*60;
		}else if(this.unit == TimeUnit.TimeUnitDay){
			unit = 60*60*24;
		}else if(this.unit == TimeUnit.TimeUnitWeek){
			unit = 60*60*24*7;
		}else{
			unit = 60;
		}
		
		long advance = this.advance * unit;
		
		return advance;
	}
	
	/**
	 * Returns 0 for a null or empty list, since the maximum starts at 0.
	 */
	public static long maxAdvanceSecondsInReminders(ArrayList<KiwiReminder> reminders){
		long advance = 0;
		
		if(reminders != null){
			for(KiwiReminder reminder : reminders){				
				advance = LangUtils.max(advance, reminder.advanceSeconds());
			}
		}
		
		return advance;
	}
	
	public long getID() {
		return ID;
	}

	public void setID(long iD) {
		ID = iD;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public ReminderType getType() {
		return type;
	}

	public void setType(ReminderType type) {
		this.type = type;
	}

	public TimeUnit getUnit() {
		return unit;
	}

	public void setUnit(TimeUnit unit) {
		this.unit = unit;
	}

	public int getAdvance() {
		return advance;
	}

	public void setAdvance(int advance) {
		this.advance = advance;
	}

	public String getEventUID() {
		return eventUID;
	}

	public void setEventUID(String eventUID) {
		this.eventUID = eventUID;
	}

	public String getEventRID() {
		return eventRID;
	}

	public void setEventRID(String eventRID) {
		this.eventRID = eventRID;
	}

	@Override
	public String toString() {
		// super.toString supplies the class name and identity hash before the field list.
		StringBuilder builder = new StringBuilder(super.toString());
		builder.append("{");
		builder.append("ID: ").append(ID);
		builder.append(" key: ").append(key);
		builder.append(" type: ").append(type);
		builder.append(" unit: ").append(unit);
		builder.append(" advance: ").append(advance);
		builder.append(" eventUID: ").append(eventUID);
		builder.append(" eventRID: ").append(eventRID);
		builder.append("}");
		return builder.toString();
	}

	/**
	 * Produces text such as "uid_rid_key_3_1_15". type and unit must be non-null, or ordinal()
	 * throws, which makes equals and hashCode fail.
	 */
	private String equalString() {
		return LangUtils.format("%s_%s_%s_%d_%d_%d", eventUID, eventRID, key,
				type.ordinal(), unit.ordinal(), advance);
	}
	
	/**
	 * Copies each field one by one; the strings and enum constants are shared, which is harmless
	 * since they cannot change.
	 */
	public KiwiReminder copy(){
		KiwiReminder reminder = new KiwiReminder();
		
		reminder.advance = this.advance;
		reminder.eventRID = this.eventRID;
		reminder.eventUID = this.eventUID;
		reminder.ID = this.ID;
		reminder.key = this.key;
		reminder.type = this.type;
		reminder.unit = this.unit;
		
		return reminder;
	}
}
