package com.draviria.view.timepicker;

/**
 * Wheel labels of the date pickers. The lunar month and day names are also the texts that
 * {@link com.draviria.utils.Lunar} returns and that R.string.lunar_month1..12 and
 * R.string.lunar_day1..30 hold, so the pickers can map a label back to its number.
 */
public class PickerConstant {

	/** Minute wheel, 5-minute steps; each label is parsed back to its minute. */
	public static String[] mMinDisplayValues = { "00", "05", "10", "15", "20", "25", "30", "35",
			"40", "45", "50", "55" };

	/** Blank label of the placeholder wheels. */
	public static String[] nullsStrings = { "" };

	/** Index 0 is lunar month 1. */
	public static String[] mLunarMonthDisplayValues = { "正月", "二月", "三月", "四月", "五月", "六月",
			"七月", "八月", "九月", "十月", "冬月", "腊月" };

	/** Index 0 is lunar day 1. */
	public static String[] mLunarDayDisplayValues30Days = { "初一", "初二", "初三", "初四", "初五", "初六",
			"初七", "初八", "初九", "初十", "十一", "十二", "十三", "十四", "十五", "十六", "十七", "十八", "十九",
			"二十", "廿一", "廿二", "廿三", "廿四", "廿五", "廿六", "廿七", "廿八", "廿九", "三十" };

	public static String[] mLunarDayDisplayValues29Days = { "初一", "初二", "初三", "初四", "初五", "初六",
			"初七", "初八", "初九", "初十", "十一", "十二", "十三", "十四", "十五", "十六", "十七", "十八", "十九",
			"二十", "廿一", "廿二", "廿三", "廿四", "廿五", "廿六", "廿七", "廿八", "廿九" };

	/** Index 0 is solar, 1 is lunar. */
	public static String[] solarOrLunarDisplayValues = { "公历", "农历" };
}
