/*
 * Parses an iCalendar-style recurrence rule (FREQ, UNTIL, COUNT, INTERVAL, the BY* lists and WKST)
 * into fields, fills the parts it leaves out from the event start, writes the rule back as text,
 * and expands it into instance start times for a time window. The constructor records start, end
 * and zone, then calls initReccurenceRules and addReccurenceRules in that order, because parsing
 * reads the start date and zone. allOccurencesSince finds its first period with realStartTime and
 * steps periods with nextPeriod. It screens each period with checkRule and each day with checkDay,
 * which uses findWeeksDay for BYDAY ordinals, and uses duration for the window overlap. old_pos
 * and current_pos are instance state shared between the day walk and its BYSETPOS pass, while
 * getRule and summary turn the fields into rule text and a short Chinese label.
 */
package com.draviria.event;

import android.text.TextUtils;

import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.Lunar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KiwiEventRecurrence {

	// MARK: Constants
	private static final int MAX_INSTANCES = 1000;
	/**
	 * Frequency values are compared with equals against rrule_freq, so case matters; a FREQ
	 * outside these four makes checkRule false and nextPeriod null, so the solar expansion returns
	 * an empty list.
	 */
	public static final String kRecurrenceFrequencyDaily = "DAILY";
	public static final String kRecurrenceFrequencyWeekly = "WEEKLY";
	public static final String kRecurrenceFrequencyMonthly = "MONTHLY";
	public static final String kRecurrenceFrequencyYearly = "YEARLY";
	public static final long kRecurrenceOcurrTimeEarliest = 0;
	/**
	 * lastOccurrenceDateTime returns this for a series with neither COUNT nor UNTIL, or when
	 * neither yields a value.
	 */
	public static final long kRecurrenceOcurrTimeLastest = Long.MAX_VALUE;

	private boolean isDaily;
	private boolean isWeekly;
	private boolean isBiWeekly;
	private boolean isMonthly;
	private boolean isYearly;
	private boolean isComplex;

	public boolean isDaily() {
		return isDaily;
	}

	public void setDaily(boolean isDaily) {
		this.isDaily = isDaily;
	}

	public boolean isWeekly() {
		return isWeekly;
	}

	public void setWeekly(boolean isWeekly) {
		this.isWeekly = isWeekly;
	}

	public boolean isBiWeekly() {
		return isBiWeekly;
	}

	public void setBiWeekly(boolean isBiWeekly) {
		this.isBiWeekly = isBiWeekly;
	}

	public boolean isMonthly() {
		return isMonthly;
	}

	public void setMonthly(boolean isMonthly) {
		this.isMonthly = isMonthly;
	}

	public boolean isYearly() {
		return isYearly;
	}

	public void setYearly(boolean isYearly) {
		this.isYearly = isYearly;
	}

	public boolean isComplex() {
		return isComplex;
	}

	public void setComplex(boolean isComplex) {
		this.isComplex = isComplex;
	}

	public Date getStart_date() {
		return start_date;
	}

	public void setStart_date(Date start_date) {
		this.start_date = start_date;
	}

	public long getStart_ts() {
		return start_ts;
	}

	public void setStart_ts(long start_ts) {
		this.start_ts = start_ts;
	}

	public String getRrule_freq() {
		return rrule_freq;
	}

	public void setRrule_freq(String rrule_freq) {
		this.rrule_freq = rrule_freq;
	}

	public Date getRrule_until() {
		return rrule_until;
	}

	/**
	 * Takes epoch milliseconds, while getRrule_until returns a Date; the value set here bounds the
	 * expansion and is written back by getRule.
	 */
	public void setRrule_until(long rrule_until) {
		this.rrule_until = new Date(rrule_until);
	}

	public int getRrule_interval() {
		return rrule_interval;
	}

	public void setRrule_interval(int rrule_interval) {
		this.rrule_interval = rrule_interval;
	}

	public int getRrule_count() {
		return rrule_count;
	}

	public void setRrule_count(int rrule_count) {
		this.rrule_count = rrule_count;
	}

	public ArrayList<String> getRrule_bysecond() {
		return rrule_bysecond;
	}

	public void setRrule_bysecond(ArrayList<String> rrule_bysecond) {
		this.rrule_bysecond = rrule_bysecond;
	}

	public ArrayList<String> getRrule_byminute() {
		return rrule_byminute;
	}

	public void setRrule_byminute(ArrayList<String> rrule_byminute) {
		this.rrule_byminute = rrule_byminute;
	}

	public ArrayList<String> getRrule_byhour() {
		return rrule_byhour;
	}

	public void setRrule_byhour(ArrayList<String> rrule_byhour) {
		this.rrule_byhour = rrule_byhour;
	}

	public ArrayList<String> getRrule_byday() {
		return rrule_byday;
	}

	public void setRrule_byday(ArrayList<String> rrule_byday) {
		this.rrule_byday = rrule_byday;
	}

	public ArrayList<String> getRrule_bymonthday() {
		return rrule_bymonthday;
	}

	public void setRrule_bymonthday(ArrayList<String> rrule_bymonthday) {
		this.rrule_bymonthday = rrule_bymonthday;
	}

	public ArrayList<String> getRrule_byyearday() {
		return rrule_byyearday;
	}

	public void setRrule_byyearday(ArrayList<String> rrule_byyearday) {
		this.rrule_byyearday = rrule_byyearday;
	}

	public ArrayList<String> getRrule_byweekno() {
		return rrule_byweekno;
	}

	public void setRrule_byweekno(ArrayList<String> rrule_byweekno) {
		this.rrule_byweekno = rrule_byweekno;
	}

	public ArrayList<String> getRrule_bymonth() {
		return rrule_bymonth;
	}

	public void setRrule_bymonth(ArrayList<String> rrule_bymonth) {
		this.rrule_bymonth = rrule_bymonth;
	}

	public ArrayList<String> getRrule_bysetpos() {
		return rrule_bysetpos;
	}

	public void setRrule_bysetpos(ArrayList<String> rrule_bysetpos) {
		this.rrule_bysetpos = rrule_bysetpos;
	}

	public String getRrule_wkst() {
		return rrule_wkst;
	}

	public void setRrule_wkst(String rrule_wkst) {
		this.rrule_wkst = rrule_wkst;
	}

	public TimeZone getTimeZone() {
		return this.calendar.getTimeZone();
	}

	/**
	 * The zone lives only in calendar and is read each time a field is extracted, but BY* values
	 * already filled by addReccurenceRules keep what was computed in the zone in force when the
	 * rule was parsed.
	 */
	public void setTimeZone(TimeZone timeZone) {
		this.calendar.setTimeZone(timeZone);
	}

	/**
	 * start_date and start_ts hold the same instant; end_ts is 0 when the event has no end date,
	 * which duration and realStartTime treat as zero length. calendar is used only for its time
	 * zone.
	 */
	private Date start_date;
	private long start_ts;
	private long end_ts;
	private Calendar calendar;

	/**
	 * Each list holds the rule's comma-separated values as strings, and null means the part is
	 * absent. Several checks compare these strings directly, so "3" and "03" are not the same
	 * month.
	 */
	private ArrayList<String> rrule_byday;
	private ArrayList<String> rrule_byhour;
	private ArrayList<String> rrule_byminute;
	private ArrayList<String> rrule_bymonth;
	private ArrayList<String> rrule_bysecond;
	private ArrayList<String> rrule_bymonthday;
	private ArrayList<String> rrule_byyearday;
	private ArrayList<String> rrule_byweekno;
	private ArrayList<String> rrule_bysetpos;

	/**
	 * rrule_freq is "" after initReccurenceRules, so the equals calls on it need no null check;
	 * rrule_count 0 means no COUNT and rrule_interval 1 means every period.
	 */
	private String rrule_freq;
	private Date rrule_until;
	private int rrule_count;
	private int rrule_interval;
	private String rrule_wkst = "MO";

	public void reInitByDays() {

	}

	/**
	 * Parses "NAME=VALUE" parts separated by ';' into the fields, then fills parts the rule leaves
	 * out from start_date in the event zone. Names match case-sensitively, a repeated name keeps
	 * its last value and unknown names are ignored. Fields not named keep their current values, so
	 * calling this again merges rules. An empty rule returns at once, leaving FREQ "" and BYHOUR,
	 * BYMINUTE and BYSECOND null, which the expansion loops read.
	 */
	public void addReccurenceRules(String values) {

		if (LangUtils.isEmpty(values)) {
			return;
		}

		ArrayList<String> rules = LangUtils.split(values, ";");
		int nb_rules = rules.size();
		for (int i = 0; i < nb_rules; i++) {
			String content = rules.get(i);
			// Empty pieces, such as the one after a trailing ';', are skipped.
			if (!LangUtils.isNotEmpty(content))
				continue;

			ArrayList<String> rule = LangUtils.split(content, "=");
			// A piece without a value ends the whole method here, so later pieces are not read and
			// the defaults below are not filled.
			if (rule == null || rule.size() < 2) {
				return;
			}

			// Only elements 0 and 1 of the split are read.
			String rule_value = rule.get(1);
			String rule_name = rule.get(0);

			if (rule_name.equals("FREQ"))
				rrule_freq = rule_value;

			if (rule_name.equals("UNTIL")) {
				String until = rule_value;
				TimeZone timeZone = null;
				// A trailing Z marks a UTC time and is read in GMT; otherwise the value is read as
				// local time in the event zone.
				if (until.endsWith("z") || until.endsWith("Z")) {
					timeZone = TimeZone.getTimeZone("GMT+0");
				} else {
					timeZone = calendar.getTimeZone();
				}
				Date d = LangUtils.formatDate(until, "yyyyMMdd'T'HHmmss'Z'", timeZone);
				// When the full pattern fails, the value is cut by position: yyyy at 0-3, MM at
				// 4-5 and dd at 6-7, and past index 8, the 'T', HH, mm and ss at 9-14. A value
				// shorter than 8 characters, or longer than 8 but shorter than 15, makes substring
				// throw.
				if (d == null) {
					Calendar dc = Calendar.getInstance(timeZone);
					dc.set(Calendar.YEAR, LangUtils.parseInt(until.substring(0, 4)));
					int month = LangUtils.parseInt(until.substring(4, 6));
					// Calendar months are 0-based, so "01" becomes 0; a parsed 0 is left at 0.
					if (month > 0)
						month--;
					dc.set(Calendar.MONTH, month);
					dc.set(Calendar.DATE, LangUtils.parseInt(until.substring(6, 8)));

					if (until.length() > 8) {
						dc.set(Calendar.HOUR_OF_DAY, LangUtils.parseInt(until.substring(9, 11)));
						dc.set(Calendar.MINUTE, LangUtils.parseInt(until.substring(11, 13)));
						dc.set(Calendar.SECOND, LangUtils.parseInt(until.substring(13, 15)));
					}
					d = dc.getTime();
				}

				if (d != null)
					rrule_until = d;
			}

			if (rule_name.equals("COUNT"))
				rrule_count = LangUtils.parseInt(rule_value);

			if (rule_name.equals("INTERVAL"))
				rrule_interval = LangUtils.parseInt(rule_value);

			if (rule_name.equals("BYSECOND")) {
				if (LangUtils.isEmpty(rule_value)) {
					rrule_bysecond = null;
				} else {
					rrule_bysecond = LangUtils.split(rule_value, ",");
				}
			}

			if (rule_name.equals("BYMINUTE")) {
				if (LangUtils.isEmpty(rule_value)) {
					rrule_byminute = null;
				} else {
					rrule_byminute = LangUtils.split(rule_value, ",");
				}
			}
			if (rule_name.equals("BYHOUR")) {
				if (LangUtils.isEmpty(rule_value)) {
					rrule_byhour = null;
				} else {
					rrule_byhour = LangUtils.split(rule_value, ",");
				}
			}

			if (rule_name.equals("BYDAY")) {
				if (LangUtils.isEmpty(rule_value)) {
					rrule_byday = null;
				} else {
					rrule_byday = LangUtils.split(rule_value, ",");
				}
			}

			if (rule_name.equals("BYMONTHDAY")) {
				if (LangUtils.isEmpty(rule_value)) {
					rrule_bymonthday = null;
				} else {
					rrule_bymonthday = LangUtils.split(rule_value, ",");
				}
			}

			if (rule_name.equals("BYYEARDAY")) {
				if (LangUtils.isEmpty(rule_value)) {
					rrule_byyearday = null;
				} else {
					rrule_byyearday = LangUtils.split(rule_value, ",");
				}
			}

			if (rule_name.equals("BYWEEKNO")) {
				if (LangUtils.isEmpty(rule_value)) {
					rrule_byweekno = null;
				} else {
					rrule_byweekno = LangUtils.split(rule_value, ",");
				}
			}

			if (rule_name.equals("BYMONTH")) {
				if (LangUtils.isEmpty(rule_value)) {
					rrule_bymonth = null;
				} else {
					rrule_bymonth = LangUtils.split(rule_value, ",");
				}
			}

			if (rule_name.equals("BYSETPOS")) {
				if (LangUtils.isEmpty(rule_value)) {
					rrule_bysetpos = null;
				} else {
					rrule_bysetpos = LangUtils.split(rule_value, ",");
				}
			}
			if (rule_name.equals("WKST"))
				rrule_wkst = rule_value;
		}

		// BYSECOND, BYMINUTE and BYHOUR are filled from the start's clock time in the event zone,
		// so each instance repeats it: a start at 09:30:00 gives ["0"], ["30"] and ["9"]. The
		// expansion loops need all three lists non-null. getRule never writes these three, so a
		// rule rebuilt from its text takes them from its own start.
		if (rrule_bysecond == null) {
			int second = LangUtils.getDateFeild(start_date, Calendar.SECOND, calendar.getTimeZone());
			rrule_bysecond = new ArrayList<String>();
			rrule_bysecond.add(String.valueOf(second));
		}
		if (rrule_byminute == null) {
			int minite = LangUtils.getDateFeild(start_date, Calendar.MINUTE, calendar.getTimeZone());
			rrule_byminute = new ArrayList<String>();
			rrule_byminute.add(String.valueOf(minite));
		}
		if (rrule_byhour == null) {
			int hour = LangUtils.getDateFeild(start_date, Calendar.HOUR_OF_DAY, calendar.getTimeZone());
			rrule_byhour = new ArrayList<String>();
			rrule_byhour.add(String.valueOf(hour));
		}

		// WEEKLY without BYDAY repeats on the start's weekday, so a start on a Wednesday gives
		// ["WE"].
		if (rrule_byday == null) {
			if (rrule_freq.equals(kRecurrenceFrequencyWeekly)) {
				int day = LangUtils
						.getDateFeild(start_date, Calendar.DAY_OF_WEEK, calendar.getTimeZone());
				rrule_byday = new ArrayList<String>();
				rrule_byday.add(dayFromNoDay(day));
			}
		}

		// MONTHLY and YEARLY with no day part repeat on the start's day of month, so a start on
		// the 15th gives BYMONTHDAY ["15"]. BYMONTHDAY is not part of the next test, so YEARLY
		// gets both this and BYMONTH.
		if (rrule_byday == null && rrule_bymonthday == null && rrule_byyearday == null) {
			if (rrule_freq.equals(kRecurrenceFrequencyMonthly)
					|| rrule_freq.equals(kRecurrenceFrequencyYearly)) {
				int monthday = LangUtils.getDateFeild(start_date, Calendar.DAY_OF_MONTH,
						calendar.getTimeZone());
				rrule_bymonthday = new ArrayList<String>();
				rrule_bymonthday.add(String.valueOf(monthday));
			}
		}

		// YEARLY with no BYDAY, BYYEARDAY or BYMONTH repeats in the start's month; the 0-based
		// Calendar month is made 1-based, so index 2 becomes "3". Unlike the three time lists, a
		// filled BYDAY, BYMONTHDAY or BYMONTH is written out by getRule.
		if (rrule_byday == null && rrule_byyearday == null && rrule_bymonth == null) {
			if (rrule_freq.equals(kRecurrenceFrequencyYearly)) {
				int month = LangUtils
						.getDateFeild(start_date, Calendar.MONTH, calendar.getTimeZone());
				if (month < 12) {
					month++;
				}
				rrule_bymonth = new ArrayList<String>();
				rrule_bymonth.add(String.valueOf(month));
			}
		}

	}

	/**
	 * Resets every rule field to its empty value. It must run before addReccurenceRules, which
	 * only overwrites the parts it finds and calls equals on rrule_freq.
	 */
	public void initReccurenceRules() {
		this.rrule_freq = "";
		this.rrule_count = 0;
		this.rrule_until = null;
		this.rrule_interval = 1;
		this.rrule_bysecond = null;
		this.rrule_byminute = null;
		this.rrule_byhour = null;
		this.rrule_byday = null;
		this.rrule_bymonthday = null;
		this.rrule_byyearday = null;
		this.rrule_byweekno = null;
		this.rrule_bymonth = null;
		this.rrule_bysetpos = null;
		this.rrule_wkst = "MO";
	}

	/**
	 * Rebuilds the rule text in a fixed order: FREQ, UNTIL, INTERVAL, COUNT, BYDAY, BYMONTHDAY,
	 * BYYEARDAY, BYWEEKNO, BYMONTH, BYSETPOS, WKST. An INTERVAL of 1 or less, a COUNT of 0 and a
	 * WKST of MO are left out, and BYHOUR, BYMINUTE and BYSECOND are never written. A weekly rule
	 * filled from a Wednesday start gives "FREQ=WEEKLY;BYDAY=WE".
	 */
	public String getRule() {
		ArrayList<String> rules = new ArrayList<String>();
		if (LangUtils.isNotEmpty(rrule_freq))
			rules.add(LangUtils.format("FREQ=%s", rrule_freq));
		if (rrule_until != null)
			rules.add(LangUtils.format("UNTIL=%s", LangUtils.icsDateFormatter(rrule_until)));
		if (rrule_interval > 1)
			rules.add(LangUtils.format("INTERVAL=%d", rrule_interval));
		if (rrule_count > 0)
			rules.add(LangUtils.format("COUNT=%d", rrule_count));
		if (LangUtils.isNotEmpty(rrule_byday))
			rules.add(LangUtils.format("BYDAY=%s", TextUtils.join(",", rrule_byday)));
		if (LangUtils.isNotEmpty(rrule_bymonthday))
			rules.add(LangUtils.format("BYMONTHDAY=%s", TextUtils.join(",", rrule_bymonthday)));
		if (LangUtils.isNotEmpty(rrule_byyearday))
			rules.add(LangUtils.format("BYYEARDAY=%s", TextUtils.join(",", rrule_byyearday)));
		if (LangUtils.isNotEmpty(rrule_byweekno))
			rules.add(LangUtils.format("BYWEEKNO=%s", TextUtils.join(",", rrule_byweekno)));
		if (LangUtils.isNotEmpty(rrule_bymonth))
			rules.add(LangUtils.format("BYMONTH=%s", TextUtils.join(",", rrule_bymonth)));
		if (LangUtils.isNotEmpty(rrule_bysetpos))
			rules.add(LangUtils.format("BYSETPOS=%s", TextUtils.join(",", rrule_bysetpos)));
		if (!"MO".equals(rrule_wkst))
			rules.add(LangUtils.format("WKST=%s", rrule_wkst));

		return TextUtils.join(";", rules);
	}

	/**
	 * Returns the start times in ms of instances whose span, from start to start plus the event
	 * length, overlaps filter_begin_ts to filter_end_ts. Lunar MONTHLY and YEARLY take the lunar
	 * walk; every other case walks solar periods, so isLunar with DAILY or WEEKLY is expanded as
	 * solar.
	 */
	public ArrayList<Long> allOccurencesSince(long filter_begin_ts, long filter_end_ts,
			boolean isLunar) {
		ArrayList<Long> occurences = new ArrayList<Long>();
		// realStartTime backs filter_begin_ts off by the event length and snaps it to its period
		// start. With isLunar it also returns the lunar year of that point and the start's lunar
		// day. MONTHLY adds the point's lunar month, and YEARLY the start's lunar month.
		Object[] realRet = realStartTime(filter_begin_ts, isLunar);
		Date current_date = null;
		if (realRet != null && realRet.length >= 1)
			current_date = (Date) realRet[0];

		int lunarYear = 0;
		int lunarMonth = 0;
		int lunarDay = 0;
		// The second element exists only when isLunar was passed, so these stay 0 otherwise.
		if (realRet != null && realRet.length >= 2) {
			Integer[] timeValues = (Integer[]) realRet[1];
			lunarYear = timeValues[0];
			lunarMonth = timeValues[1];
			lunarDay = timeValues[2];
		}

		boolean isYearly = rrule_freq.equals(kRecurrenceFrequencyYearly);
		// Lunar MONTHLY/YEARLY steps from the first day of each lunar month or year, converted to
		// solar. It places the instance on the start's lunar day, and for yearly also on its lunar
		// month. This branch bounds only by the series start and filter_end_ts; COUNT, UNTIL and
		// INTERVAL are not read.
		if (isLunar && (isYearly || rrule_freq.equals(kRecurrenceFrequencyMonthly))) {

			ArrayList<Long> list = new ArrayList<Long>();

			Calendar lunarFirstDay = null;
			// The walk begins at the solar date of lunar month 1, day 1 of the window's lunar
			// year, or for MONTHLY at day 1 of its lunar month.
			if (isYearly) {
				lunarFirstDay = Lunar.toSolar(lunarYear, 1, 1);
			} else {
				lunarFirstDay = Lunar.toSolar(lunarYear, lunarMonth, 1);
			}

			// The clock time is read from start_ts in the device default zone, because
			// Calendar.getInstance() is given no zone, and copied onto each instance.
			Calendar cc = Calendar.getInstance();
			cc.setTimeInMillis(start_ts);
			int hour = cc.get(Calendar.HOUR_OF_DAY);
			int minute = cc.get(Calendar.MINUTE);
			int sec = cc.get(Calendar.SECOND);
			int milliSec = cc.get(Calendar.MILLISECOND);

			// Each pass builds one candidate and moves to the next lunar month or year. The walk
			// ends once a first day passes filter_end_ts or toSolar returns null for it.
			while (lunarFirstDay != null && lunarFirstDay.getTimeInMillis() <= filter_end_ts) {
				Lunar l = new Lunar(lunarFirstDay);
				Calendar c = null;
				// YEARLY keeps the start's lunar month and day; MONTHLY takes the current lunar
				// month with the start's lunar day. A null from toSolar skips only this period.
				if (isYearly)
					c = Lunar.toSolar(l.getYear(), lunarMonth, lunarDay);
				else
					c = Lunar.toSolar(l.getYear(), l.getMonth(), lunarDay);
				if (c != null) {

					c.set(Calendar.HOUR_OF_DAY, hour);
					c.set(Calendar.MINUTE, minute);
					c.set(Calendar.SECOND, sec);
					c.set(Calendar.MILLISECOND, milliSec);

					// A candidate is kept if it is not after the filter end, not before the series
					// start, and its end, taken as end_ts - start_ts after it, reaches the filter
					// begin.
					if (c.getTimeInMillis() <= filter_end_ts
							&& c.getTimeInMillis() >= start_ts
							&& (c.getTimeInMillis() + end_ts - start_ts) >= filter_begin_ts) {
						LogUtils.d("lllllllllll  add into list %s", c.getTime());
						list.add(c.getTimeInMillis());
					}

				}

				int year = l.getYear();
				int month = 0;
				// MONTHLY moves to the next lunar month, wrapping month 12 of a year to month 1 of
				// the next; YEARLY moves to month 1 of the next lunar year.
				if (!isYearly) {
					month = l.getMonth() + 1;
					if (month > 12) {
						year++;
						month = month - 12;
					}
				}

				if (isYearly)
					lunarFirstDay = Lunar.toSolar(year + 1, 1, 1);
				else
					lunarFirstDay = Lunar.toSolar(year, month, 1);

			}

			return list;
		} else {

			// count holds instances at or after the series start, whether in the window or not,
			// and drives the COUNT and MAX_INSTANCES stops; count_period is the current period's
			// index counted from series_period.
			int count = 0;
			int count_period = 0;
			// INTERVAL is counted from the period holding the series start. With COUNT set the walk
			// also starts there, so instances before the window count toward it. realStartTime
			// moves DAILY to the day before, so DAILY takes the start's own day.
			Date series_period = rrule_freq.equals(kRecurrenceFrequencyDaily) ? LangUtils
					.cc_dateByMovingToBeginningOfDay(new Date(this.start_ts)) : (Date) realStartTime(
					this.end_ts > 0 ? this.end_ts : this.start_ts, false)[0];
			// Non-DAILY series_period passes end_ts because realStartTime subtracts end_ts -
			// start_ts, which lands back on the start: an end at 11:00 minus one hour gives the
			// 10:00 start. The walk start only ever moves earlier, and a COUNT above MAX_INSTANCES
			// keeps the window start.
			if (rrule_count > 0 && rrule_count <= MAX_INSTANCES && current_date != null
					&& series_period.before(current_date))
				current_date = series_period;
			// With INTERVAL 1 every period is expanded, so the distance is not needed.
			if (rrule_interval != 1) {
				// Counts nextPeriod steps between the two period starts, positive when the window
				// period is later and negative when it is earlier. For WEEKLY INTERVAL=2, a window
				// five weeks after the start gives 5, so that week is skipped and week 6 is
				// expanded. Java's % keeps the sign, so -3 % 2 is -1 and only even distances
				// match.
				for (Date p = series_period; current_date != null && p != null
						&& p.before(current_date); p = nextPeriod(p))
					count_period++;
				for (Date p = current_date; p != null && p.before(series_period); p = nextPeriod(p))
					count_period--;
			}
			// The day walk below replaces dc with a new Calendar for each day, so every pass first
			// sets it again from current_date.
			Calendar dc = Calendar.getInstance(calendar.getTimeZone());
			boolean dobreak = false;
			// Each pass handles one period, a day, week, month or year starting at current_date.
			while (!dobreak
					&& current_date != null
					&& (rrule_count <= 0 || count < rrule_count) // RRULE count
					&& (count <= MAX_INSTANCES) // max instances safety check
					&& (rrule_until == null || current_date.getTime() <= rrule_until.getTime()) // RRULE until
					&& current_date.getTime() <= filter_end_ts) // until filter end reached
			{
				dc.setTime(current_date);
				int d = dc.get(Calendar.DAY_OF_MONTH);
				int m = dc.get(Calendar.MONTH);
				int y = dc.get(Calendar.YEAR);
				// These are reset for each period. current_pos is the 1-based position of the next
				// candidate time in this period, and old_pos keeps each candidate in order for
				// BYSETPOS.
				current_pos = 1;
				old_pos = new ArrayList<Date>();
				// Only every rrule_interval-th period is expanded, counted from the period holding
				// the series start. An INTERVAL of 0 makes this modulo throw
				// ArithmeticException.
				if (count_period % rrule_interval == 0) {
					// checkRule is a coarse test on the period's first date, such as BYMONTH for
					// MONTHLY; false skips the whole period but count_period still advances.
					if (checkRule(current_date)) {
						if (!rrule_freq.equals(kRecurrenceFrequencyDaily)) {

							Date period_begin = null;
							Date until = null;
							// WEEKLY spans a fixed 604,800,000 ms from the week's first day.
							// MONTHLY and YEARLY span from midnight on the 1st of the month or the
							// first day of the year to the same point one month or year later, in
							// the event zone.
							if (rrule_freq.equals(kRecurrenceFrequencyWeekly)) {
								period_begin = LangUtils.cc_dateByMovingToFirstDayOfWeek(current_date);
								until = LangUtils.dateByAddingTimeInterval(period_begin, 60 * 60 * 24
										* 7 * 1000);
							} else if (rrule_freq.equals(kRecurrenceFrequencyMonthly)) {
								dc.set(y, m, 1, 0, 0, 0);
								dc.set(Calendar.MILLISECOND, 0);
								period_begin = dc.getTime();

								dc.add(Calendar.MONTH, 1);
								until = dc.getTime();
							} else if (rrule_freq.equals(kRecurrenceFrequencyYearly)) {
								dc.set(y, 0, 1, 0, 0, 0);
								dc.set(Calendar.MILLISECOND, 0);
								period_begin = dc.getTime();

								dc.add(Calendar.YEAR, 1);
								until = dc.getTime();
							}

							// Steps one calendar day at a time in the event zone, starting at the
							// period's first day.
							for (Date it_date = period_begin; it_date != null && until != null
									&& it_date.getTime() < until.getTime(); dc = Calendar
									.getInstance(calendar.getTimeZone()), dc.setTime(it_date), dc
									.add(Calendar.DAY_OF_YEAR, 1), it_date = dc.getTime()) {
								long it_date_ts = it_date.getTime();
								// A filter_end_ts of 0 or less disables the filter-end check on
								// this line only.
								// With BYSETPOS the whole period is walked, since negative positions
								// count from its last candidate.
								if (LangUtils.isEmpty(rrule_bysetpos)
										&& ((rrule_until != null && it_date_ts > rrule_until.getTime())
										|| (filter_end_ts > 0 && it_date_ts > filter_end_ts)))
									break;
								if (checkDay(it_date)) {

									// Candidates come out in list order, hours outermost, then
									// minutes, then seconds. BYHOUR 9,17 with BYMINUTE 0 and
									// BYSECOND 0 gives 09:00:00 then 17:00:00, and BYSETPOS
									// positions count in this order across all days of the period.
									for (int h_it = 0; !dobreak && h_it < rrule_byhour.size(); h_it++) {
										for (int min_it = 0; !dobreak && min_it < rrule_byminute
												.size(); min_it++) {
											for (int s_it = 0; !dobreak && s_it < rrule_bysecond
													.size(); s_it++) {

												Calendar cc = Calendar.getInstance(calendar
														.getTimeZone());
												cc.setTime(it_date);
												cc.set(Calendar.HOUR_OF_DAY,
														LangUtils.parseInt(rrule_byhour.get(h_it), 0));
												cc.set(Calendar.MINUTE,
														LangUtils.parseInt(rrule_byminute.get(min_it), 0));
												cc.set(Calendar.SECOND,
														LangUtils.parseInt(rrule_bysecond.get(s_it), 0));
												cc.set(Calendar.MILLISECOND, 0);
												Date date_to_push = cc.getTime();
												long ts_to_push = date_to_push.getTime();

												// With BYSETPOS, a candidate whose position is not
												// listed is only numbered and recorded. Positions
												// are compared as strings, so a negative entry never
												// matches here and is handled after the walk. With
												// BYSETPOS 2, position 1 is only recorded and
												// position 2 goes on to be checked.
												if (LangUtils.isNotEmpty(rrule_bysetpos)
														&& !rrule_bysetpos.contains(String.valueOf(current_pos))) {
													current_pos++;
													old_pos.add(date_to_push);
												} else {
													// Past UNTIL or the filter end, with BYSETPOS the
													// candidate is still recorded so the negative pass
													// sees the full period; without BYSETPOS the whole
													// expansion stops.
													if ((rrule_until != null && ts_to_push > rrule_until
															.getTime()) || ts_to_push > filter_end_ts) {
														if (LangUtils.isNotEmpty(rrule_bysetpos)) {
															current_pos++;
															old_pos.add(date_to_push);
															continue;
														}
														dobreak = true;
														break;
													}
													// Add only dates >= startDate
													if (ts_to_push / 1000 >= start_ts / 1000) {
														// With no end date the duration is 0, so only instances
														// starting inside the window match.
														long betweenEnd = duration();
														// The start test above compares whole seconds
														// because candidates carry 0 ms, so a start at
														// 09:30:00.500 still keeps its 09:30:00 instance.
														// Here a one-hour instance at 09:00 is kept for a
														// window beginning at 09:30, since it ends at 10:00.
														if (ts_to_push <= filter_end_ts
																&& (ts_to_push + betweenEnd) >= filter_begin_ts) {
															occurences.add(date_to_push.getTime());
														}
														// count grows for instances outside the window too,
														// so COUNT limits the series rather than the
														// returned list.
														count++;
													}
													current_pos++;
													old_pos.add(date_to_push);

													if ((rrule_count > 0 && count >= rrule_count)
															|| (count >= MAX_INSTANCES)) {
														dobreak = true;
														break;
													}
												}

											}
										}
									}
								}
							}

							// Assumption: bysetpos in this case means
							// something like "last saturday of month"
							// In this case, we need to process bysetpos
							// separately
							if (rrule_bysetpos instanceof ArrayList) {
								for (int it_pos = 0; it_pos < rrule_bysetpos.size(); it_pos++) {
									int pos = LangUtils.parseInt(rrule_bysetpos.get(it_pos), 0);
									if (pos < 0) {
										pos = Math.abs(pos);
										ArrayList<Date> last_matching_dates = LangUtils
												.reverse(old_pos);
										// A position beyond the number of candidates, such as -6
										// with five, adds nothing.
										if (pos - 1 >= 0 && pos - 1 < last_matching_dates.size()) {
											Date matching_date = last_matching_dates.get(pos - 1);
											// Candidates before the series start or after UNTIL
											// are skipped and not counted; one outside the window
											// is counted but not returned.
											if (matching_date != null
													&& matching_date.getTime() >= this.start_ts
													&& (rrule_until == null || matching_date.getTime() <= rrule_until
															.getTime())) {
												if (matching_date.getTime() <= filter_end_ts
														&& matching_date.getTime() + duration() >= filter_begin_ts)
													occurences.add(matching_date.getTime());
												count++;
											}

											if ((rrule_count > 0 && count >= rrule_count)
													|| (count >= MAX_INSTANCES)) {
												break;
											}
										}
									}
								}
							}
						} else {

							// DAILY builds each candidate on the period's own day with the listed
							// times. Its day filtering is done by checkRule alone, since checkDay
							// is not called on this path.
							for (int h_it = 0; !dobreak && h_it < rrule_byhour.size(); h_it++) {
								for (int min_it = 0; !dobreak && min_it<rrule_byminute.size(); min_it++) {
									for (int s_it = 0; !dobreak && s_it<rrule_bysecond.size() ; s_it++) {

										dc.set(y, m, d, LangUtils.parseInt(rrule_byhour.get(h_it), 0),
												LangUtils.parseInt(rrule_byminute.get(min_it), 0),
												LangUtils.parseInt(rrule_bysecond.get(s_it), 0));
										dc.set(Calendar.MILLISECOND, 0);
										Date date_to_push = dc.getTime();
										long ts_to_push = date_to_push.getTime();

										if (LangUtils.isNotEmpty(rrule_bysetpos)
												&& rrule_bysetpos.contains(String
														.valueOf(current_pos))) {
											current_pos++;
											old_pos.add(date_to_push);
										} else {
											// Past UNTIL or the filter end the whole expansion
											// stops; DAILY has no later BYSETPOS pass over
											// recorded candidates.
											if ((rrule_until != null && ts_to_push > rrule_until
													.getTime()) || (ts_to_push > filter_end_ts)) {
												dobreak = true;
												break;
											}

										// Add only dates >= startDate
										if (ts_to_push >= this.start_ts) {
											long betweenEnd = duration();

											// Here the start test above compares full
											// milliseconds; the window overlap test is the same as
											// in the other branch.
											if (ts_to_push <= filter_end_ts
													&& (betweenEnd + ts_to_push) >= filter_begin_ts) {
												occurences.add(date_to_push.getTime());
											}
											count++;
										}
										current_pos++;
										old_pos.add(date_to_push);
										if ((rrule_count > 0 && count >= rrule_count)
												|| count >= MAX_INSTANCES) {
											dobreak = true;
											break;
										}
										}
									}
								}
							}

						}

					}
				}

				// Advances on every pass, expanded or skipped, so count_period stays the distance
				// from series_period; a null from nextPeriod ends the loop.
				count_period++;
				current_date = nextPeriod(current_date);
			}

			// The result is copied unchanged into a new list, in the order found.
			ArrayList<Long> occurrences_without_exdates = new ArrayList<Long>();

			for (int i = 0; i < occurences.size(); i++) {

				occurrences_without_exdates.add(occurences.get(i));

			}
			return occurrences_without_exdates;
		}
	}

	/**
	 * These are instance fields rather than locals, set fresh for each period of the solar walk
	 * and read by its BYSETPOS pass; two expansions running on one instance at once would share
	 * them.
	 */
	private ArrayList<Date> old_pos;
	private int current_pos;

	/**
	 * startDate must be non-null. A null endDate means no end, so end_ts is 0, and a null timeZone
	 * means the device default. The fields are set before parsing because addReccurenceRules reads
	 * start_date and the zone to fill defaults.
	 */
	public KiwiEventRecurrence(Date startDate, Date endDate, TimeZone timeZone, String rrule) {
		super();
		this.start_date = startDate;
		this.start_ts = startDate.getTime();
		this.end_ts = endDate == null ? 0 : endDate.getTime();
		if (timeZone == null)
			this.calendar = Calendar.getInstance();
		else
			this.calendar = Calendar.getInstance(timeZone);

		this.initReccurenceRules();
		this.addReccurenceRules(rrule);
	}

	/**
	 * The event's length for the window overlap tests: end minus start, clamped at 0, and 0 with
	 * no end date.
	 */
	private long duration() {
		return this.end_ts > 0 ? Math.max(0, this.end_ts - this.start_ts) : 0;
	}

	/**
	 * Returns {date}, or {date, Integer[]{lunarYear, lunarMonth, lunarDay}} when isLunar. The
	 * search starts at start minus (end_ts - start_ts), or at start with no end date, so an
	 * instance that began earlier but is
	 * still running is found. For example, a 1-hour event with start at 10:00 searches from 09:00.
	 * The date is then moved to the start of its period.
	 */
	private Object[] realStartTime(long start, boolean isLunar) {
		Object[] ret = null;
		if (isLunar)
			ret = new Object[2];
		else
			ret = new Object[1];

		int lunarYear = 0;
		int lunarMonth = 0;
		int lunarDay = 0;

		Date next = new Date(start - (this.end_ts > 0 ? this.end_ts - this.start_ts : 0));
		// WEEKLY, and non-lunar MONTHLY and YEARLY, snap to the period's first day, so nextPeriod
		// steps from here land on the same boundaries as series_period; any other FREQ leaves the
		// date unchanged.
		if (rrule_freq.equals(kRecurrenceFrequencyDaily)) {
			next = LangUtils.cc_dateByMovingToLastDay(next);
		} else if (rrule_freq.equals(kRecurrenceFrequencyWeekly)) {
			next = LangUtils.cc_dateByMovingToFirstDayOfTheCurrentWeek(next);
		} else if (rrule_freq.equals(kRecurrenceFrequencyMonthly)) {
			if (isLunar) {

				// The lunar conversions here use Calendar.getInstance() in the device default
				// zone. The lunar day comes from the series start, while the lunar year and month
				// come from the shifted search date.
				Calendar c = Calendar.getInstance();
				c.setTime(this.start_date);
				Lunar l = new Lunar(c);
				LogUtils.d("llllllllll lunar month bbbbb next = %s", next);
				lunarDay = l.getDay();

				c.setTime(next);
				Lunar ll = new Lunar(c);
				lunarYear = ll.getYear();
				lunarMonth = ll.getMonth();
				next = LangUtils.cc_dateByMovingToFirstDayOfCurrentLunarMonth(ll);

				LogUtils.d("llllllllll lunar month next = %s  y %s m %s day %s ", next, lunarYear,
						lunarMonth, lunarDay);

			} else {
				next = LangUtils.cc_dateByMovingToFirstDayOfTheCurrentMonth(next);
			}
		} else if (rrule_freq.equals(kRecurrenceFrequencyYearly)) {

			if (isLunar) {
				// For YEARLY both the lunar month and day come from the series start, and only the
				// lunar year comes from the search date.
				Calendar c = Calendar.getInstance();
				c.setTime(this.start_date);
				Lunar l = new Lunar(c);
				lunarMonth = l.getMonth();
				lunarDay = l.getDay();

				c.setTime(next);
				Lunar ll = new Lunar(c);
				lunarYear = ll.getYear();

				next = LangUtils.cc_dateByMovingToFirstDayOfCurrentLunarYear(ll);

				LogUtils.d("llllllllll lunar next = %s  y %s m %s day %s ", next, lunarYear,
						lunarMonth, lunarDay);
			} else {
				next = LangUtils.cc_dateByMovingToFirstDayOfTheCurrentYear(next);
				LogUtils.d("llllllllll yearly date  next = %s", next);
			}

		}

		// ret[0] is always set. ret[1] exists only for isLunar and holds zeros for DAILY and
		// WEEKLY.
		ret[0] = next;
		if (isLunar) {
			Integer[] ymd = new Integer[] { lunarYear, lunarMonth, lunarDay };
			ret[1] = ymd;
		}

		return ret;
	}

	/**
	 * Returns the start of the following day, week, month or year as LangUtils computes it, and
	 * null for any other FREQ, which ends the walks in allOccurencesSince.
	 */
	public Date nextPeriod(Date date) {

		Date next = null;
		if (rrule_freq.equals(kRecurrenceFrequencyDaily)) {
			next = LangUtils.cc_dateByMovingToFollowingDay(date);
		} else if (rrule_freq.equals(kRecurrenceFrequencyWeekly)) {
			next = LangUtils.cc_dateByMovingToFirstDayOfTheFollowingWeek(date);
		} else if (rrule_freq.equals(kRecurrenceFrequencyMonthly)) {
			next = LangUtils.cc_dateByMovingToFirstDayOfTheFollowingMonth(date);
		} else if (rrule_freq.equals(kRecurrenceFrequencyYearly)) {
			next = LangUtils.cc_dateByMovingToFirstDayOfTheFollowingYear(date);
		}
		return next;

	}

	/**
	 * Builds a new recurrence from getRule text, so BYHOUR, BYMINUTE and BYSECOND are recomputed
	 * from the new start. A BYDAY, BYMONTHDAY or BYMONTH filled from the old start is in the text
	 * and is kept.
	 */
	public KiwiEventRecurrence copyWithBeginDate(Date date, Date endDate) {
		KiwiEventRecurrence recurrence = new KiwiEventRecurrence(date, endDate, this.getTimeZone(),
				this.getRule());
		return recurrence;
	}

	/**
	 * Estimated end of the series in ms. It is Long.MAX_VALUE when neither COUNT nor UNTIL is set,
	 * otherwise the smaller of UNTIL and start plus (COUNT - 1) periods of INTERVAL. For example,
	 * DAILY with COUNT=3 gives start + 2 days. A frequency outside the four leaves the count estimate at 0,
	 * so only UNTIL applies.
	 */
	public long lastOccurrenceDateTime() {

		if (rrule_count <= 0 && rrule_until == null) {
			return kRecurrenceOcurrTimeLastest;
		}

		long lastTime_until = 0;
		long lastTime_count = 0;
		if (rrule_until != null) {
			lastTime_until = rrule_until.getTime();
		}
		if (rrule_count > 0) {
			// The first instance is the start itself, so COUNT=n adds n - 1 steps and COUNT=1
			// gives the start.
			int count = LangUtils.max(0, rrule_count - 1);
			long interval = 0;

			if (rrule_freq.equals("DAILY")) {
				interval = 60 * 60 * 24 * 1000;

			} else if (rrule_freq.equals("WEEKLY")) {
				interval = 60 * 60 * 24 * 7 * 1000;

			} else if (rrule_freq.equals("MONTHLY")) {
				// A month is taken as 31 days and a year as 366, so the estimate can fall after
				// the real last instance: MONTHLY COUNT=3 gives start plus 62 days.
				interval = 60 * 60 * 24 * 31 * 1000L;
			} else if (rrule_freq.equals("YEARLY")) {
				interval = 60 * 60 * 24 * 366 * 1000L;
			}

			// count * rrule_interval is int arithmetic, widened to long only when multiplied by
			// interval.
			if (interval != 0)
				lastTime_count = start_date.getTime() + count * rrule_interval * interval;

		}

		// 0 stands for an unset value in both estimates.
		if (lastTime_until == 0 && lastTime_count == 0) {
			return kRecurrenceOcurrTimeLastest;
		}

		if (lastTime_until == 0) {
			return LangUtils.min(Long.MAX_VALUE, lastTime_count);
		}

		if (lastTime_count == 0) {
			return LangUtils.min(Long.MAX_VALUE, lastTime_until);
		}

		return LangUtils.min(Long.MAX_VALUE, LangUtils.min(lastTime_count, lastTime_until));

	}

	/**
	 * Tests one day against BYMONTH, BYDAY, BYMONTHDAY and, for YEARLY, BYYEARDAY in the event
	 * zone, returning false at the first part that fails. It decides which days of a WEEKLY,
	 * MONTHLY or YEARLY period get instances.
	 */
	public boolean checkDay(Date date) {
		Calendar dc = Calendar.getInstance(calendar.getTimeZone());
		dc.setTime(date);
		int d = dc.get(Calendar.DAY_OF_MONTH);
		int m = dc.get(Calendar.MONTH);
		int y = dc.get(Calendar.YEAR);

		// ----
		String day = dayFromNoDay(dc.get(Calendar.DAY_OF_WEEK));

		// ---- check BYMONTH rule
		if (LangUtils.isNotEmpty(rrule_bymonth)) {
			// BYMONTH holds 1-based months as strings, so Calendar index 2 is checked as "3".
			if (!rrule_bymonth.contains(LangUtils.format("%d", m + 1))) {
				return false;
			}
		}

		boolean is_weekly = rrule_freq.equals(kRecurrenceFrequencyWeekly);

		// ---- check BYDAY rule
		if (LangUtils.isNotEmpty(rrule_byday)) {
			// WEEKLY compares plain codes, so an entry with an ordinal such as "2MO" never matches
			// a day.
			if (is_weekly) {
				if (!rrule_byday.contains(day)) {
					return false;
				}
			} else {

				boolean found = false;
				// Otherwise an entry may carry an ordinal before the code: "-1FR" splits into -1
				// and "FR", and "MO" gives 0, meaning every Monday of the month. The day matches
				// if findWeeksDay returns a Date on the same calendar day in the event zone.
				Pattern p = Pattern.compile("([A-Z]+)", Pattern.CASE_INSENSITIVE);
				for (int it_wd = 0; it_wd < rrule_byday.size(); it_wd++) {

					String byday = rrule_byday.get(it_wd);
					Matcher mather = p.matcher(byday);

					int str_number = 0;
					String str_day = "";
					// The code runs from the first letter to the end of the entry, and the prefix
					// before it is the ordinal, parsed with a default of 0: "2TU" gives 2 and
					// "TU". Ordinals count within the date's month, YEARLY included.
					if (mather.find()) {
						str_day = byday.substring(mather.start());
						str_number = LangUtils.parseInt(byday.substring(0, mather.start()), 0);
					} else {
						str_day = byday;
					}
					// An unknown code maps to 0 in noDayFromDay and matches no weekday, so the
					// list comes back empty.
					ArrayList<Date> matching_dates = findWeeksDay(y, m, str_number, str_day);

					for (Date dd : matching_dates) {
						Calendar mc = Calendar.getInstance(calendar.getTimeZone());
						mc.setTime(dd);
						if (mc.get(Calendar.YEAR) == y && mc.get(Calendar.MONTH) == m
								&& mc.get(Calendar.DAY_OF_MONTH) == d) {
							found = true;
							break;
						}
					}

				}
				if (!found) {
					return false;
				}

			}
		}

		// ---- check BYMONTHDAY rule
		if (!is_weekly && LangUtils.isNotEmpty(rrule_bymonthday)) {

			Calendar ca = Calendar.getInstance(calendar.getTimeZone());
			ca.add(Calendar.MONTH, m);

			// d_neg counts from the month end: in a 30-day month the 30th is -1 and the 29th is
			// -2, so BYMONTHDAY -1 means the last day. An entry of 0 matches neither form.
			int month_days_count = dc.getActualMaximum(Calendar.DAY_OF_MONTH);
			int d_neg = d - 1 - month_days_count;

			boolean found = false;
			for (int it_md = 0; it_md < rrule_bymonthday.size(); it_md++) {
				int md = LangUtils.parseInt(rrule_bymonthday.get(it_md), 0);
				if (d == md || d_neg == md) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}

		boolean is_yearly = rrule_freq.equals(kRecurrenceFrequencyYearly);
		// ---- check BYYEARDAY rule
		if (is_yearly) {
			if (LangUtils.isNotEmpty(rrule_byyearday)) {
				Calendar ca = Calendar.getInstance(calendar.getTimeZone());
				// Both dates are moved to the start of their day and the gap is rounded, so a 23-
				// or 25-hour day still gives a whole number. The first day of the year is 0 and
				// matches BYYEARDAY 1, and only positive year days can match.
				ca.set(y, 0, 1, 0, 0, 0);
				dc.set(Calendar.MILLISECOND, 0);
				Date yearBegin = ca.getTime();

				// On ramene ca au debut de la journee
				int dayOff = (int) Math.round((double) (LangUtils.cc_dateByMovingToBeginningOfDay(date).getTime() - LangUtils
						.cc_dateByMovingToBeginningOfDay(yearBegin).getTime()) / (24 * 3600 * 1000));

				for (int it_yd = 0; it_yd < rrule_byyearday.size(); it_yd++) {
					int year_day = LangUtils.parseInt(rrule_byyearday.get(it_yd), 0);
					if (year_day > 0 && dayOff == (year_day - 1)) {
						return true;
					}
				}
				return false;
			}
		}

		return true;
	}

	/**
	 * A coarse test on a period's first date. DAILY checks BYMONTH, BYMONTHDAY and BYDAY codes,
	 * with month days compared as strings so only plain positive values match. WEEKLY checks
	 * BYMONTH and BYMONTHDAY against the week's first day only, and MONTHLY checks BYMONTH. YEARLY
	 * always passes, and any other FREQ always fails.
	 */
	public boolean checkRule(Date date) {
		Calendar ca = Calendar.getInstance(calendar.getTimeZone());
		ca.setTime(date);

		int week_day = ca.get(Calendar.DAY_OF_WEEK);
		String day = dayFromNoDay(week_day);
		int d = ca.get(Calendar.DAY_OF_MONTH);
		int m = ca.get(Calendar.MONTH);

		boolean res = false;
		if (rrule_freq.equals(kRecurrenceFrequencyDaily)) {
			res = (LangUtils.isEmpty(rrule_bymonth) || rrule_bymonth.contains(String.valueOf(m + 1)))
					&& (LangUtils.isEmpty(rrule_bymonthday) || rrule_bymonthday.contains(String
							.valueOf(d)))
					&& (LangUtils.isEmpty(rrule_byday) || rrule_byday.contains(day));
		} else if (rrule_freq.equals(kRecurrenceFrequencyWeekly)) {
			res = (LangUtils.isEmpty(rrule_bymonth) || rrule_bymonth.contains(String.valueOf(m + 1)))
					&& (LangUtils.isEmpty(rrule_bymonthday) || rrule_bymonthday.contains(String
							.valueOf(d)));
		} else if (rrule_freq.equals(kRecurrenceFrequencyMonthly)) {
			res = (LangUtils.isEmpty(rrule_bymonth) || rrule_bymonth.contains(String.valueOf(m + 1)));
		} else if (rrule_freq.equals(kRecurrenceFrequencyYearly)) {
			res = true;
		}
		return res;

	}

	/**
	 * Builds a short Chinese label: the frequency or "every N units" part first, then the weekday
	 * list. A WEEKLY rule with INTERVAL 1 and five days without SA or SU gives the workday label
	 * alone. Frequencies outside the four fall through to the yearly label.
	 */
	public String summary() {

		StringBuilder repeat = new StringBuilder();

		boolean stopParsingByDay = false;
		if (rrule_interval == 1) {

			// The && stops before size() unless FREQ is WEEKLY.
			if (rrule_freq.equals(kRecurrenceFrequencyWeekly) && rrule_byday.size() == 5
					&& !rrule_byday.contains("SU") && !rrule_byday.contains("SA")) {
				repeat.append("工作日");
				stopParsingByDay = true;
			} else {

				repeat.append(rrule_freq.equals(kRecurrenceFrequencyDaily) ? "每天" : rrule_freq
						.equals(kRecurrenceFrequencyWeekly) ? "每周" : rrule_freq
						.equals(kRecurrenceFrequencyMonthly) ? "每月" : "每年");
			}
		} else {
			String s = rrule_freq.equals(kRecurrenceFrequencyDaily) ? "天" : rrule_freq
					.equals(kRecurrenceFrequencyWeekly) ? "周" : rrule_freq
					.equals(kRecurrenceFrequencyMonthly) ? "月" : "年";
			repeat.append(LangUtils.format("每个 %d %s", rrule_interval, s));
		}

		if (LangUtils.isNotEmpty(rrule_byday) && !stopParsingByDay) {
			// Seven codes give the every-day label and five without SA or SU give the workday
			// label. Otherwise each name loses its first character, so WEEKLY MO,WE gives "每周"
			// followed by "一、三".
			if (rrule_byday.size() == 7) {
				repeat.append("每天");
			} else if (rrule_byday.size() == 5 && !rrule_byday.contains("SU")
					&& !rrule_byday.contains("SA")) {
				repeat.append("工作日");
			} else {
				for (int i = 0; i < rrule_byday.size(); i++) {
					String day = rrule_byday.get(i);

					LogUtils.d("ddddddfullWeekdayNameFromAbbreviation(day):%s",
							(fullWeekdayNameFromAbbreviation(day)));
					repeat.append(fullWeekdayNameFromAbbreviation(day).substring(1));
					if (i < rrule_byday.size() - 1)
						repeat.append("、");
				}
			}

		}

		if (LangUtils.isNotEmpty(rrule_byyearday)) {

		}

		if (LangUtils.isNotEmpty(rrule_bysetpos)) {

		}

		if (LangUtils.isNotEmpty(rrule_bymonthday)) {

		}

		if (LangUtils.isNotEmpty(rrule_bymonth)) {

		}

		return repeat.toString();
	}

	/**
	 * Turns an entry such as "2TU" into an ordinal plus a Chinese weekday name. Only the first run
	 * of letters forms the code, and the digits before it form the ordinal; with no letters the
	 * name is "".
	 */
	private String fullWeekdayNameFromAbbreviation(String name) {
		Pattern p = Pattern.compile("([A-Z]+)", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(name);

		int str_number = 0;
		String str_day = "";
		if (m.find()) {
			str_day = name.substring(m.start(), m.end());
			str_number = LangUtils.parseInt(name.subSequence(0, m.start()), 0);
		}

		String numStr = "";
		int value = str_number;
		if (value > 0) {
			// Ordinals ending in 11, 12 or 13 take "th", and otherwise the last digit picks the
			// suffix: 2 gives "2nd", 12 gives "12th" and 21 gives "21st".
			switch (value % 100 / 10 == 1 ? 0 : value % 10) {
			case 1:
				numStr = LangUtils.format("%dst", value);
				break;
			case 2:
				numStr = LangUtils.format("%dnd", value);
				break;
			case 3:
				numStr = LangUtils.format("%drd", value);
				break;
			default:
				numStr = LangUtils.format("%dth", value);
				break;
			}

		}

		String dayname = "";
		if (str_day.equalsIgnoreCase("SU"))
			dayname = "周日";
		else if (str_day.equalsIgnoreCase("MO"))
			dayname = "周一";
		else if (str_day.equalsIgnoreCase("TU"))
			dayname = "周二";
		else if (str_day.equalsIgnoreCase("WE"))
			dayname = "周三";
		else if (str_day.equalsIgnoreCase("TH"))
			dayname = "周四";
		else if (str_day.equalsIgnoreCase("FR"))
			dayname = "周五";
		else if (str_day.equalsIgnoreCase("SA"))
			dayname = "周六";

		if (LangUtils.isNotEmpty(numStr))
			dayname = LangUtils.format("%s %s", numStr, dayname);
		return dayname;
	}

	/**
	 * Maps a Calendar DAY_OF_WEEK constant to its two-letter rule code; any other value gives "".
	 */
	private String dayFromNoDay(int day) {
		String s = "";
		switch (day) {
		case Calendar.SUNDAY:
			s = "SU";
			break;
		case Calendar.MONDAY:
			s = "MO";
			break;
		case Calendar.TUESDAY:
			s = "TU";
			break;
		case Calendar.WEDNESDAY:
			s = "WE";
			break;
		case Calendar.THURSDAY:
			s = "TH";
			break;
		case Calendar.FRIDAY:
			s = "FR";
			break;
		case Calendar.SATURDAY:
			s = "SA";
			break;
		}
		return s;
	}

	/**
	 * The inverse of dayFromNoDay, ignoring case. An empty or unknown code gives 0, which equals
	 * no Calendar weekday, since those run from 1 to 7.
	 */
	public int noDayFromDay(String day) {
		int i = 0;
		if (!LangUtils.isEmpty(day)) {
			if (day.equalsIgnoreCase("SU")) {
				i = Calendar.SUNDAY;
			} else if (day.equalsIgnoreCase("MO")) {
				i = Calendar.MONDAY;
			} else if (day.equalsIgnoreCase("TU")) {
				i = Calendar.TUESDAY;
			} else if (day.equalsIgnoreCase("WE")) {
				i = Calendar.WEDNESDAY;
			} else if (day.equalsIgnoreCase("TH")) {
				i = Calendar.THURSDAY;
			} else if (day.equalsIgnoreCase("FR")) {
				i = Calendar.FRIDAY;
			} else if (day.equalsIgnoreCase("SA")) {
				i = Calendar.SATURDAY;
			}
		}
		return i;
	}

	/**
	 * Returns the dates in the given month (0-based Calendar index) that fall on week_day. An
	 * ordinal above 0 gives that occurrence (2 is the second), and 0 gives all of them. A negative
	 * ordinal counts from the month end.
	 */
	public ArrayList<Date> findWeeksDay(int year, int month, int ordinal, String week_day) {
		int week_day_n = noDayFromDay(week_day);

		ArrayList<Date> dates = new ArrayList<Date>();
		if (ordinal >= 0) {
			if (month >= 0) {
				// Walks the month's own days, so no date falls in a neighbouring month.
				Calendar dc = Calendar.getInstance(calendar.getTimeZone());
				// clear() zeroes the milliseconds too, so each returned date is exactly midnight
				// in the event zone.
				dc.clear();
				dc.set(year, month, 1, 0, 0, 0);
				int month_days_count = dc.getActualMaximum(Calendar.DAY_OF_MONTH);
				int count = 0;
				for (int i = 1; i <= month_days_count; i++) {
					dc.set(Calendar.DAY_OF_MONTH, i);
					if (dc.get(Calendar.DAY_OF_WEEK) == week_day_n) {
						count++;
						if (ordinal == 0 || count == ordinal)
							dates.add(dc.getTime());
					}
				}
			}
		} else if (month >= 0) {
			Date date;
			int nth = Math.abs(ordinal);
			Calendar c = Calendar.getInstance(calendar.getTimeZone());
			// Day 0 of the next month rolls back to the last day of this month under the default
			// lenient Calendar, and the walk then goes backward to the 1st.
			c.set(year, month + 1, 0, 0, 0, 0); // current month last day
			date = c.getTime();

			c.set(year, month, 1, 0, 0, 0); // current month first day
			long begin_month_ts = c.getTimeInMillis();

			int count = 0;
			while (date.getTime() >= begin_month_ts) {
				Calendar dc = Calendar.getInstance(calendar.getTimeZone());
				dc.setTime(date);

				// Matches are counted from the month end, so -1 keeps the last such weekday and -2
				// the one before it.
				if (dc.get(Calendar.DAY_OF_WEEK) == week_day_n) {
					count++;
					if (nth == 0 || count == nth) {
						dates.add(date);
					}
				}
				// previous day
				dc.add(Calendar.DAY_OF_MONTH, -1);
				date = dc.getTime();
			}

		}
		return dates;
	}

}
