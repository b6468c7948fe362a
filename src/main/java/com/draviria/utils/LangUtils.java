package com.draviria.utils;

import android.content.Context;
import android.provider.Settings;

import com.draviria.location.LocationCoordinate2D;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Static helpers for strings, parsing, dates and maps. Every date helper returns a new Date and
 * works in the default time zone unless a TimeZone is passed.
 */
public class LangUtils {

	private static final long DAY_MS = 24L * 3600 * 1000;

	private static final ArrayList<byte[]> bytesPool = new ArrayList<byte[]>();

	// ---------------------------------------------------------------- strings and collections

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isNotEmpty(CharSequence s) {
		return !isEmpty(s);
	}

	public static boolean isNotEmpty(Collection<?> c) {
		return !isEmpty(c);
	}

	public static String emptyAsNull(String s) {
		return isEmpty(s) ? null : s;
	}

	public static String toString(Object[] array) {
		return Arrays.toString(array);
	}

	public static <T> T getFirstObj(List<T> list) {
		return isEmpty(list) ? null : list.get(0);
	}

	public static <T> T getLastObj(List<T> list) {
		return isEmpty(list) ? null : list.get(list.size() - 1);
	}

	/**
	 * A new list with the items in reverse order.
	 */
	public static <T> ArrayList<T> reverse(ArrayList<T> list) {
		ArrayList<T> ret = new ArrayList<T>(list);
		Collections.reverse(ret);
		return ret;
	}

	/**
	 * Splits on the literal separator (not a regex). Empty parts are kept.
	 */
	public static ArrayList<String> split(String s, String sep) {
		ArrayList<String> ret = new ArrayList<String>();
		if (s == null) {
			return ret;
		}
		int from = 0;
		int i;
		while ((i = s.indexOf(sep, from)) != -1) {
			ret.add(s.substring(from, i));
			from = i + sep.length();
		}
		ret.add(s.substring(from));
		return ret;
	}

