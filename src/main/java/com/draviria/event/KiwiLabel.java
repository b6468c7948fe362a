/*
 * Describes one calendar label record: local ID, sync id, dirty and deleted flags, display
 * settings and sync tags. It converts to and from a map and a JSON object that use the same key
 * names. The map form keeps lastModified in milliseconds and the JSON form in seconds. Both
 * writers leave out an ID of 0 or below and empty strings. Both factories drop a result that has
 * neither a key nor a positive ID, and copy() clones by round-tripping through the map form.
 */
package com.draviria.event;

import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.WebUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class KiwiLabel implements Serializable {
	private static final long serialVersionUID = 1L;
	private long ID;
	private String syncID;
	private boolean dirty;
	private boolean deleted;

	private String name;
	private int colorIndex;
	private int source;
	private String key;
	private boolean isDefault;
	private boolean shared;
	private boolean visible;
	private String ctag;
	private String etag;
	private Date lastModified;

	public long getID() {
		return ID;
	}

	public String getSyncID() {
		return syncID;
	}

	public boolean isDirty() {
		return dirty;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public String getName() {
		return name;
	}

	public int getColorIndex() {
		return colorIndex;
	}

	public int getSource() {
		return source;
	}

	public String getKey() {
		return key;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public boolean isShared() {
		return shared;
	}

	public boolean isVisible() {
		return visible;
	}

	public String getCtag() {
		return ctag;
	}

	public String getEtag() {
		return etag;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setID(long iD) {
		ID = iD;
	}

	public void setSyncID(String syncID) {
		this.syncID = syncID;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setColorIndex(int colorIndex) {
		this.colorIndex = colorIndex;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setCtag(String ctag) {
		this.ctag = ctag;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * For example, ID 0 with a null or empty key fails this check, and both factories return null
	 * for it.
	 */
	public boolean isValidCalendar() {
		return LangUtils.isNotEmpty(this.key) || this.ID > 0;
	}

	/**
	 * Optional fields are left out when empty, so parsing the result back leaves those fields at
	 * their defaults instead of setting them to empty.
	 */
	public HashMap<String, Object> propertiesDictionary() {
		HashMap<String, Object> ret = new HashMap<String, Object>();
		if (ID > 0) {
			ret.put("_ID", ID);
		}
		if (LangUtils.isNotEmpty(syncID)) {
			ret.put("sync_id", syncID);
		}
		ret.put("dirty", dirty);
		ret.put("deleted", deleted);
		if (LangUtils.isNotEmpty(name)) {
			ret.put("name", name);
		}
		// colorIndex is written under "color" and source under "flag"; both parsers read these
		// same key names back.
		ret.put("color", colorIndex);
		ret.put("flag", source);
		if (LangUtils.isNotEmpty(key)) {
			ret.put("key", key);
		}
		ret.put("is_default", isDefault);
		ret.put("is_shared", shared);
		ret.put("show", visible);
		if (LangUtils.isNotEmpty(etag)) {
			ret.put("etag", etag);
		}
		if (LangUtils.isNotEmpty(ctag)) {
			ret.put("ctag", ctag);
		}
		if (lastModified != null) {
			// Stored in milliseconds, unlike jsonDictionary, which writes seconds.
			ret.put("last_modified", lastModified.getTime());
		}
		return ret;
	}

	/**
	 * A null or empty map returns early. Null values are skipped so they never overwrite current
	 * fields, and unknown keys are ignored.
	 */
	public void parseDataFromPropertiesDictionary(HashMap<String, Object> dict) {
		if (dict == null || dict.size() == 0) {
			return;
		}
		Set<Map.Entry<String, Object>> set = dict.entrySet();
		for (Map.Entry<String, Object> s : set) {
			String key = s.getKey();
			Object value = s.getValue();
			if (value == null)
				continue;

			if (key.equals("_ID")) {
				setID(LangUtils.parseLong(value, 0));
			} else if (key.equals("sync_id")) {
				setSyncID(LangUtils.parseString(value));
			} else if (key.equals("dirty")) {
				setDirty(LangUtils.parseBoolean(value));
			} else if (key.equals("deleted")) {
				setDeleted(LangUtils.parseBoolean(value));
			} else if (key.equals("name")) {
				setName(LangUtils.parseString(value));
			} else if (key.equals("color")) {
				setColorIndex(LangUtils.parseInt(value, 0));
			} else if (key.equals("flag")) {
				setSource(LangUtils.parseInt(value, 0));
			} else if (key.equals("key")) {
				setKey(LangUtils.parseString(value));
			} else if (key.equals("is_default")) {
				setDefault(LangUtils.parseBoolean(value));
			} else if (key.equals("is_shared")) {
				setShared(LangUtils.parseBoolean(value));
			} else if (key.equals("show")) {
				setVisible(LangUtils.parseBoolean(value));
			} else if (key.equals("etag")) {
				setEtag(LangUtils.parseString(value, ""));
			} else if (key.equals("ctag")) {
				setCtag(LangUtils.parseString(value, ""));
			} else if (key.equals("last_modified")) {
				// Read as milliseconds. Unlike the JSON parser, an unparseable value (default 0)
				// yields a Date at the epoch rather than null.
				setLastModified(new Date(LangUtils.parseLong(value, 0)));
			}
		}
	}

	/**
	 * Uses the same keys as the map parser, but null values are not skipped: they are passed on to
	 * the LangUtils parsers.
	 */
	public void parseDataFromJsonDictionary(JSONObject dict) {
		if (dict == null || dict.length() == 0) {
			return;
		}
		// Logs the whole incoming object at debug level.
		LogUtils.d("label dict %s", dict);
		Iterator<?> keys = dict.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			Object value = WebUtils.getJsonValue(dict, key);

			if (key.equals("_ID")) {
				setID(LangUtils.parseLong(value, 0));
			} else if (key.equals("sync_id")) {
				setSyncID(LangUtils.parseString(value));
			} else if (key.equals("dirty")) {
				setDirty(LangUtils.parseBoolean(value));
			} else if (key.equals("deleted")) {
				setDeleted(LangUtils.parseBoolean(value));
			} else if (key.equals("name")) {
				setName(LangUtils.parseString(value));
			} else if (key.equals("color")) {
				setColorIndex(LangUtils.parseInt(value, 0));
			} else if (key.equals("flag")) {
				setSource(LangUtils.parseInt(value, 0));
			} else if (key.equals("key")) {
				setKey(LangUtils.parseString(value));
			} else if (key.equals("is_default")) {
				setDefault(LangUtils.parseBoolean(value));
			} else if (key.equals("is_shared")) {
				setShared(LangUtils.parseBoolean(value));
			} else if (key.equals("show")) {
				setVisible(LangUtils.parseBoolean(value));
			} else if (key.equals("etag")) {
				setEtag(LangUtils.parseString(value));
			} else if (key.equals("ctag")) {
				setCtag(LangUtils.parseString(value));
			} else if (key.equals("last_modified")) {
				// Seconds are scaled to milliseconds, so 120 becomes 120000; a value of 0 or below
				// sets lastModified to null.
				long tt = 1000 * LangUtils.parseLong(value, 0);
				setLastModified((tt > 0) ? new Date(tt) : null);
			}
		}
	}

	/**
	 * Fields the writer leaves out (an ID of 0 or below, empty strings) come back as their
	 * defaults, null or 0. The Date is rebuilt from its millisecond value.
	 */
	public KiwiLabel copy() {
		KiwiLabel cal = new KiwiLabel();
		cal.parseDataFromPropertiesDictionary(propertiesDictionary());
		return cal;
	}

	/**
	 * Returns null for a null or empty map, or when the parsed record fails isValidCalendar.
	 */
	public static KiwiLabel calendarFromPropertiesDictionary(
			HashMap<String, Object> dict) {
		KiwiLabel calendar = null;
		if (dict != null && dict.size() != 0) {
			calendar = new KiwiLabel();
			calendar.parseDataFromPropertiesDictionary(dict);
			if (!calendar.isValidCalendar()) {
				calendar = null;
			}
		}
		return calendar;
	}

	/**
	 * Any exception while building makes the method return null; nothing is logged, unlike
	 * KiwiEventSerial.
	 */
	public JSONObject jsonDictionary() {
		JSONObject ret = null;
		try {
			ret = new JSONObject();
			if (ID > 0) {
				ret.put("_ID", ID);
			}
			if (LangUtils.isNotEmpty(syncID)) {
				ret.put("sync_id", syncID);
			}
			ret.put("dirty", dirty);
			ret.put("deleted", deleted);
			if (LangUtils.isNotEmpty(name)) {
				ret.put("name", name);
			}
			ret.put("color", colorIndex);
			ret.put("flag", source);
			if (LangUtils.isNotEmpty(key)) {
				ret.put("key", key);
			}
			ret.put("is_default", isDefault);
			ret.put("is_shared", shared);
			ret.put("show", visible);
			if (LangUtils.isNotEmpty(etag)) {
				ret.put("etag", etag);
			}
			if (LangUtils.isNotEmpty(ctag)) {
				ret.put("ctag", ctag);
			}
			if (lastModified != null) {
				// Milliseconds are divided down to whole seconds; calendarFromJsonDictionary's
				// parser multiplies them back by 1000.
				ret.put("last_modified", lastModified.getTime() / 1000);
			}
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}

	/**
	 * Prints the map form after the default object identity string.
	 */
	public String toString() {
		return LangUtils.format(super.toString() + "----%s",
				propertiesDictionary());
	}

	/**
	 * JSON counterpart of calendarFromPropertiesDictionary, with the same null, empty and validity
	 * checks.
	 */
	public static KiwiLabel calendarFromJsonDictionary(JSONObject dict) {
		KiwiLabel calendar = null;
		if (dict != null && dict.length() != 0) {
			calendar = new KiwiLabel();
			calendar.parseDataFromJsonDictionary(dict);
			if (!calendar.isValidCalendar()) {
				calendar = null;
			}
		}
		return calendar;
	}
}
