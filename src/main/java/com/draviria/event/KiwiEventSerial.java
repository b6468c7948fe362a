/*
 * Groups a series of calendar events under one uid with etag, stag and last-modified values, and
 * converts the group to and from JSON and a plain map. While parsing, each event gets first and
 * last dates, from KiwiRecurrenceSet when it repeats. Its reminder bounds are those dates moved
 * earlier by its largest reminder advance. The JSON form stores lastModified in seconds. The map
 * form stores the Date object, and the map parser reads its value through LangUtils.parseLong as
 * milliseconds.
 */
package com.draviria.event;

import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.WebUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class KiwiEventSerial {
	/**
	 * Key names shared by the JSON form and the map form.
	 */
	public static final String kEventSerialEtag = "etag";
	public static final String kEventSerialStag = "stag";
	public static final String kEventSerialUid = "uid";
	public static final String kEventSerialLastModified = "last_modified";
	public static final String kEventSerialEvents = "events";

	private String uid2445;
	private String etag;
	private String stag;
	private Date lastModified;
	/**
	 * After parsing this is null when no event was parsed, rather than an empty list.
	 */
	private ArrayList<KiwiEvent> events;

	public KiwiEventSerial() {

	}

	public String getUid2445() {
		return uid2445;
	}

	public void setUid2445(String uid2445) {
		this.uid2445 = uid2445;
	}

	public String getEtag() {
		return etag;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}

	public String getStag() {
		return stag;
	}

	public void setStag(String stag) {
		this.stag = stag;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public ArrayList<KiwiEvent> getEvents() {
		return events;
	}

	public void setEvents(ArrayList<KiwiEvent> events) {
		this.events = events;
	}

	/**
	 * Returns null for a null map; otherwise returns a new instance filled by
	 * parseDataFromPropertiesDictionary.
	 */
	public static KiwiEventSerial eventSerialFromPropertiesDictionary(
			HashMap<String, Object> dict) {
		KiwiEventSerial serial = null;
		if (dict != null) {
			serial = new KiwiEventSerial();
			serial.parseDataFromPropertiesDictionary(dict);
		}
		return serial;
	}

	public static KiwiEventSerial eventSerialFromJsonDictionary(
			JSONObject json) {
		KiwiEventSerial serial = null;
		if (json != null) {
			serial = new KiwiEventSerial();
			serial.parseDataFromJsonDictionary(json);
		}
		return serial;
	}

	/**
	 * Any exception while building is logged and the method returns null rather than a partial
	 * object. lastModified and events must both be set to get a result.
	 */
	public JSONObject jsonDictionary() {
		JSONObject ret = null;
		try {
			ret = new JSONObject();
			ret.put(kEventSerialEtag, etag);
			ret.put(kEventSerialStag, stag);
			// Dividing milliseconds by 1000 drops sub-second precision;
			// parseDataFromJsonDictionary multiplies back by 1000.
			ret.put(kEventSerialLastModified,
					lastModified.getTime() / 1000);// use second
			ret.put(kEventSerialUid, uid2445);
			JSONArray tempEvents = new JSONArray();
			for (KiwiEvent event : events) {
				tempEvents.put(event.JsonDictionary());
			}
			ret.put(kEventSerialEvents, tempEvents);
		} catch (Exception e) {
			LogUtils.w(e, " parse event serial error");
			ret = null;
		}
		return ret;
	}

	/**
	 * Unlike jsonDictionary, a null events list becomes an empty list here, and lastModified is
	 * stored as a Date object.
	 */
	public HashMap<String, Object> propertiesDictionary() {
		HashMap<String, Object> ret = new HashMap<String, Object>();
		ret.put(kEventSerialEtag, etag);
		ret.put(kEventSerialStag, stag);
		ret.put(kEventSerialLastModified, lastModified);
		ret.put(kEventSerialUid, uid2445);
		ArrayList<HashMap<String, Object>> tempEvents = new ArrayList<HashMap<String, Object>>();
		if (events != null) {
			for (KiwiEvent event : events) {
				tempEvents.add(event.propertiesDictionary());
			}
		}
		ret.put(kEventSerialEvents, tempEvents);
		return ret;
	}

	/**
	 * Keys are matched one by one. Unknown keys are ignored, missing keys leave their fields
	 * unchanged, and a null or empty object changes nothing.
	 */
	public void parseDataFromJsonDictionary(JSONObject json) {
		if (json != null && json.length() > 0) {
			Iterator<?> keys = json.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				Object value = WebUtils.getJsonValue(json, key);
				if (kEventSerialStag.equals(key)) {
					setStag(LangUtils.parseString(value, ""));
				} else if (kEventSerialEtag.equals(key)) {
					setEtag(LangUtils.parseString(value, ""));
				} else if (kEventSerialUid.equals(key)) {
					setUid2445(LangUtils.parseString(value, ""));
				} else if (kEventSerialLastModified.equals(key)) {
					// Seconds become milliseconds, so 90 becomes 90000. Zero, negative or
					// unparseable values (default 0) set lastModified to null.
					long time = 1000 * LangUtils.parseLong(value, 0);
					setLastModified((time > 0) ? new Date(time) : null);
				} else if (kEventSerialEvents.equals(key)) {
					ArrayList<KiwiEvent> tempEvents = new ArrayList<KiwiEvent>();
					// One recurrence helper is reused for every event and cleared before each
					// fill, so no rule from an earlier event carries into the next.
					KiwiRecurrenceSet rSet = new KiwiRecurrenceSet();
					// The cast expects a JSONArray; any other value type throws ClassCastException
					// out of this method.
					JSONArray array = (JSONArray) value;
					for (int i = 0; i < array.length(); i++) {
						JSONObject dict = WebUtils.getJsonObject(array, i);
						KiwiEvent event = KiwiEvent
								.eventFromJsonDictionary(dict);
						if (event != null) {
							// A repeating event takes its span from the recurrence set, with the
							// last date extended by the event's duration. A single event uses
							// dtStart and dtEnd directly.
							if (event.isRepeat()) {
								rSet.clear();
								rSet.setDataFromEvent(event);
								event.setFirstDate(rSet.calculateFirstDate());
								event.setLastDate(rSet
										.calculateLastDateWithDuration(event
												.getDuration()));
							} else {
								event.setFirstDate(event.getDtStart());
								event.setLastDate(event.getDtEnd());
							}
							// The advance is in seconds, so a largest advance of 900 moves both
							// reminder dates 900000 ms before firstDate and lastDate.
							long interval = 1000L * KiwiReminder
									.maxAdvanceSecondsInReminders(event
											.getReminders());
							event.setReminderFirstDate(new Date(event
									.getFirstDate().getTime()
									- interval));
							event.setReminderLastDate(new Date(event
									.getLastDate().getTime()
									- interval));
							tempEvents.add(event);
						}
					}
					// An array with no parsable event leaves events null, not empty.
					if (tempEvents.size() <= 0) {
						tempEvents = null;
					}
					setEvents(tempEvents);
				}
			}
		}
	}

	/**
	 * Mirrors the JSON parser for the map form, but reads lastModified as milliseconds with no
	 * scaling. The map must be non-null, which the static factory checks before calling.
	 */
	public void parseDataFromPropertiesDictionary(HashMap<String, Object> dict) {
		for (Map.Entry<String, Object> entry : dict.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (kEventSerialStag.equals(key)) {
				setStag(LangUtils.parseString(value, ""));
			} else if (kEventSerialEtag.equals(key)) {
				setEtag(LangUtils.parseString(value, ""));
			} else if (kEventSerialUid.equals(key)) {
				setUid2445(LangUtils.parseString(value, ""));
			} else if (kEventSerialLastModified.equals(key)) {
				long time = LangUtils.parseLong(value, 0L);
				setLastModified((time > 0) ? new Date(time) : null);
			} else if (kEventSerialEvents.equals(key)) {
				ArrayList<KiwiEvent> tempEvents = new ArrayList<KiwiEvent>();
				KiwiRecurrenceSet rSet = new KiwiRecurrenceSet();
				// The events value must be a list of maps, as propertiesDictionary writes it; the
				// cast itself is unchecked.
				@SuppressWarnings("unchecked")
				ArrayList<HashMap<String, Object>> array = (ArrayList<HashMap<String, Object>>) value;
				for (HashMap<String, Object> eventDict : array) {
					KiwiEvent event = KiwiEvent.eventFromPropertiesDictionary(eventDict);
					if (event != null) {
						if (event.isRepeat()) {
							rSet.clear();
							rSet.setDataFromEvent(event);
							event.setFirstDate(rSet.calculateFirstDate());
							event.setLastDate(rSet
									.calculateLastDateWithDuration(event
											.getDuration()));
						} else {
							event.setFirstDate(event.getDtStart());
							event.setLastDate(event.getDtEnd());
						}
						long interval = 1000L * KiwiReminder
								.maxAdvanceSecondsInReminders(event
										.getReminders());
						event.setReminderFirstDate(new Date(event
								.getFirstDate().getTime()
								- interval));
						event.setReminderLastDate(new Date(event.getLastDate()
								.getTime()
								- interval));
						tempEvents.add(event);
					}
				}
				if (tempEvents.size() <= 0) {
					tempEvents = null;
				}
				setEvents(tempEvents);
			}
		}
	}
}
