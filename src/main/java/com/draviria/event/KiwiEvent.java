/*
 * Models one calendar event and converts it between three forms: the object itself, a HashMap
 * whose dates are millisecond timestamps, and a JSONObject whose dates are whole seconds.
 * propertiesDictionary and parseDataFromPropertiesDictionary share one key set, so copyEvent works
 * by writing a map and reading it back, and differentKeysComparedWith compares two such maps key
 * by key. JsonDictionary writes seconds and a recurrence id shortened by three characters.
 * parseDataFromJsonDictionary reverses both by passing isjson=true, which multiplies every
 * timestamp by 1000 and appends "000" to the recurrence id. Identity for equals, hashCode and
 * eventID is the uid joined to the recurrence id by an underscore.
 */
package com.draviria.event;

import com.draviria.contact.KiwiContact;
import com.draviria.contact.KiwiWXContact;
import com.draviria.database.KiwiDatabaseConfig;
import com.draviria.location.LocationCoordinate2D;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.WebUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * compareTo is not consistent with equals. Two events with the same uid and recurrence id are
 * equal even when their start times differ. compareTo returns 0 for unrelated events that share a
 * start time and all-day flag.
 */
public class KiwiEvent implements Comparable<KiwiEvent>, Serializable {
	private static final long serialVersionUID = -1849299838228945199L;
	
	public enum RepeatType{
		RepeatTypeUnknown, 
		RepeatTypeDay, 
		RepeatTypeWeek, 
		RepeatTypeMonth, 
		RepeatTypeYear,
	}
	
	/**
	 * Stored by ordinal under the "source" key, so inserting or reordering constants changes how
	 * previously saved events load.
	 */
	public enum EventSource{
		EventSourceLocal,      //自己创建
		EventSourceShared,		//自己分享给别人的
		EventSourceInvitedMe   //被邀请
	}
	
	/**
	 * Stored by ordinal under "event_type". timeSummary formats the three lunar constants through
	 * LangUtils.formatLunarDate and all the others with Gregorian patterns.
	 */
	public enum EventType{
		EventTypeNormal, //普通事件
		EventTypeBirthday, //生日
		EventTypeUnknown, //未知
		EventTypeHoliday, //节假日
		EventTypeLunarBirthday, //阴历生日
		EventTypeLunarHoliday, //阴历节假日
		EventTypeLunarNormal, //阴历事件
	}
	
	
	private String localCalendarID; //日历本地id
	private String localEventID; //事件本地id
	private String birthDayTitle;
	/**
	 * Defaults to true, so shouldShowBirthdayTitle stays false until this is set false, either
	 * directly or through the "is_ignore_year" key.
	 */
	private boolean ignoreYearForBirthday = true;
	
	public String getLocalCalendarID() {
		return localCalendarID;
	}

	public void setLocalCalendarID(String localCalendarID) {
		this.localCalendarID = localCalendarID;
	}

	public String getLocalEventID() {
		return localEventID;
	}

	public void setLocalEventID(String localEventID) {
		this.localEventID = localEventID;
	}

	public boolean isIgnoreYearForBirthday() {
		return ignoreYearForBirthday;
	}

	public void setIgnoreYearForBirthday(boolean ignoreYearForBirthday) {
		this.ignoreYearForBirthday = ignoreYearForBirthday;
	}

	/**
	 * Used by getDisplayTitle to choose birthDayTitle over displayTitle for birthday and
	 * lunar-birthday events.
	 */
	public boolean shouldShowBirthdayTitle()
	{
		return (EventType.EventTypeBirthday == eventType || EventType.EventTypeLunarBirthday == eventType) && !ignoreYearForBirthday;
	}
	
	private long ID; // 本地id
	private long calendarID; // 日历信息
	private String calendarKey;
	private String syncID; // s_cs 中event id
	private EventType eventType;
	
	private String uid2445; // 标示 （rfc2445日历事件）
	private boolean isLocalCalendar = false;

	// 同步事件，用来比标示是否更新
	private String etag; // 用来同步 event
	private String stag; // 用来同步 Service

	/**
	 * Starts as an empty string so that eventID and equalString never see null from construction.
	 * The JSON form drops the last three characters and JSON parsing appends "000", so a value
	 * held here has three more characters than the one sent in JSON.
	 */
	private String recurrenceID = ""; // 用来同步  

	// 事件基本信息
	private String title;
	/**
	 * Holds the HTML-decoded form of title. setTitle and setDisplayTitle each write both fields so
	 * the pair stays in step.
	 */
	private String displayTitle;
	private String url;
	private String location;
	private String desc;

	private String rRule;
	private String exRule;

	private String picture; // logo图片地址[web图片地址]

	private ArrayList<Date> rDate;
	private ArrayList<Date> exDate;
	
	private ArrayList tags;
	
	private ArrayList<String> tagsArray; // 标签

	private LocationCoordinate2D geoDict; // 地理位置

	private Date dtStart; // 开始时间
	private Date dtEnd; // 结束时间
	private Date dtStamp; // 记录日历事件的实际时间

	private Date lastDate; // 重复日期
	private Date firstDate; // first event date, for repeat event
	private Date lastModified; // 编辑更新时间
	private Date created; // 创建时间
	private Date reminderFirstDate; // 提醒 日期
	private Date reminderLastDate; // 提醒 日期

	private boolean dirty; // 表示是否和云端数据有差异，有差异需要更新上传表示更改
	private boolean deleted; // 删除
	private boolean allDay; // 是否是全天事件
	private boolean displayAsAllDay;
	private int freebusy;
	private int sequence;
	private int templateID; // 模板
	private EventSource source; 

	private ArrayList<KiwiReminder> reminders; // 提醒
	private ArrayList<KiwiWXContact> attendees; // 参加者
	private KiwiContact organizer;