	public static String utf8String(byte[] data, String def) {
		if (data == null) {
			return def;
		}
		try {
			return new String(data, "UTF-8");
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Takes a pooled buffer of at least the given size; give it back with releaseBytes.
	 */
	public static byte[] acquireBytes(int size) {
		synchronized (bytesPool) {
			for (int i = 0; i < bytesPool.size(); i++) {
				if (bytesPool.get(i).length >= size) {
					return bytesPool.remove(i);
				}
			}
		}
		return new byte[size];
	}

	public static void releaseBytes(byte[] bytes) {
		if (bytes == null) {
			return;
		}
		synchronized (bytesPool) {
			if (bytesPool.size() < 8) {
				bytesPool.add(bytes);
			}
		}
	}

	// ---------------------------------------------------------------- formatting

	/**
	 * String.format with a fixed locale, since the output also builds SQL.
	 */
	public static String format(String fmt, Object... args) {
		return String.format(Locale.US, fmt, args);
	}

	/**
	 * Lunar text of a range as "start-end", e.g. "三月初五 10:00-三月初五 11:00". Times are left out
	 * for all-day ranges.
	 */
	public static String formatLunarDate(Date start, Date end, boolean allDay, boolean showYear) {
		return formatLunarDate(start, allDay, showYear) + "-" + formatLunarDate(end, allDay, showYear);
	}

	private static String formatLunarDate(Date date, boolean allDay, boolean showYear) {
		if (date == null) {
			return "";
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		Lunar lunar = new Lunar(c);
		StringBuilder sb = new StringBuilder();
		if (showYear) {
			sb.append(lunar.getYear()).append("年");
		}
		sb.append(lunar.getMonthAndDay());
		if (!allDay) {
			sb.append(" ").append(new SimpleDateFormat("HH:mm", Locale.US).format(date));
		}
		return sb.toString();
	}

	/**
	 * RFC 2445 UTC form, yyyyMMdd'T'HHmmss'Z'.
	 */
	public static String icsDateFormatter(Date date) {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df.format(date);
	}

	/**
	 * Parses text with the pattern in the given zone; null on failure.
	 */
	public static Date formatDate(String text, String pattern, TimeZone tz) {
		try {
			SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.US);
			if (tz != null) {
				df.setTimeZone(tz);
			}
			return df.parse(text);
		} catch (Exception e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- parsing

	public static int parseInt(Object o) {
		return parseInt(o, 0);
	}

	public static int parseInt(Object o, int def) {
		return (int) parseLong(o, def);
	}

	public static int intValue(String s, int def) {
		return parseInt(s, def);
	}

	/**
	 * Accepts numbers, dates (their ms), booleans and numeric text; def otherwise.
	 */
	public static long parseLong(Object o, long def) {
		if (o == null) {
			return def;
		}
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		if (o instanceof Date) {
			return ((Date) o).getTime();
		}
		if (o instanceof Boolean) {
			return ((Boolean) o) ? 1 : 0;
		}
		String s = o.toString().trim();
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			try {
				return (long) Double.parseDouble(s);
			} catch (NumberFormatException e2) {
				return def;
			}
		}
	}

	public static String parseString(Object o) {
		return parseString(o, null);
	}

	public static String parseString(Object o, String def) {
		return (o == null || o == JSONObject.NULL) ? def : o.toString();
	}

	/**
	 * True for Boolean true, non-zero numbers, and the texts "true" / non-zero numbers.
	 */
	public static boolean parseBoolean(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof Boolean) {
			return (Boolean) o;
		}
		if (o instanceof Number) {
			return ((Number) o).longValue() != 0;
		}
		String s = o.toString().trim();
		if ("true".equalsIgnoreCase(s)) {
			return true;
		}
		return parseLong(s, 0) != 0;
	}

	/**
	 * Safe index into an array (usually enum values()); null when the index is missing or out of
	 * range.
	 */
	public static <T> T getEnumObj(T[] values, Object index) {
		int i = parseInt(index, -1);
		if (values == null || i < 0 || i >= values.length) {
			return null;
		}
		return values[i];
	}

	// ---------------------------------------------------------------- maps and json

	/**
	 * Keys of either map whose values differ (compared by value).
	 */
	public static ArrayList<String> differentKeysCompareWith(HashMap<String, Object> a, HashMap<String, Object> b) {
		ArrayList<String> ret = new ArrayList<String>();
		HashSet<String> keys = new HashSet<String>();
		if (a != null) {
			keys.addAll(a.keySet());
		}
		if (b != null) {
			keys.addAll(b.keySet());
		}
		for (String key : keys) {
			Object va = a == null ? null : a.get(key);
			Object vb = b == null ? null : b.get(key);
			if (!Objects.deepEquals(va, vb)) {
				ret.add(key);
			}
		}
		return ret;
	}

	public static HashMap<String, Object> dictionaryWithValuesForKeys(HashMap<String, Object> dict, ArrayList<String> keys) {
		HashMap<String, Object> ret = new HashMap<String, Object>();
		if (dict != null && keys != null) {
			for (String key : keys) {
				if (dict.containsKey(key)) {
					ret.put(key, dict.get(key));
				}
			}
		}
		return ret;
	}

	public static void addKeyValueIntoDict(HashMap<String, Object> dict, String key, Object value) {
		if (dict != null && key != null && value != null) {
			dict.put(key, value);
		}
	}

	public static void addKeyValueIntoJson(JSONObject json, String key, Object value) {
		if (json != null && key != null && value != null) {
			try {
				json.put(key, value);
			} catch (JSONException e) {
				LogUtils.w(e, "Failed to put %s", key);
			}
		}
	}

	// ---------------------------------------------------------------- dates

	public static Date cc_dateByMovingToBeginningOfDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	public static Date cc_dateByMovingToEndOfDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 999);
		return c.getTime();
	}

