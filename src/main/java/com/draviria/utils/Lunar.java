package com.draviria.utils;

import com.draviria.view.timepicker.PickerConstant;
import com.nlf.calendar.LunarMonth;
import com.nlf.calendar.Solar;

import java.util.Calendar;
import java.util.Date;

/**
 * The Chinese lunar date of one solar day (the day fields of the Calendar it is given). The
 * calendar arithmetic is done by the cn.6tail lunar library. Month and day names come from
 * PickerConstant; holiday and solar-term names equal the string resources they are compared
 * with (R.string.chunjie, yuan_title, ..., lichun_title, ..., yuandan, ...).
 */
public class Lunar {

	private static final String LEAP = "闰";

	/** Lunar holidays as month * 100 + day. New Year's Eve (除夕) is the last day of month 12. */
	private static final int[] CHINESE_HOLIDAY_DAYS = { 101, 115, 202, 505, 707, 715, 815, 909, 1208 };
	private static final String[] CHINESE_HOLIDAY_NAMES = { "春节", "元宵节", "龙抬头", "端午节", "七夕",
			"中元节", "中秋节", "重阳节", "腊八节" };
	private static final String NEW_YEARS_EVE = "除夕";

	/** Fixed-date solar holidays as month * 100 + day. */
	private static final int[] DATE_HOLIDAY_DAYS = { 101, 214, 308, 312, 401, 501, 504, 601, 701, 801,
			910, 1001, 1031, 1101, 1111, 1224, 1225 };
	private static final String[] DATE_HOLIDAY_NAMES = { "元旦", "情人节", "妇女节", "植树节", "愚人节",
			"劳动节", "青年节", "儿童节", "建党节", "建军节", "教师节", "国庆节", "万圣夜", "万圣节", "光棍节", "平安夜",
			"圣诞节" };

	private com.nlf.calendar.Lunar mLunar;
	private int mSolarYear;
	private int mSolarMonthDay;

	public Lunar(Calendar solar) {
		setCalendar(solar);
	}

	public void setCalendar(Calendar solar) {
		mLunar = toLunar(solar);
		mSolarYear = solar.get(Calendar.YEAR);
		mSolarMonthDay = (solar.get(Calendar.MONTH) + 1) * 100 + solar.get(Calendar.DAY_OF_MONTH);
	}

	private static com.nlf.calendar.Lunar toLunar(Calendar solar) {
		return Solar.fromYmd(solar.get(Calendar.YEAR), solar.get(Calendar.MONTH) + 1,
				solar.get(Calendar.DAY_OF_MONTH)).getLunar();
	}

	/**
	 * Days (29 or 30) of the ordinary, non-leap lunar month 1..12, or 0 when there is no such month.
	 */
	public static int monthDays(int lunarYear, int lunarMonth) {
		if (lunarMonth < 1 || lunarMonth > 12) {
			return 0;
		}
		LunarMonth month = LunarMonth.fromYm(lunarYear, lunarMonth);
		return month == null ? 0 : month.getDayCount();
	}

	/**
	 * The solar day, at 00:00 in the default time zone, of a day of the ordinary (non-leap) lunar
	 * month 1..12, or null when that day does not exist (e.g. day 30 of a 29-day month).
	 */
	public static Calendar toSolar(int lunarYear, int lunarMonth, int lunarDay) {
		if (lunarDay < 1 || lunarDay > monthDays(lunarYear, lunarMonth)) {
			return null;
		}
		return toCalendar(com.nlf.calendar.Lunar.fromYmd(lunarYear, lunarMonth, lunarDay).getSolar());
	}

	private static Calendar toCalendar(Solar solar) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(solar.getYear(), solar.getMonth() - 1, solar.getDay());
		return c;
	}

	public int getYear() {
		return mLunar.getYear();
	}

	/** 1..12; a leap month has the number of the month it follows. */
	public int getMonth() {
		return Math.abs(mLunar.getMonth());
	}

	public int getDay() {
		return mLunar.getDay();
	}

	public int getLunarYear() {
		return getYear();
	}

	public int getLunarMonth() {
		return getMonth();
	}

	public int getLunarDay() {
		return getDay();
	}

	private boolean isLeap() {
		return mLunar.getMonth() < 0;
	}

	private static String monthName(int month) {
		return PickerConstant.mLunarMonthDisplayValues[month - 1];
	}

	private static String dayName(int day) {
		return PickerConstant.mLunarDayDisplayValues30Days[day - 1];
	}

	/** e.g. "四月", or "闰四月" in a leap month. */
	public String getLunarMonthString() {
		return (isLeap() ? LEAP : "") + monthName(getMonth());
	}

	/** e.g. "初五". */
	public String getLunarDayString() {
		return dayName(getDay());
	}

	/** e.g. "闰四月初五". */
	public String getMonthAndDay() {
		return getLunarMonthString() + getLunarDayString();
	}

	/** e.g. "四月初五", also in a leap month. */
	public String getMonthAndDayNotLeap() {
		return monthName(getMonth()) + getLunarDayString();
	}

	/** Lunar month name of the given solar day, without "闰"; one of the month wheel labels. */
	public String GetMonthNotLeap(Calendar solar) {
		return monthName(Math.abs(toLunar(solar).getMonth()));
	}

	/** Lunar day name of the given solar day; one of the day wheel labels. */
	public String GetDay(Calendar solar) {
		return dayName(toLunar(solar).getDay());
	}

	/** Lunar holiday name, or "". Days of leap months have none. */
	public String getChineseHoliday() {
		if (isLeap()) {
			return "";
		}
		if (getMonth() == 12 && getDay() == monthDays(getYear(), 12)) {
			return NEW_YEARS_EVE;
		}
		return find(CHINESE_HOLIDAY_DAYS, CHINESE_HOLIDAY_NAMES, getMonth() * 100 + getDay());
	}

	/** Fixed-date solar holiday name, or "". */
	public String getDateHoliday() {
		return find(DATE_HOLIDAY_DAYS, DATE_HOLIDAY_NAMES, mSolarMonthDay);
	}

	/** Name of the solar term that falls on this day (e.g. "立春", "清明"), or "". */
	public String getChineseTwentyFourDay() {
		return mLunar.getJieQi();
	}

	private static String find(int[] days, String[] names, int monthDay) {
		for (int i = 0; i < days.length; i++) {
			if (days[i] == monthDay) {
				return names[i];
			}
		}
		return "";
	}

	/** Gan-Zhi name of the lunar year, e.g. "甲午". */
	public String cyclicalYear() {
		return mLunar.getYearInGanZhi();
	}

	public String cyclicalMon() {
		return mLunar.getMonthInGanZhi();
	}

	public String cyclicalDay() {
		return mLunar.getDayInGanZhi();
	}

	/** Zodiac animal of the lunar year, e.g. "马". */
	public String animalsYear() {
		return mLunar.getYearShengXiao();
	}

	/** 00:00 of the 立春 day in the solar year of this day. */
	public Date getLichunDate() {
		return toCalendar(Solar.fromYmd(mSolarYear, 6, 1).getLunar().getJieQiTable().get("立春")).getTime();
	}

	/** Text of the month grid cell: the month name on the first of a lunar month, else the day name. */
	@Override
	public String toString() {
		return getDay() == 1 ? getLunarMonthString() : getLunarDayString();
	}
}