	private TimeZone timeZone;

	/**
	 * Set only from outside. It is separate from reminderCount(), which computes a count from the
	 * reminder list.
	 */
	private int reminderCount;

	private boolean isOverrideEvent;

	/**
	 * Sets the defaults that propertiesDictionary relies on: timeZone, source and eventType are
	 * dereferenced there, so replacing any of them with null breaks serialization.
	 */
	public KiwiEvent() {

		this.timeZone = TimeZone.getDefault();
		this.source = KiwiEvent.EventSource.EventSourceLocal;
		this.eventType = EventType.EventTypeNormal;
		recurrenceID = "";
	}

	public long getID() {
		return ID;
	}

	public void setID(long id) {
		this.ID = id;
	}

	public long getCalendarID() {
		return calendarID;
	}

	public void setCalendarID(long calendarID) {
		this.calendarID = calendarID;
	}

	public String getCalendarKey() {
		return calendarKey;
	}

	public void setCalendarKey(String calendarKey) {
		this.calendarKey = calendarKey;
	}

	public String getSyncID() {
		return syncID;
	}

	public void setSyncID(String syncID) {
		this.syncID = syncID;
	}

	public KiwiEvent.EventType getEventType() {
		return eventType;
	}

	public void setEventType(KiwiEvent.EventType eventType) {
		this.eventType = eventType;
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

	public String getRecurrenceID() {
		return recurrenceID;
	}

	public void setRecurrenceID(String recurrenceID) {
		this.recurrenceID = recurrenceID;
	}

	public String getTitle() {
		return title;
	}
	
	public String getBirthdayTitle()
	{
		return birthDayTitle;
	}
	
	public void setBirthdayTitle(String t)
	{
		birthDayTitle = t;
	}
	
	/**
	 * Stores the raw text and derives displayTitle by HTML-decoding it. Setting title this way is
	 * the only path that refreshes displayTitle from title.
	 */
	public void setTitle(String title) {
		this.title = title;
		this.displayTitle = WebUtils.decodeFromHtml(title);
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getrRule() {
		return rRule;
	}

	public void setrRule(String rRule) {
		this.rRule = rRule;
	}

	public String getExRule() {
		return exRule;
	}

	public void setExRule(String exRule) {
		this.exRule = exRule;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public ArrayList<Date> getrDate() {
		return rDate;
	}

	public void setrDate(ArrayList<Date> rDates) {
		this.rDate = rDates;
	}

	public ArrayList<Date> getExDate() {
		return exDate;
	}

	public void setExDate(ArrayList<Date> exDate) {
		this.exDate = exDate;
	}

	public ArrayList<String> getTagsArray() {
		return tagsArray;
	}

	public void setTagsArray(ArrayList<String> tagsArray) {
		this.tagsArray = tagsArray;
	}

	public LocationCoordinate2D getGeoDict() {
		return geoDict;
	}

	public void setGeoDict(LocationCoordinate2D geoDict) {
		this.geoDict = geoDict;
	}

	public Date getDtStart() {
		return dtStart;
	}

	public void setDtStart(Date dtStart) {
		this.dtStart = dtStart;
	}

	public Date getDtEnd() {
		return dtEnd;
	}

	public void setDtEnd(Date dtEnd) {
		this.dtEnd = dtEnd;
	}

	public Date getDtStamp() {
		return dtStamp;
	}

	public void setDtStamp(Date dtStamp) {
		this.dtStamp = dtStamp;
	}

	public Date getLastDate() {
		return lastDate;
	}

	public void setLastDate(Date lastDate) {
		this.lastDate = lastDate;
	}

	public Date getFirstDate() {
		return firstDate;
	}

	public void setFirstDate(Date firstDate) {
		this.firstDate = firstDate;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getReminderFirstDate() {
		return reminderFirstDate;
	}

	public void setReminderFirstDate(Date reminderFirstDate) {
		this.reminderFirstDate = reminderFirstDate;
	}

	public Date getReminderLastDate() {
		return reminderLastDate;
	}

	public void setReminderLastDate(Date reminderLastDate) {
		this.reminderLastDate = reminderLastDate;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isAllDay() {
		return allDay;
	}

	public void setAllDay(boolean allDay) {
		this.allDay = allDay;
	}

	public boolean isLocalCalendar() {
		return isLocalCalendar;
	}

	public void setIsLocalCalendar(boolean isLocalCalendar) {
		this.isLocalCalendar = isLocalCalendar;
	}

	public int getFreebusy() {
		return freebusy;
	}

	public void setFreebusy(int freebusy) {
		this.freebusy = freebusy;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public int getTemplateID() {
		return templateID;
	}

	public void setTemplateID(int templateID) {
		this.templateID = templateID;
	}

	public KiwiEvent.EventSource getSource() {
		return source;
	}

	public void setSource(KiwiEvent.EventSource source) {
		this.source = source;
	}

	public ArrayList<KiwiReminder> getReminders() {
		return reminders;
	}

	public void setReminders(ArrayList<KiwiReminder> reminders) {
		this.reminders = reminders;
	}

	public ArrayList getTags() {
		return tags;
	}

	//true  : 重复事件
	//false : 非重复事件
	public boolean isRepeat() {
		// Any one of the four fields being non-empty is enough. An event that has only exception
		// dates and no rule is still reported as repeating.
		return (LangUtils.isNotEmpty(rRule) || LangUtils.isNotEmpty(exRule) || 
				LangUtils.isNotEmpty(rDate) || LangUtils.isNotEmpty(exDate));
	}
	
	//获取重复事件的模式
	public String frequency()
	{
		// Returns null when rRule is empty or names none of the four frequencies. The substring
		// checks run in the order YEARLY, WEEKLY, MONTHLY, DAILY, so the first match wins.
		String s = null;
		
		if(!LangUtils.isEmpty(rRule))
		{
			if(rRule.contains("YEARLY"))
			{
				s = "YEARLY";
			}
			else if(rRule.contains("WEEKLY"))
			{
				s = "WEEKLY";
			}
			else if(rRule.contains("MONTHLY"))
			{
				s = "MONTHLY";
			}
			else if(rRule.contains("DAILY"))
			{
				s = "DAILY";
			}
		}
		
		return s;
	}
	
	public TimeZone getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	public int getReminderCount() {
		return reminderCount;
	}

	public void setReminderCount(int reminderCount) {
		this.reminderCount = reminderCount;
	}

	public boolean isOverrideEvent() {
		return isOverrideEvent;
	}

	public void setOverrideEvent(boolean isOverrideEvent) {
		this.isOverrideEvent = isOverrideEvent;
	}

	public boolean isDisplayAsAllDay() {
		return displayAsAllDay;
	}

	public void setDisplayAsAllDay(boolean displayAsAllDay) {
		this.displayAsAllDay = displayAsAllDay;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDisplayTitle() 
	{
		// When a birthday title should show but setBirthdayTitle was never called, this returns
		// null rather than falling back to displayTitle.
		return shouldShowBirthdayTitle() ? getBirthdayTitle() : displayTitle;
	}

	/**
	 * The reverse of setTitle: title becomes the HTML-encoded form of the text shown to users.
	 */
	public void setDisplayTitle(String displayTitle) {
		this.displayTitle = displayTitle;
		this.title = WebUtils.encodeFromHtml(displayTitle);
	}

	
	@Override
	public boolean equals(Object o) {
		if(this == o)
		{
			return true;
		}
		
		if(!(o instanceof KiwiEvent))
		{
			return false;
		}
		
		// Only uid and recurrence id take part, so two copies of one occurrence with different
		// titles or times compare equal.
		return equalString().equals(((KiwiEvent)o).equalString());
	}
	
	@Override
	public int hashCode() {
		return equalString().hashCode();
	}
	
	private String equalString()
	{
		return LangUtils.format("%s_%s", getUid2445(), getRecurrenceID());
	}
	
	@Override
	public String toString() {

		// Builds the full properties map, so it carries the same non-null requirements on source,
		// eventType and timeZone.
		return LangUtils.format(super.toString() + "----%s ====== start=%s, end = %s, create = %s", propertiesDictionary(), getDtStart(), getDtEnd(), getCreated());
	}

	/**
	 * Returns null for a null or empty map instead of an event with default fields.
	 */
	public static KiwiEvent eventFromPropertiesDictionary(
			HashMap<String, Object> dict) {
		KiwiEvent event = null;
		if (dict != null && dict.size() > 0) {
			event = new KiwiEvent();
			event.parseDataFromPropertiesDictionary(dict);
		}
		return event;
	}

	/**
	 * Dates are stored as epoch milliseconds and left out entirely when null. Date lists become
	 * Long lists, and enums become ordinals. Most keys match those read by
	 * parseDataFromPropertiesDictionary.
	 */
	public HashMap<String, Object> propertiesDictionary() {
		HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put("_ID", this.ID);
		dict.put("calendar_id", this.calendarID);
		dict.put("label_key", this.calendarKey);
		dict.put("sync_id", this.syncID);
		dict.put("uid", this.uid2445);
		dict.put("is_local_calendar", this.isLocalCalendar);
		dict.put("local_calendar_id", this.localCalendarID);
		dict.put("local_event_id", this.localEventID);

		dict.put("etag", this.etag);
		dict.put("stag", this.stag);
		dict.put("recurid", this.recurrenceID);
		dict.put("title", this.title);

		dict.put("location", this.location);
		dict.put("desc", this.desc);
		dict.put("rrule", this.rRule);
		dict.put("ex_rule", this.exRule);
		
		// A null rDate writes no key at all. Parsing then leaves the field untouched rather than
		// setting an empty list.
		if (this.rDate != null) 
		{
			ArrayList<Long> rDate = new ArrayList<Long>();
			for (Date date : this.rDate) 
			{
				rDate.add(date.getTime());
			}
			dict.put("r_date", rDate);
		}
		
		if (this.exDate != null) 
		{
			ArrayList<Long> exDate = new ArrayList<Long>();
			for (Date date : this.exDate) 
			{
				exDate.add(date.getTime());
			}
			dict.put("exdate", exDate);
		}
		
		dict.put("tags", tagsArray);

		dict.put("geo", geoDict);
		dict.put("logo", picture);

		if (dtStart != null) {
			dict.put("start", dtStart.getTime());
		}

		if (dtEnd != null) {
			dict.put("end", dtEnd.getTime());
		}
		if (dtStamp != null) {
			dict.put("dt_stamp", dtStamp.getTime());
		}
		if (lastDate != null) {
			dict.put("last_date", lastDate.getTime());
		}
		if (firstDate != null) {
			dict.put("first_date", firstDate.getTime());
		}
		if (lastModified != null) {
			dict.put("last_modified", lastModified.getTime());
		}
		if (created != null) {
			dict.put("created", created.getTime());
		}
		if (reminderFirstDate != null) {
			dict.put("alarm_first_date", reminderFirstDate.getTime());
		}
		if (reminderLastDate != null) {
			dict.put("alarm_last_date", reminderLastDate.getTime());
		}

		dict.put("dirty", this.dirty);
		dict.put("deleted", this.deleted);
		dict.put("is_allday", this.allDay);

		dict.put("freebusy", this.freebusy);
		dict.put("source", this.source.ordinal());
		dict.put("sequence", this.sequence);
		dict.put("template", this.templateID);
		dict.put("event_type", this.eventType.ordinal());
		dict.put("attendees", this.attendees);
		dict.put("reminders", this.reminders);

		// duration and has_alarm are derived values. The parser ignores both keys, but
		// differentKeysComparedWith still sees changes in them.
		dict.put("duration", this.getDuration());
		dict.put("has_alarm", Boolean.valueOf(this.hasAlarm()));

		dict.put("tzname", this.timeZone.getID());
		dict.put("url", this.url);
		dict.put("is_ignore_year", ignoreYearForBirthday);
		return dict;
	}

	/**
	 * Map form: timestamps are read as milliseconds and the recurrence id is kept as given.
	 */
	public void parseDataFromPropertiesDictionary(HashMap<String, Object> dict)
	{
		parseDataFromPropertiesDictionary(dict, false);
	}
	
	public void parseDataFromPropertiesDictionary(
			HashMap<String, Object> dict, boolean isjson) {
		if (dict != null) {

			// Keys not listed below are ignored, and a missing key leaves its field at the current
			// value. HashMap iteration order is unspecified, so anything that needs uid2445 and
			// recurrenceID both set is handled after the loop.
			Set<Map.Entry<String, Object>> entrys = dict.entrySet();

			for (Map.Entry<String, Object> entry : entrys) {

				String key = entry.getKey();
				Object value = entry.getValue();

				if (key.equals("_ID")) {

					this.setID(LangUtils.parseLong(value, 0));

				} else if (key.equals("calendar_id")) {

					this.setCalendarID(LangUtils.parseLong(value, 0));

				} else if (key.equals("label_key")) {

					this.setCalendarKey(LangUtils.parseString(value));

				} else if (key.equals("sync_id")) {

					this.setSyncID(LangUtils.parseString(value));

				} else if (key.equals("uid")) {

					this.setUid2445(LangUtils.parseString(value));

				} else if (key.equals("local_calendar_id")) {

					this.setLocalCalendarID(LangUtils.parseString(value));

				} else if (key.equals("local_event_id")) {

					this.setLocalEventID(LangUtils.parseString(value));

				} else if (key.equals("etag")) {

					this.setEtag(LangUtils.parseString(value));

				} else if (key.equals("stag")) {

					this.setStag(LangUtils.parseString(value));

				} else if (key.equals("recurid")) {
					
					// In JSON mode, a non-empty id gains three zeros, for example "12345" becomes
					// "12345000". An empty or null id becomes "".
					String r = LangUtils.parseString(value);
					if(isjson)
					{
						r = LangUtils.isNotEmpty(r) ? (r + "000") : "";
					}
					this.setRecurrenceID(r);

				} else if (key.equals("title")) {
					
					String t = LangUtils.parseString(value);
					// The stored title is decoded here, and setTitle decodes it once more into
					// displayTitle. A null or empty value becomes "".
					this.setTitle(LangUtils.isEmpty(t) ? "" : WebUtils.decodeFromHtml(t));

				} else if (key.equals("location")) {

					this.setLocation(LangUtils.parseString(value));

				} else if (key.equals("desc")) {
					String t = LangUtils.parseString(value);
					this.setDesc(LangUtils.isEmpty(t) ? "" : WebUtils.decodeFromHtml(t));

				} else if (key.equals("rrule")) {

					this.setrRule(LangUtils.parseString(value));

				} else if (key.equals("r_date")) {
					// Entries that parse to zero or less are dropped, and unparseable entries
					// count as zero through the default. In JSON mode each second value is scaled,
					// so 1700 becomes 1700000 ms.
					ArrayList<Date> rDate = new ArrayList<Date>();
					if (value != null) {
						ArrayList parray = KiwiDatabaseConfig.parseSqlArray(value);
						if (parray != null) {
							for (Object o : parray) {
								long time = LangUtils.parseLong(o, 0) * (isjson ? 1000 : 1);
								if (time > 0) {
									Date date = new Date(time);
									if (date != null) {
										rDate.add(date);
									}
								}
							}
						}
					}
					this.setrDate(rDate);

				} else if (key.equals("ex_rule")) {

					this.setExRule(LangUtils.parseString(value));

				} else if (key.equals("exdate")) {

					ArrayList<Date> exDate = new ArrayList<Date>();
					if (value != null) {
						
						ArrayList parray = KiwiDatabaseConfig.parseSqlArray(value);
						if (parray != null) {
							for (Object o : parray) {
								long time = LangUtils.parseLong(o, 0) * (isjson ? 1000 : 1);
								if (time > 0) {
									Date date = new Date(time);
									if (date != null) {
										exDate.add(date);
									}
								}
							}
						}
					}
					this.setExDate(exDate);

				} else if (key.equals("tags")) {
					// When the value cannot be read as an array, the previous tag list is kept.
					ArrayList parray = KiwiDatabaseConfig.parseSqlArray(value);
					if (parray != null) {
						this.setTagsArray((ArrayList<String>) parray);
					}

				} else if (key.equals("geo")) {
					this.setGeoDict(LocationCoordinate2D
							.createLocationByDict(value));

				} else if (key.equals("logo")) {

					this.setPicture(LangUtils.parseString(value));

				} else if (key.equals("start")) {

					// Unlike the date lists, a missing or unparseable value here is not skipped.
					// It yields new Date(0), the epoch, instead of null.
					this.setDtStart(new Date(LangUtils.parseLong(value, 0)
							* (isjson ? 1000 : 1)));

				} else if (key.equals("end")) {

					this.setDtEnd(new Date(LangUtils.parseLong(value, 0)
							* (isjson ? 1000 : 1)));

				} else if (key.equals("dt_stamp")) {

					this.setDtStamp(new Date(LangUtils.parseLong(value, 0)
							* (isjson ? 1000 : 1)));

				} else if (key.equals("last_date")) {

					this.setLastDate(new Date(LangUtils.parseLong(value, 0)
							* (isjson ? 1000 : 1)));

				} else if (key.equals("first_date")) {

					this.setFirstDate(new Date(LangUtils.parseLong(value, 0)
							* (isjson ? 1000 : 1)));

				} else if (key.equals("last_modified")) {

					this.setLastModified(new Date(LangUtils.parseLong(value, 0)
							* (isjson ? 1000 : 1)));

				} else if (key.equals("created")) {

					this.setCreated(new Date(LangUtils.parseLong(value, 0)
							* (isjson ? 1000 : 1)));

				} else if (key.equals("alarm_first_date")) {

					this.setReminderFirstDate(new Date(LangUtils.parseLong(
							value, 0) * (isjson ? 1000 : 1)));

				} else if (key.equals("alarm_last_date")) {

					this.setReminderLastDate(new Date(LangUtils.parseLong(
							value, 0) * (isjson ? 1000 : 1)));

				} else if (key.equals("dirty")) {

					this.setDirty(LangUtils.parseBoolean(value));

				} else if (key.equals("deleted")) {

					this.setDeleted(LangUtils.parseBoolean(value));

				} else if (key.equals("is_allday")) {

					this.setAllDay(LangUtils.parseBoolean(value));

				} else if (key.equals("is_local_calendar")) {

					this.setIsLocalCalendar(LangUtils.parseBoolean(value));

				} else if (key.equals("freebusy")) {

					this.setFreebusy(LangUtils.parseInt(value, 0));

				} else if (key.equals("source")) {
					// Looks the value up among the EventSource constants, the counterpart of the
					// ordinal written by propertiesDictionary.
					this.setSource((EventSource) LangUtils.getEnumObj(KiwiEvent.EventSource.values(), value));

				} else if (key.equals("sequence")) {

					this.setSequence(LangUtils.parseInt(value, 0));

				} else if (key.equals("template")) {

					this.setTemplateID(LangUtils.parseInt(value, 0));

				} else if (key.equals("event_type")) {

					this.setEventType((EventType) LangUtils.getEnumObj(
							KiwiEvent.EventType.values(),
							LangUtils.parseInt(value, 0)));

				} else if (key.equals("tzname")) {

					// TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a bad
					// "tzname" silently becomes GMT.
					this.timeZone = TimeZone.getTimeZone(LangUtils
							.parseString(value));

				} else if (key.equals("url")) {

					this.url = LangUtils.parseString(value);

				} else if (key.equals("is_ignore_year")) {

					ignoreYearForBirthday = LangUtils.parseBoolean(value);

				} else if (key.equals("attendees")) {

					// The raw cast selects the ArrayList overload of setAttendees, which stores
					// the list as is rather than merging read flags.
					this.setAttendees((ArrayList)KiwiDatabaseConfig.parseSqlArray(value));

				}

			}

			// JSON reminders arrive as maps. Each becomes a KiwiReminder tagged with this event's
			// uid and recurrence id, which the loop above has already set; null results are
			// skipped. If the array cannot be read, the existing reminders stay.
			if (isjson) {
				ArrayList array  = (ArrayList)KiwiDatabaseConfig.parseSqlArray(dict.get("reminders"));
				if(array != null){
					ArrayList<KiwiReminder> remindersarray = new ArrayList<KiwiReminder>();
					Iterator iterator = array.iterator();
					while(iterator.hasNext()){
						HashMap<String, Object> remdict = (HashMap<String, Object>)iterator.next();
						KiwiReminder reminder = KiwiReminder.reminderFromPropertiesDictionary(remdict);
						if(reminder != null){
							reminder.setEventUID(uid2445);
							reminder.setEventRID(recurrenceID);
							remindersarray.add(reminder);
						}
					}
					this.reminders = remindersarray;
				}
				
			} else if (dict.containsKey("reminders")) {
				this.setReminders((ArrayList) KiwiDatabaseConfig.parseSqlArray(dict.get("reminders")));
			}
			
			// As a fallback, the recurrence id is taken from "event_id" after its first
			// underscore, for example "abc_123" gives "123". Without an underscore it stays empty.
			if(LangUtils.isEmpty(recurrenceID))
			{
				String eid = LangUtils.parseString(dict.get("event_id"), "");
				if(LangUtils.isNotEmpty(eid))
				{
					int index = eid.indexOf("_");
					if(index >= 0)
					{
						recurrenceID = eid.substring(index + 1);
					}
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty object.
	 */
	public static KiwiEvent eventFromJsonDictionary(JSONObject dict) {
		KiwiEvent event = null;

		if (dict != null && dict.length() != 0) {
			event = new KiwiEvent();
			event.parseDataFromJsonDictionary(dict);
		}

		return event;
	}

	// 转化成json字典
	public JSONObject JsonDictionary() {
		// Mirrors propertiesDictionary in seconds but not key for key. event_type, is_ignore_year
		// and attendees are absent, reminders appear only when non-empty, and geo becomes "" when
		// unset. Any exception is logged and the method returns null.
		JSONObject dict = null;
		try {
			dict = new JSONObject();
			dict.put("_ID", this.ID);
			dict.put("calendar_id", this.calendarID);
			dict.put("label_key", this.calendarKey);
			dict.put("sync_id", this.syncID);
			dict.put("uid", this.uid2445);
			dict.put("is_local_calendar", this.isLocalCalendar);
			dict.put("local_calendar_id", this.localCalendarID);
			dict.put("local_event_id", this.localEventID);

			dict.put("etag", this.etag);
			dict.put("stag", this.stag);
			// Drops the last three characters, so "12345000" becomes "12345". Ids of three
			// characters or fewer become "", which the step at the end turns into 0.
			dict.put("recurid", LangUtils.isNotEmpty(recurrenceID) && recurrenceID.length() > 3 ? recurrenceID.substring(0,recurrenceID.length() - 3) : "");
			dict.put("title", this.title);
			dict.put("location", this.location);
			dict.put("desc", this.desc);
			dict.put("rrule", this.rRule);
			dict.put("ex_rule", this.exRule);
			if (this.rDate != null) {
				
				JSONArray array = new JSONArray();
				
				for (Date date : this.rDate) {
					// Integer division truncates any sub-second part, so a millisecond-precise
					// date does not survive a JSON round trip exactly.
					array.put(date.getTime() / 1000);
				}
				dict.put("r_date", array);
			}

			if (this.exDate != null) {
				
				JSONArray array = new JSONArray();
				
				for (Date date : this.exDate) {
					array.put(date.getTime() / 1000);
				}
				dict.put("exdate", array);
			}

			dict.put("tags", tagsArray);

			dict.put("geo", geoDict == null ? "" : this.geoDict.jsonDictionary());
			dict.put("logo", this.picture);
			if (dtStart != null) {
				dict.put("start", dtStart.getTime() / 1000);
			}

			if (dtEnd != null) {
				dict.put("end", dtEnd.getTime() / 1000);
			}
			if (dtStamp != null) {
				dict.put("dt_stamp", dtStamp.getTime() / 1000);
			}
			if (lastDate != null) {
				dict.put("last_date", lastDate.getTime() / 1000);
			}
			if (firstDate != null) {
				dict.put("first_date", firstDate.getTime() / 1000);
			}
			if (lastModified != null) {
				dict.put("last_modified", lastModified.getTime() / 1000);
			}
			if (created != null) {
				dict.put("created", created.getTime() / 1000);
			}
			if (reminderFirstDate != null) {
				dict.put("alarm_first_date", reminderFirstDate.getTime() / 1000);
			}
			if (reminderLastDate != null) {
				dict.put("alarm_last_date", reminderLastDate.getTime() / 1000);
			}

			dict.put("dirty", this.dirty);
			dict.put("deleted", this.deleted);
			dict.put("is_allday", this.allDay);

			dict.put("freebusy", this.freebusy);
			dict.put("source", this.source.ordinal());
			dict.put("sequence", this.sequence);
			dict.put("template", this.templateID);

			if (LangUtils.isNotEmpty(reminders)) {
				JSONArray contactsArray = new JSONArray();
				for (KiwiReminder c : reminders) {
					contactsArray.put(c.propertiesJsonDictionary());
				}
				dict.put("reminders", contactsArray);
			}

			// getDuration is divided like the timestamps, so it is sent in seconds.
			dict.put("duration", this.getDuration() / 1000);
			dict.put("has_alarm", Boolean.valueOf(this.hasAlarm()));
			dict.put("tzname", this.timeZone.getID());
			dict.put("url", this.url);

			// Replaces the string form with a number. An empty id becomes 0, and an unparseable
			// one also becomes 0 through the default.
			Object recobj = dict.get("recurid");
			if (recobj != null) {
				dict.put("recurid", LangUtils.isEmpty((String) recobj) ? 0
						: LangUtils.parseLong(recobj, 0));
			}

		} catch (Exception e) {

			LogUtils.e(e, "kiwievent parse error");
			dict = null;

		}
		return dict;
	}

	/**
	 * Undoes the JSON number encoding before the shared parser runs. A recurid of 0 becomes "",
	 * and any other value becomes its string, which the parser then extends with "000".
	 */
	public void parseDataFromJsonDictionary(JSONObject jsondict) {
		HashMap<String, Object> mdict = WebUtils.jsonToMap(jsondict);
		
		Object recobj = mdict.get("recurid");
		if(recobj != null)
		{
			// A value that does not parse as an int gives -1 here, so it is kept as its string
			// form rather than cleared.
			mdict.put("recurid", LangUtils.parseInt(recobj, -1) == 0 ? "" : String.valueOf(recobj));
		}
		
		this.parseDataFromPropertiesDictionary(mdict, true);
	}

	/**
	 * Compares the two property maps over the union of their keys, this event's keys first. Dates
	 * compare as Long lists or numbers, and lists compare element by element through equals. A key
	 * absent from both maps counts as unchanged. ignoredKeys are removed only after the
	 * comparison.
	 */
	public ArrayList<String> differentKeysComparedWith(KiwiEvent other, ArrayList<String> ignoredKeys) {
		HashMap<String, Object> origDict = this.propertiesDictionary();
		HashMap<String, Object> compDict = other.propertiesDictionary();

		ArrayList<String> modifiedKeys = new ArrayList<String>();
		ArrayList<String> allKeys = new ArrayList<String>(origDict.keySet());
		for (String key : compDict.keySet()) {
			if (!allKeys.contains(key)) {
				allKeys.add(key);
			}
		}

		for (String key : allKeys) {
			boolean same = true;
			Object originalValue = origDict.get(key);
			Object modifiedValue = compDict.get(key);

			// All three branches reduce to equals. Only the last one also treats two nulls as
			// equal and avoids calling equals on null.
			if (originalValue instanceof String) {
				same = originalValue.equals(modifiedValue);
			} else {
				if (originalValue instanceof Number) {
					same = originalValue.equals(modifiedValue);
				} else {
					same = originalValue != null ? originalValue.equals(modifiedValue) : modifiedValue == null;
				}
			}
			if (!same) {
				modifiedKeys.add(key);
			}
		}
		
		if(ignoredKeys != null)
		{
			modifiedKeys.removeAll(ignoredKeys);
		}

		return modifiedKeys;
	}

	/**
	 * Round-trips through the properties map, so only fields that map carries are copied.
	 * birthDayTitle, displayAsAllDay, isOverrideEvent and the reminderCount field keep their
	 * defaults, and displayTitle is rebuilt from title.
	 */
	public KiwiEvent copyEvent() {
		KiwiEvent originalEvent = new KiwiEvent();
		originalEvent.parseDataFromPropertiesDictionary(this.propertiesDictionary());
		return originalEvent;
	}

	// 用于和服务器数据比较，比较不同属性项
	public ArrayList<String> differentKeysComparedWith(KiwiEvent other) {
		// Same comparison with nothing ignored.
		return differentKeysComparedWith(other, null);
	}

	public long getDuration() {
		// JsonDictionary divides this by 1000 alongside the timestamps, treating it as
		// milliseconds from dtStart to dtEnd.
		return LangUtils.timeIntervalSinceDate(this.dtEnd, this.dtStart);
	}

	public void setDuration(long duration) {
		// Keeps dtStart and moves dtEnd, so dtStart must already be set.
		this.dtEnd = LangUtils.dateByAddingTimeInterval(this.dtStart,
				duration);
	}

	public boolean repeat() {
		// Same test as isRepeat. repeatSummary calls this one.
		return (LangUtils.isNotEmpty(rRule) || LangUtils.isNotEmpty(exRule)
				|| LangUtils.isNotEmpty(rDate) || LangUtils.isNotEmpty(exDate));
	}

	public boolean hasAlarm() {
		return LangUtils.isNotEmpty(reminders);
	}

	public ArrayList<KiwiWXContact> attendees() {
		return attendees;
	}

	public void setAttendees(ArrayList<KiwiWXContact> attendees) {
		this.attendees = attendees;
	}

	/**
	 * Builds a new list from the JSON contacts. A contact matching an existing attendee through
	 * equals keeps that attendee's read flag. A null or empty array leaves the current list
	 * untouched, and invalid entries are skipped.
	 */
	public void setAttendees(JSONArray array) {
		if(array != null && array.length() > 0){
			ArrayList<KiwiWXContact> contactslist = new ArrayList<KiwiWXContact>();
			for(int i = 0; i < array.length(); i++){
				JSONObject dict = WebUtils.getJsonObject(array, i);
				KiwiWXContact c = KiwiWXContact.getWXContactByJson(dict);
				if(c != null){
					if(LangUtils.isNotEmpty(attendees)){
						for(KiwiWXContact att : attendees){
							if(c.equals(att)){
								LogUtils.d("share events event contact title %s isread %s", att.getName(), att.isRead());
								c.setRead(att.isRead());
								break;
							}
						}
					}
					contactslist.add(c);
				}
			}
			this.attendees = contactslist;
		}
	}
	
	public void setAllAttendeesRead()
	{
		// Does nothing for a null or empty list.
		if(!LangUtils.isEmpty(attendees))
		{
			for(KiwiWXContact contact : attendees)
			{
				if(!contact.isRead())
				{
					contact.setRead(true);
				}
			}
		}
	}
	
	public int getNotReadCount()
	{
		// Counts attendees whose read flag is false, giving 0 when the list is null or empty.
		int count = 0;
		
		if(!LangUtils.isEmpty(attendees))
		{
			for(KiwiWXContact contact : attendees)
			{
				if(!contact.isRead()) count++;
			}
		}
		
		return count;
	}
	
	public ArrayList<String> tags() {
		return tagsArray;
	}

	public void setTags(ArrayList<String> arraytags) {
		// Refills the existing list rather than replacing it, so a reference obtained earlier from
		// tags() sees the new contents. arraytags must be non-null for addAll.
		if(tagsArray == null){
			tagsArray = new ArrayList<String>();
		}
		tagsArray.clear();
		tagsArray.addAll(arraytags);
	}

	public String timeSummary() {
		// Returns null unless both dates are set.
		if (this.dtStart == null || this.dtEnd == null) {
			return null;
		}
		
		KiwiDate bd = KiwiDate.dateFromNSDate(dtStart);
		KiwiDate ed = KiwiDate.dateFromNSDate(dtEnd);

		boolean showYear = false;
		
		KiwiDate td = KiwiDate.date();
		// The year is shown when either date falls outside the current year. It is also shown when
		// the span exceeds 90 days, that is 7,776,000,000 ms.
		if(bd.getYear() != td.getYear() || ed.getYear() != td.getYear())
		{
			showYear = true;
		}
		
		// 跨度超过90天时显示年份
		if(Math.abs(LangUtils.timeIntervalSinceDate(dtEnd, dtStart)) > (90L * 24 * 3600 * 1000))
		{
			showYear = true;
		}
		
		SimpleDateFormat df = new SimpleDateFormat();
		SimpleDateFormat df1 = null;// begin
		SimpleDateFormat df2 = null;// end

		if (this.allDay) {
			
			if(showYear)
			{
				df1 = new SimpleDateFormat("yyyy年MM月dd日 EEE");
			}
			else
			{
				df1 = new SimpleDateFormat("MM月dd日 EEE");
			}
			
			// An all-day event that starts and ends on the same day prints a single date.
			// Otherwise both ends use the full pattern.
			if (LangUtils.cc_dateByMovingToBeginningOfDay(this.dtStart).equals(
					LangUtils.cc_dateByMovingToBeginningOfDay(this.dtEnd))) {
				df2 = null;
			} else {
				df2 = df1;
			}
		} else {
			
			if(showYear)
			{
				df1 = new SimpleDateFormat("yyyy年MM月dd日  EEE HH:mm");
			}
			else
			{
				df1 = new SimpleDateFormat("MM月dd日 EEE HH:mm");
			}
			
			// A timed event within one day prints the end as time only, for example "03月05日 周三
			// 09:00 - 10:30" in a Chinese locale. Across days both ends print in full.
			if (LangUtils.cc_dateByMovingToBeginningOfDay(this.dtStart).equals(
					LangUtils.cc_dateByMovingToBeginningOfDay(this.dtEnd))) {
				df2 = new SimpleDateFormat("HH:mm");
			}else{
				df2 = df1;
			}
		}
		String result = null;
		// The four non-lunar types use the Gregorian patterns built above. The lunar types
		// delegate the whole string to LangUtils.formatLunarDate.
		if (this.eventType == EventType.EventTypeBirthday
				|| this.eventType == EventType.EventTypeHoliday
				|| this.eventType == EventType.EventTypeNormal
				|| this.eventType == EventType.EventTypeUnknown) {
			if (df2 == null) {
				String timeFormatter = "%s";
				result = LangUtils.format(timeFormatter,
						this.dtStart != null ? df1.format(this.dtStart) : "");
			} else {
				String timeFormatter = "%s - %s";
				result = LangUtils.format(timeFormatter,
						this.dtStart != null ? df1.format(this.dtStart) : "",
						this.dtEnd != null ? df2.format(this.dtEnd) : "");
			}
		} else {
			result = LangUtils.formatLunarDate(this.dtStart, this.dtEnd,
					this.allDay, false);
		}
		return result;
	}

	// 用定义的规则字段，返回格式化重复事件的表达
	public String repeatSummary() {
		String result = null;
		// Non-repeating events give "" rather than null, and repeating ones get their text from
		// KiwiRecurrenceSet built over this event.
		if (!repeat()) {
			return "";
		} else {
			KiwiRecurrenceSet recurrenceSet = new KiwiRecurrenceSet(this);
			result = recurrenceSet.summary();
		}
		return result;
	}

	public boolean displayAsAllDay() {
		// True for all-day events, and for timed events whose end falls on a different calendar
		// day than the start. Subtracting 1 ms means an event from 22:00 to the next 00:00 counts
		// as one day and returns false, and max keeps the end from dropping below the start. For
		// timed events, both dates must be non-null.
		boolean result = true;
		if (!this.allDay) {
			Date endDate = new Date(
					LangUtils.max(Long.valueOf(this.dtEnd.getTime() - 1),
							Long.valueOf(this.dtStart.getTime())).longValue());
			// The Date getters read fields in the default time zone, not in this event's timeZone.
			result = (this.dtStart.getDate() != endDate.getDate()
					|| this.dtStart.getMonth() != endDate.getMonth() || this.dtStart
					.getYear() != endDate.getYear());
		}
		return result;
	}

	public void clearRecurrenceRule() {
		// rDate and exDate must be non-null, since both are cleared in place. firstDate and
		// lastDate are collapsed onto this occurrence's start and end.
		this.rRule = "";
		this.exRule = "";
		this.rDate.clear();
		this.exDate.clear();
		this.firstDate = this.dtStart;
		this.lastDate = this.dtEnd;
	}

	public String repeatSummaryFirstPart() {
		String result = "";
		return result;
	}

	public String repeatSummaryLastPart() {
		String result = "";
		return result;
	}

	public int reminderCount() {
		// Counts distinct advance offsets rather than reminders, so two reminders set 600 seconds
		// ahead count once.
		int result = 0;
		if (this.reminders == null) {
			result = 0;
		} else {
			ArrayList<Long> offset = new ArrayList<Long>();
			for (KiwiReminder reminder : this.reminders) {
				if (!offset.contains(reminder.advanceSeconds())) {
					offset.add(reminder.advanceSeconds());
				}
			}
			result = offset.size();
		}
		return result;
	}

	public String eventID() {
		// Uses the uid alone when there is no recurrence id, and otherwise the same "uid_rid"
		// shape as equalString.
		return LangUtils.isNotEmpty(recurrenceID) ? LangUtils.format("%s_%s", this.uid2445, this.recurrenceID) : this.uid2445;
	}

	public void setEventID(String eventID) {
		// Splits at the first underscore, so "a_b_c" gives uid "a" and recurrence id "b_c".
		// Without an underscore, only the uid changes and the previous recurrence id stays.
		int index = eventID.indexOf("_");
		if(index >= 0)
		{
			this.uid2445 = eventID.substring(0, index);
			this.recurrenceID = eventID.substring(index +1);
		}
		else
		{
			this.uid2445 = eventID;
		}
	}
	
	public String formatStartDate() {
		// Formats only the hour and minute of dtStart in the default time zone. dtStart must be
		// non-null.
		SimpleDateFormat dateDormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
		String datatime = dateDormat.format(dtStart);
		return datatime;
	}
	
	@Override
	public int compareTo(KiwiEvent another) {
		// A null argument orders this event after it. Otherwise all-day events sort before timed
		// ones, then by start date.
		if(another == null){
			return 1;
		}else{
			boolean isallday = isAllDay();
			boolean anotherisallday = another.isAllDay();
			if(isallday == anotherisallday){
				Date sd = getDtStart();
				Date ad = another.getDtStart();
				// This reference check catches both starts being null or the same object. Distinct
				// Dates with equal values reach compareTo and also give 0, and a missing start
				// sorts first.
				if(sd == ad){
					return 0;
				}else if((sd != null) && (ad != null)){
					return sd.compareTo(ad);
				}else if(sd != null){
					return 1;
				}else{
					return -1;
				}
			}else{
				if(isallday){
					return -1;
				}else{
					return 1;
				}
			}
		}
	}
}