	private static Calendar beginningOfDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(cc_dateByMovingToBeginningOfDay(date));
		return c;
	}

	/**
	 * The previous day, 00:00.
	 */
	public static Date cc_dateByMovingToLastDay(Date date) {
		Calendar c = beginningOfDay(date);
		c.add(Calendar.DATE, -1);
		return c.getTime();
	}

	/**
	 * The next day, 00:00.
	 */
	public static Date cc_dateByMovingToFollowingDay(Date date) {
		Calendar c = beginningOfDay(date);
		c.add(Calendar.DATE, 1);
		return c.getTime();
	}

	/**
	 * 00:00 of the first day of the week, by the default Calendar's first day of week.
	 */
	public static Date cc_dateByMovingToFirstDayOfTheCurrentWeek(Date date) {
		Calendar c = beginningOfDay(date);
		int diff = (c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7;
		c.add(Calendar.DATE, -diff);
		return c.getTime();
	}

	public static Date cc_dateByMovingToFirstDayOfWeek(Date date) {
		return cc_dateByMovingToFirstDayOfTheCurrentWeek(date);
	}

	public static Date cc_dateByMovingToFirstDayOfTheFollowingWeek(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(cc_dateByMovingToFirstDayOfTheCurrentWeek(date));
		c.add(Calendar.DATE, 7);
		return c.getTime();
	}

	public static Date cc_dateByMovingToFirstDayOfTheCurrentMonth(Date date) {
		Calendar c = beginningOfDay(date);
		c.set(Calendar.DAY_OF_MONTH, 1);
		return c.getTime();
	}

	public static Date cc_dateByMovingToFirstDayOfTheFollowingMonth(Date date) {
		Calendar c = beginningOfDay(date);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, 1);
		return c.getTime();
	}

	public static Date cc_dateByMovingToFirstDayOfTheCurrentYear(Date date) {
		Calendar c = beginningOfDay(date);
		c.set(Calendar.DAY_OF_YEAR, 1);
		return c.getTime();
	}

	public static Date cc_dateByMovingToFirstDayOfTheFollowingYear(Date date) {
		Calendar c = beginningOfDay(date);
		c.set(Calendar.DAY_OF_YEAR, 1);
		c.add(Calendar.YEAR, 1);
		return c.getTime();
	}

	/**
	 * 00:00 of lunar day 1 of the lunar month the Lunar is in.
	 */
	public static Date cc_dateByMovingToFirstDayOfCurrentLunarMonth(Lunar lunar) {
		Calendar c = Lunar.toSolar(lunar.getYear(), lunar.getMonth(), 1);
		return c == null ? null : cc_dateByMovingToBeginningOfDay(c.getTime());
	}

	/**
	 * 00:00 of the lunar New Year of the Lunar's lunar year.
	 */
	public static Date cc_dateByMovingToFirstDayOfCurrentLunarYear(Lunar lunar) {
		Calendar c = Lunar.toSolar(lunar.getYear(), 1, 1);
		return c == null ? null : cc_dateByMovingToBeginningOfDay(c.getTime());
	}

	/**
	 * date + ms; null for a null date.
	 */
	public static Date dateByAddingTimeInterval(Date date, long ms) {
		return date == null ? null : new Date(date.getTime() + ms);
	}

	public static Date dateByAddingTimeDay(Date date, int days) {
		if (date == null) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DATE, days);
		return c.getTime();
	}

	/**
	 * a - b in ms, 0 when either is null.
	 */
	public static long timeIntervalSinceDate(Date a, Date b) {
		return (a == null || b == null) ? 0 : a.getTime() - b.getTime();
	}

	/**
	 * Returns one of the two arguments (the first on a tie, the non-null one if one is null).
	 */
	public static Date earlierDate(Date a, Date b) {
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		return b.before(a) ? b : a;
	}

	/**
	 * Returns one of the two arguments (the first on a tie, the non-null one if one is null).
	 */
	public static Date laterDate(Date a, Date b) {
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		return b.after(a) ? b : a;
	}

	/**
	 * Calendar days a - b (signed) in the default zone.
	 */
	public static int daysBetweenDate(Date a, Date b) {
		return daysBetweenDate(a, b, TimeZone.getDefault());
	}

	/**
	 * Calendar days a - b (signed) in the given zone; Integer.MAX_VALUE when a date is null.
	 */
	public static int daysBetweenDate(Date a, Date b, TimeZone tz) {
		if (a == null || b == null) {
			return Integer.MAX_VALUE;
		}
		Calendar ca = Calendar.getInstance(tz);
		ca.setTime(a);
		Calendar cb = Calendar.getInstance(tz);
		cb.setTime(b);
		// Day numbers in the zone's wall-clock time, so DST shifts do not matter.
		long da = Math.floorDiv(a.getTime() + ca.get(Calendar.ZONE_OFFSET) + ca.get(Calendar.DST_OFFSET), DAY_MS);
		long db = Math.floorDiv(b.getTime() + cb.get(Calendar.ZONE_OFFSET) + cb.get(Calendar.DST_OFFSET), DAY_MS);
		return (int) (da - db);
	}

	public static int daysBetweenDate2(Date a, Date b) {
		return daysBetweenDate(a, b);
	}

	/**
	 * date - today in calendar days (future dates are positive).
	 */
	public static int daysToToday(Date date) {
		return daysBetweenDate(date, new Date());
	}

	/**
	 * Calendar months a - b (signed).
	 */
	public static long monthsBetweenDate(Date a, Date b) {
		Calendar ca = Calendar.getInstance();
		ca.setTime(a);
		Calendar cb = Calendar.getInstance();
		cb.setTime(b);
		return (ca.get(Calendar.YEAR) - cb.get(Calendar.YEAR)) * 12L + ca.get(Calendar.MONTH) - cb.get(Calendar.MONTH);
	}

	/**
	 * Whole solar years between the two dates, in either order (an age).
	 */
	public static int yearsBetweenDate(Date a, Date b) {
		Calendar ca = Calendar.getInstance();
		ca.setTime(a);
		Calendar cb = Calendar.getInstance();
		cb.setTime(b);
		return wholeYears(ca.get(Calendar.YEAR), ca.get(Calendar.MONTH), ca.get(Calendar.DAY_OF_MONTH),
				cb.get(Calendar.YEAR), cb.get(Calendar.MONTH), cb.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Whole lunar years between the two dates, in either order (an age).
	 */
	public static int yearsBetweenLunarDate(Date a, Date b) {
		Calendar c = Calendar.getInstance();
		c.setTime(a);
		Lunar la = new Lunar(c);
		c.setTime(b);
		Lunar lb = new Lunar(c);
		return wholeYears(la.getYear(), la.getMonth(), la.getDay(), lb.getYear(), lb.getMonth(), lb.getDay());
	}

	private static int wholeYears(int y1, int m1, int d1, int y2, int m2, int d2) {
		long k1 = y1 * 10000L + m1 * 100 + d1;
		long k2 = y2 * 10000L + m2 * 100 + d2;
		long from = Math.min(k1, k2);
		long to = Math.max(k1, k2);
		int years = (int) (to / 10000 - from / 10000);
		if (to % 10000 < from % 10000) {
			years--;
		}
		return years;
	}

	public static boolean isSameMonth(Date a, Date b) {
		return getYear(a) == getYear(b) && getMonth(a) == getMonth(b);
	}

	/**
	 * The date at the given time with a 0-based month and 0 ms; overflowing fields carry.
	 */
	public static Date getDate(int year, int month, int day, int hour, int minute, int second) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, day, hour, minute, second);
		return c.getTime();
	}

	public static Date getDateYMD(int year, int month, int day) {
		return getDate(year, month, day, 0, 0, 0);
	}

	public static int getDateFeild(Date date, int field, TimeZone tz) {
		Calendar c = Calendar.getInstance(tz);
		c.setTime(date);
		return c.get(field);
	}

	public static int getDay(Date date) {
		return getDateFeild(date, Calendar.DAY_OF_MONTH, TimeZone.getDefault());
	}

	/**
	 * 0-based month.
	 */
	public static int getMonth(Date date) {
		return getDateFeild(date, Calendar.MONTH, TimeZone.getDefault());
	}

	public static int getYear(Date date) {
		return getDateFeild(date, Calendar.YEAR, TimeZone.getDefault());
	}

	/**
	 * Calendar.DAY_OF_WEEK (1 = Sunday).
	 */
	public static int getWeekDay(Date date) {
		return getDateFeild(date, Calendar.DAY_OF_WEEK, TimeZone.getDefault());
	}

	/**
	 * A recurrence id (epoch ms as text) as a Date; null when it is not a number.
	 */
	public static Date dateFromString(String s) {
		try {
			return new Date(Long.parseLong(s.trim()));
		} catch (Exception e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- other

	public static long max(long a, long b) {
		return Math.max(a, b);
	}

	public static int max(int a, int b) {
		return Math.max(a, b);
	}

	public static Long max(Long a, Long b) {
		return a.longValue() >= b.longValue() ? a : b;
	}

	public static long min(long a, long b) {
		return Math.min(a, b);
	}

	public static boolean isSameLocation(LocationCoordinate2D location, double latitude, double longitude) {
		return location != null && Math.abs(location.getLatitude() - latitude) < 1e-6
				&& Math.abs(location.getLongitude() - longitude) < 1e-6;
	}

	public static String generateUID2445() {
		return IOUtils.generateUID2445();
	}

	public static String getDeviceID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
