/*
 * Seeds the calendar database with built-in all-day holiday events for a fixed list of dates.
 * addLeadHolidays starts a background thread that parses the two date tables, deletes every stored
 * row of either holiday type, then builds one event per date and inserts them all in one
 * transaction. Titles and descriptions come from two string tables filled from app resources when
 * the class loads. These tables line up by position with the date tables, so editing any table
 * means shifting the matching indices and the loop bounds in excuteAdd. A preference flag is saved
 * only when every built event inserts.
 */
package com.draviria.utils;

import cn.teltelix.calendar.R;

import com.draviria.event.KiwiEvent;
import com.draviria.manager.KiwiManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AddHolidayEventsHelper {
	/**
	 * Shared parser for the "yyyy-MM-dd" strings. It parses in the default time zone, so each date
	 * lands at local midnight. Because it is static, every worker thread started by
	 * addLeadHolidays uses this same instance.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * 159 dates in four sections of 69, 24, 12 and 54 entries. Each section splits into three
	 * equal consecutive runs, and the k-th entry of every run shares one TITLE_DESC row. For
	 * example, entries 0, 23 and 46 are "2013-02-04", "2014-02-04" and "2015-02-04", and all three
	 * take row 0. The loops in excuteAdd hard-code these section sizes.
	 */
	private final static String[] mLunarHoliday = { 
		"2013-02-04","2013-02-18","2013-03-05","2013-03-20","2013-04-20",
		"2013-05-05","2013-05-21","2013-06-05","2013-06-21","2013-07-07","2013-07-23","2013-08-07","2013-08-23"
		,"2013-09-07","2013-09-23","2013-10-08","2013-10-23","2013-11-07","2013-11-22"
		,"2013-12-07","2013-12-22","2014-01-05","2014-01-20","2014-02-04","2014-02-19","2014-03-05","2014-03-21",
		"2014-04-20","2014-05-05","2014-05-21","2014-06-06","2014-06-21","2014-07-07","2014-07-23","2014-08-07",
		"2014-08-23","2014-09-08","2014-09-23","2014-10-08","2014-10-23","2014-11-07","2014-11-22","2014-12-07","2014-12-22",
		"2015-01-06","2015-01-20","2015-02-04","2015-02-19",
		"2015-03-06","2015-03-21","2015-04-20","2015-05-06","2015-05-21","2015-06-06","2015-06-22","2015-07-07","2015-07-23",
		"2015-08-08","2015-08-23","2015-09-08","2015-09-23","2015-10-08","2015-10-24","2015-11-08","2015-11-22","2015-12-07",
		"2015-12-22","2016-01-06","2016-01-20",
		
		"2013-02-10","2013-02-24","2013-04-04","2013-06-12","2013-08-13","2013-09-19","2013-10-13","2014-01-30","2014-01-31",
		"2014-02-14","2014-04-05","2014-06-02","2014-08-02","2014-09-08","2014-10-02",
		"2015-02-18","2015-02-19","2015-03-05","2015-04-05","2015-06-20","2015-08-20","2015-09-27","2015-10-21",
		"2016-02-07",
		
		//特殊节日
		"2013-07-01","2013-12-20","2013-09-18","2013-10-31",
		"2014-07-01","2014-12-20","2014-09-18","2014-10-31",
		"2015-07-01","2015-12-20","2015-09-18","2015-10-31",
		
		//世界节日
		"2013-01-01","2013-02-14","2013-03-08","2013-03-12","2013-04-01","2013-05-01","2013-05-04","2013-05-12","2013-06-01",
		"2013-06-16","2013-08-01","2013-09-10","2013-10-01","2013-11-01","2013-11-11","2013-11-28","2013-12-24","2013-12-25",
		"2014-01-01","2014-02-14","2014-03-08","2014-03-12","2014-04-01","2014-05-01","2014-05-04","2014-05-11","2014-06-01",
		"2014-06-22","2014-08-01","2014-09-10","2014-10-01","2014-11-01","2014-11-11","2014-11-27","2014-12-24","2014-12-25",
		"2015-01-01","2015-02-14","2015-03-08","2015-03-12","2015-04-01","2015-05-01","2015-05-04",
		"2015-05-10","2015-06-01","2015-06-21","2015-08-01","2015-09-10","2015-10-01","2015-11-01","2015-11-11","2015-11-26","2015-12-24",
		"2015-12-25"
	};
	
	/**
	 * Fifteen dates as five consecutive triples, one triple per NEW_TITLE_DESC entry. excuteAdd
	 * reads year i of entry k at index 3k+i, so "2013-08-21", "2014-08-10" and "2015-08-28" all
	 * take NEW_TITLE_DESC[1].
	 */
	private static String[] mNewAddLunarHoliday = {
		"2013-03-13","2014-03-02","2015-03-21",
		
		"2013-08-21","2014-08-10","2015-08-28",
		
		"2013-01-19","2014-01-08","2015-01-27",
		
		"2013-07-01","2014-07-01","2015-07-01",
		
		"2013-10-31","2014-10-31","2015-10-31"
	};
	
	/**
	 * Titles only, in the same order as the triples in mNewAddLunarHoliday. The strings are looked
	 * up once during class initialization, so the class must first be used only after KiwiManager
	 * can supply its application context, and later resource changes are not picked up.
	 */
	public final static String[] NEW_TITLE_DESC = {
		KiwiManager.getApplicationContext().getString(R.string.longtaitou),
		KiwiManager.getApplicationContext().getString(R.string.zhongyuanjie),
		KiwiManager.getApplicationContext().getString(R.string.labajie),
		KiwiManager.getApplicationContext().getString(R.string.jiandangjie),
		KiwiManager.getApplicationContext().getString(R.string.wanshengye)
	};
	
	/**
	 * 53 rows of {title, description}. Rows 0-22 belong to the first section of mLunarHoliday,
	 * 23-30 to the second, 31-34 to the third and 35-52 to the fourth. The first 35 descriptions
	 * join a notice string and a details string with a blank line between them, and the last 18
	 * are empty. Rows 31-34 are also used as String.format patterns in excuteAdd.
	 */
	public final static String[][] TITLE_DESC = {
		//24节气
		{KiwiManager.getApplicationContext().getString(R.string.lichun_title),KiwiManager.getApplicationContext().getString(R.string.lichun_detail_noti)+
				"\n\n"+KiwiManager.getApplicationContext().getString(R.string.lichun_details1)},
		{KiwiManager.getApplicationContext().getString(R.string.yushui_title),KiwiManager.getApplicationContext().getString(R.string.yushui_detail_noti)+
				"\n\n"+KiwiManager.getApplicationContext().getString(R.string.yushui_details1)},
		{KiwiManager.getApplicationContext().getString(R.string.jingzhe_title),KiwiManager.getApplicationContext().getString(R.string.jingzhe_details_noti)+
				"\n\n"+KiwiManager.getApplicationContext().getString(R.string.jingzhe_details1)},
		{KiwiManager.getApplicationContext().getString(R.string.chunfen_title),KiwiManager.getApplicationContext().getString(R.string.chunfen_detail_noti)+
				"\n\n"+KiwiManager.getApplicationContext().getString(R.string.chunfen_details1)},
		{KiwiManager.getApplicationContext().getString(R.string.guyu_title),KiwiManager.getApplicationContext().getString(R.string.guyu_detail_noti)+
				"\n\n"+KiwiManager.getApplicationContext().getString(R.string.guyu_details1)},
		{KiwiManager.getApplicationContext().getString(R.string.lixia_title),KiwiManager.getApplicationContext().getString(R.string.lixia_detail_noti)+
				"\n\n"+KiwiManager.getApplicationContext().getString(R.string.lixia_details1)},
		{KiwiManager.getApplicationContext().getString(R.string.xiaoman_title),KiwiManager.getApplicationContext().getString(R.string.xiaoman_detail_noti)+
				"\n\n"+KiwiManager.getApplicationContext().getString(R.string.xiaoman_details1)},
		{KiwiManager.getApplicationContext().getString(R.string.mangzhong_title),KiwiManager.getApplicationContext().getString(R.string.mangzhong_detail_noti)+
				"\n\n"+KiwiManager.getApplicationContext().getString(R.string.mangzhong_details1)},
		{KiwiManager.getApplicationContext().getString(R.string.xiazhi_title),KiwiManager.getApplicationContext().getString(R.string.xiazhi_detail_noti)+
				"\n\n"+KiwiManager.getApplicationContext().getString(R.string.xiazhi_details1)},
		{KiwiManager.getApplicationContext().getString(R.string.xiaoshu_title),KiwiManager.getApplicationContext().getString(R.string.xiaoshu_detail_noti)+
				"\n\n"+KiwiManager.getApplicationContext().getString(R.string.xiaoshu_details1)},
		{KiwiManager.getApplicationContext().getString(R.string.dashu_title),KiwiManager.getApplicationContext().getString(R.string.dashu_detail_noti)+
				"\n\n"+KiwiManager.getApplicationContext().getString(R.string.dashu_details1)},
		{KiwiManager.getApplicationContext().getString(R.string.liqiu_title),KiwiManager.getApplicationContext().getString(R.string.liqiu_detail_noti)+
				"\n\n"+KiwiManager.getApplicationContext().getString(R.string.liqiu_details1)},
		{KiwiManager.getApplicationContext().getString(R.string.chushu_title),KiwiManager.getApplicationContext().getString(R.string.chushu_detail_noti)+
				"\n\n"+KiwiManager.getApplicationContext().getString(R.string.chushu_details1)},
		{KiwiManager.getApplicationContext().getString(R.string.bailu_title),KiwiManager.getApplicationContext().getString(R.string.bailu_detail_noti)+
				"\n\n"+KiwiManager.getApplicationContext().getString(R.string.bailu_details1)},
		{KiwiManager.getApplicationContext().getString(R.string.qiufen_title),KiwiManager.getApplicationContext().getString(R.string.qiufen_detail_noti)+
				"\n\n"+KiwiManager.getApplicationContext().getString(R.string.qiufen_details1)},
		{KiwiManager.getApplicationContext().getString(R.string.hanlu_title),KiwiManager.getApplicationContext().getString(R.string.hanlu_detail_noti)+
				"\n\n"+KiwiManager.getApplicationContext().getString(R.string.hanlu_details1)},
		{KiwiManager.getApplicationContext().getString(R.string.shuangjiang_title),KiwiManager.getApplicationContext().getString(R.string.shuangjiang_detail_noti)+
				"\n\n"+KiwiManager.getApplicationContext().getString(R.string.shuangjiang_details1)},
		{KiwiManager.getApplicationContext().getString(R.string.lidong_title),KiwiManager.getApplicationContext().getString(R.string.lidong_detail_noti)+
				"\n\n"+KiwiManager.getApplicationContext().getString(R.string.lidong_details1)},
		{KiwiManager.getApplicationContext().getString(R.string.xiaoxue_title),KiwiManager.getApplicationContext().getString(R.string.xiaoxue_detail_noti)+
				"\n\n"+KiwiManager.getApplicationContext().getString(R.string.xiaoxue_details1)},
		{KiwiManager.getApplicationContext().getString(R.string.daxue_title),KiwiManager.getApplicationContext().getString(R.string.daxue_detail_noti)+
				"\n\n"+KiwiManager.getApplicationContext().getString(R.string.daxue_details1)},
		{KiwiManager.getApplicationContext().getString(R.string.dongzhi_title),KiwiManager.getApplicationContext().getString(R.string.dongzhi_detail_noti)+
				"\n\n"+KiwiManager.getApplicationContext().getString(R.string.dongzhi_details1)},
		{KiwiManager.getApplicationContext().getString(R.string.xiaohan_title),KiwiManager.getApplicationContext().getString(R.string.xiaohan_detail_noti)+
				"\n\n"+KiwiManager.getApplicationContext().getString(R.string.xiaohan_details1)},
		{KiwiManager.getApplicationContext().getString(R.string.dahan_title),KiwiManager.getApplicationContext().getString(R.string.dahan_detail_noti)+
				"\n\n"+KiwiManager.getApplicationContext().getString(R.string.dahan_details1)},
	
		//中国传统节日
		{KiwiManager.getApplicationContext().getString(R.string.chunjie),KiwiManager.getApplicationContext().getString(R.string.chunjie_details_noti)+
				"\n\n"+KiwiManager.getApplicationContext().getString(R.string.chunjie_details)},
		{KiwiManager.getApplicationContext().getString(R.string.yuan),KiwiManager.getApplicationContext().getString(R.string.yuanxiao_detail_noti)
			+"\n\n"+KiwiManager.getApplicationContext().getString(R.string.yuanxiao_details)},
		{KiwiManager.getApplicationContext().getString(R.string.qing),KiwiManager.getApplicationContext().getString(R.string.qingming_detail_noti)
			+"\n\n"+KiwiManager.getApplicationContext().getString(R.string.qingming_details)},
		{KiwiManager.getApplicationContext().getString(R.string.duan),KiwiManager.getApplicationContext().getString(R.string.duanwu_detail_noti)
			+"\n\n"+KiwiManager.getApplicationContext().getString(R.string.duanwu_details)},
		{KiwiManager.getApplicationContext().getString(R.string.qi),KiwiManager.getApplicationContext().getString(R.string.qixi_detail_noti)
			+"\n\n"+KiwiManager.getApplicationContext().getString(R.string.qixi_details)},
		{KiwiManager.getApplicationContext().getString(R.string.zhong),KiwiManager.getApplicationContext().getString(R.string.zhongqiu_detail_noti)
			+"\n\n"+KiwiManager.getApplicationContext().getString(R.string.zhongqiu_details)},
		{KiwiManager.getApplicationContext().getString(R.string.chong),KiwiManager.getApplicationContext().getString(R.string.chongyang_detail_noti)
			+"\n\n"+KiwiManager.getApplicationContext().getString(R.string.chongyang_details)},
		{KiwiManager.getApplicationContext().getString(R.string.chu),KiwiManager.getApplicationContext().getString(R.string.chuxi_detail_noti)
			+"\n\n"+KiwiManager.getApplicationContext().getString(R.string.chuxi_details)},
		
		//特殊节日
		{KiwiManager.getApplicationContext().getString(R.string.xianggang),KiwiManager.getApplicationContext().getString(R.string.xianggang_detail_noti)
			+"\n\n"+KiwiManager.getApplicationContext().getString(R.string.xianggang_details)},
		{KiwiManager.getApplicationContext().getString(R.string.aomen),KiwiManager.getApplicationContext().getString(R.string.aomen_detail_noti)
			+"\n\n"+KiwiManager.getApplicationContext().getString(R.string.aomen_details)},
		{KiwiManager.getApplicationContext().getString(R.string.riben),KiwiManager.getApplicationContext().getString(R.string.riben_detail_noti)
			+"\n\n"+KiwiManager.getApplicationContext().getString(R.string.riben_details)},
		{KiwiManager.getApplicationContext().getString(R.string.kiwi),KiwiManager.getApplicationContext().getString(R.string.kiwi_detail_noti)
			+"\n\n"+KiwiManager.getApplicationContext().getString(R.string.kiwi_details)},
		
		//世界节日
		{KiwiManager.getApplicationContext().getString(R.string.yuandan),""},
		{KiwiManager.getApplicationContext().getString(R.string.qingrenjie),""},
		{KiwiManager.getApplicationContext().getString(R.string.funvjie),""},
		{KiwiManager.getApplicationContext().getString(R.string.zhishujie),""},
		{KiwiManager.getApplicationContext().getString(R.string.yurenjie),""},
		{KiwiManager.getApplicationContext().getString(R.string.laodongjie),""},
		{KiwiManager.getApplicationContext().getString(R.string.qingnianjie),""},
		{KiwiManager.getApplicationContext().getString(R.string.muqinjie),""},
		{KiwiManager.getApplicationContext().getString(R.string.ertongjie),""},
		{KiwiManager.getApplicationContext().getString(R.string.fuqinjie),""},
		{KiwiManager.getApplicationContext().getString(R.string.jianjunjie),""},
		{KiwiManager.getApplicationContext().getString(R.string.jiaoshijie),""},
		{KiwiManager.getApplicationContext().getString(R.string.guoqingjie),""},
		{KiwiManager.getApplicationContext().getString(R.string.wanshengjie),""},
		{KiwiManager.getApplicationContext().getString(R.string.guanggunjie),""},
		{KiwiManager.getApplicationContext().getString(R.string.ganenjie),""},
		{KiwiManager.getApplicationContext().getString(R.string.pinganye),""},
		{KiwiManager.getApplicationContext().getString(R.string.shengdanjie),""},
	};
	
	
	/**
	 * Fills both arrays in place from the string tables. Callers size the arrays to the table
	 * lengths so the indices match one to one. A null or empty holidayDate skips both loops, so
	 * newAddDate is left untouched as well. A string that fails to parse only prints its stack
	 * trace and leaves its slot null, and the remaining strings still parse.
	 */
	private static void initTime(Date[]holidayDate, Date[] newAddDate){
		if(holidayDate == null || holidayDate.length == 0)
			return;
		
		for (int i = 0; i < mLunarHoliday.length; i++) {
			try {
				holidayDate[i] = dateFormat.parse(mLunarHoliday[i]);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		for (int i = 0; i < mNewAddLunarHoliday.length; i++) {
			try {
				newAddDate[i] = dateFormat.parse(mNewAddLunarHoliday[i]);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns at once, and all the work runs on a new thread. The order parse, delete, insert
	 * matters: clearOldData removes every row of both holiday types, including the ones excuteAdd
	 * writes, so inserting first would wipe them out. Each call starts its own thread and repeats
	 * the full replacement.
	 */
	public static void addLeadHolidays(){
		
		new Thread(new Runnable() {
			public void run() {
				Date[] mHolidayDate = new Date[mLunarHoliday.length];
				Date[] mNewAdd = new Date[mNewAddLunarHoliday.length];
				initTime(mHolidayDate, mNewAdd);
				clearOldData();
				excuteAdd(mHolidayDate, mNewAdd);
			}
		}).start();
	}

	/**
	 * Builds the clause "event_type = X or event_type = Y" from the ordinals of the two holiday
	 * types. The stored column therefore holds enum ordinals, and reordering EventType would
	 * change which rows match. Does nothing when no database helper is set.
	 */
	private static void clearOldData() {
		if(KiwiManager.databaseHelper != null) {
			KiwiManager.databaseHelper.deleteFromTable("Events", LangUtils.format("%s = %s or %s = %s","event_type",
					KiwiEvent.EventType.EventTypeHoliday.ordinal(),
					"event_type",
					KiwiEvent.EventType.EventTypeLunarHoliday.ordinal()), null);
		}
	}

	/**
	 * Builds 174 events (15 + 69 + 24 + 12 + 54) in five loops, one per table section, then
	 * inserts them. If createEvent returns null for any date, the method returns at once and
	 * inserts nothing, even though clearOldData has already run by then.
	 */
	private static void excuteAdd(Date[] holidayDate, Date[] newadd) {
		KiwiEvent event0;
		KiwiEvent event1;
		KiwiEvent event2;
		KiwiEvent event3;
		KiwiEvent event4;
		
		ArrayList<KiwiEvent> mNewHolidays = new ArrayList<KiwiEvent>();
		//新增的5个节日, 每个节日有3年的日期
		for(int i = 0; i < 3; i++){
			// i selects the year. For i = 0 the loop reads newadd[0], [3], [6], [9] and [12], the
			// five 2013 dates, and the last setEvents argument picks NEW_TITLE_DESC[0..4].
			// dataIndex -1 leaves the description null, and type 1 marks these events
			// EventTypeHoliday.
			event0 = KiwiManager.eventManager.createEvent(newadd[i]);
			event1 = KiwiManager.eventManager.createEvent(newadd[i+3]);
			event2 = KiwiManager.eventManager.createEvent(newadd[i+6]);
			event3 = KiwiManager.eventManager.createEvent(newadd[i+9]);
			event4 = KiwiManager.eventManager.createEvent(newadd[i+12]);
			if(event0 == null || event1 == null || event2 == null || event3 == null || event4 == null)
				return;
			setEvents(event0, 0+i, -1, newadd, 1, 0);
			setEvents(event1, 3+i, -1, newadd, 1, 1);
			setEvents(event2, 6+i, -1, newadd, 1, 2);
			setEvents(event3, 9+i, -1, newadd, 1, 3);
			setEvents(event4, 12+i, -1, newadd, 1, 4);
			mNewHolidays.add(event0);
			mNewHolidays.add(event1);
			mNewHolidays.add(event2);
			mNewHolidays.add(event3);
			mNewHolidays.add(event4);
		}
		for(int i = 0; i < 23; i++){
			// First section, 23 rows times 3 years. For i = 0 the loop reads indices 0, 23 and 46.
			// dataIndex 0 takes the title from TITLE_DESC[i] but still leaves the description
			// null, and type 1 makes the event EventTypeHoliday.
			event0 = KiwiManager.eventManager.createEvent(holidayDate[0+i]);
			event1 = KiwiManager.eventManager.createEvent(holidayDate[23+i]);
			event2 = KiwiManager.eventManager.createEvent(holidayDate[46+i]);
			if(event0 == null || event1 == null || event2 == null)
				return;
			setEvents(event0, 0+i, 0, holidayDate, 1, i);
			setEvents(event1, 23+i, 0, holidayDate, 1, i);
			setEvents(event2, 46+i, 0, holidayDate, 1, i);
			mNewHolidays.add(event0);
			mNewHolidays.add(event1);
			mNewHolidays.add(event2);
		}
		for(int i = 69; i < 77; i++){
			// Second section, indices 69-92, with i-46 mapping 69 to row 23. For i = 69 the loop
			// reads "2013-02-10", "2014-01-31" and "2015-02-19". This is the only loop that passes
			// type 0, so these are the only EventTypeLunarHoliday events. dataIndex 46 copies the
			// row's description.
			event0 = KiwiManager.eventManager.createEvent(holidayDate[i]);
			event1 = KiwiManager.eventManager.createEvent(holidayDate[i+8]);
			event2 = KiwiManager.eventManager.createEvent(holidayDate[i+16]);
			if(event0 == null || event1 == null || event2 == null)
				return;
			setEvents(event0, i, 46, holidayDate, 0, i-46);
			setEvents(event1, i+8, 46, holidayDate, 0, i-46);
			setEvents(event2, i+16,46, holidayDate, 0, i-46);
			mNewHolidays.add(event0);
			mNewHolidays.add(event1);
			mNewHolidays.add(event2);
		}
		for(int i = 93; i < 97; i++){
			// Third section, indices 93-104 with rows 31-34. setEvents first copies the raw row
			// description, and the branches below then replace it for every event in this loop.
			event0 = KiwiManager.eventManager.createEvent(holidayDate[i]);
			event1 = KiwiManager.eventManager.createEvent(holidayDate[i+4]);
			event2 = KiwiManager.eventManager.createEvent(holidayDate[i+8]);
			if(event0 == null || event1 == null || event2 == null)
				return;
			setEvents(event0, i, 62, holidayDate, 1, i-62);
			setEvents(event1,i+4, 62, holidayDate, 1, i-62);
			setEvents(event2,i+8, 62, holidayDate, 1, i-62);
			//The special desc add to the block.
			SimpleDateFormat format = new SimpleDateFormat("yyyy");
			// Each row's description is formatted with the event's year minus a base year fixed
			// for that row. For i = 93, the dates 2013-07-01, 2014-07-01 and 2015-07-01 give 16,
			// 17 and 18. A pattern whose specifier does not fit an int would throw
			// IllegalFormatException out of the worker thread.
			if(i == 93){
				event0.setDesc(String.format(TITLE_DESC[i-62][1],  LangUtils.parseInt(format.format(holidayDate[i]))-1997));
				event1.setDesc(String.format(TITLE_DESC[i-62][1],  LangUtils.parseInt(format.format(holidayDate[i+4]))-1997));
				event2.setDesc(String.format(TITLE_DESC[i-62][1],  LangUtils.parseInt(format.format(holidayDate[i+8]))-1997));
			}else if(i == 94){
				event0.setDesc(String.format(TITLE_DESC[i-62][1],  LangUtils.parseInt(format.format(holidayDate[i]))-1999));
				event1.setDesc(String.format(TITLE_DESC[i-62][1],  LangUtils.parseInt(format.format(holidayDate[i+4]))-1999));
				event2.setDesc(String.format(TITLE_DESC[i-62][1],  LangUtils.parseInt(format.format(holidayDate[i+8]))-1999));
			}else if(i == 95){
				event0.setDesc(String.format(TITLE_DESC[i-62][1],  LangUtils.parseInt(format.format(holidayDate[i]))-1931));
				event1.setDesc(String.format(TITLE_DESC[i-62][1],  LangUtils.parseInt(format.format(holidayDate[i+4]))-1931));
				event2.setDesc(String.format(TITLE_DESC[i-62][1],  LangUtils.parseInt(format.format(holidayDate[i+8]))-1931));
			}else if(i == 96){
				event0.setDesc(String.format(TITLE_DESC[i-62][1],  LangUtils.parseInt(format.format(holidayDate[i]))-2014));
				event1.setDesc(String.format(TITLE_DESC[i-62][1],  LangUtils.parseInt(format.format(holidayDate[i+4]))-2014));
				event2.setDesc(String.format(TITLE_DESC[i-62][1],  LangUtils.parseInt(format.format(holidayDate[i+8]))-2014));
			}
			mNewHolidays.add(event0);
			mNewHolidays.add(event1);
			mNewHolidays.add(event2);
		}
		for(int i = 105; i < 123; i++){
			// Fourth section, indices 105-158 with rows 35-52. For i = 105 the loop reads
			// 2013-01-01, 2014-01-01 and 2015-01-01. The copied descriptions are the empty strings
			// of those rows, so these events end up with "" rather than null.
			event0 = KiwiManager.eventManager.createEvent(holidayDate[i]);
			event1 = KiwiManager.eventManager.createEvent(holidayDate[i+18]);
			event2 = KiwiManager.eventManager.createEvent(holidayDate[i+36]);
			if(event0 == null || event1 == null || event2 == null)
				return;
			setEvents(event0, i, 70, holidayDate, 1, i-70);
			setEvents(event1,i+18, 70, holidayDate, 1, i-70);
			setEvents(event2,i+36, 70, holidayDate, 1, i-70);
			mNewHolidays.add(event0);
			mNewHolidays.add(event1);
			mNewHolidays.add(event2);
		}
		
		/**
		 * insert holidays info to db.
		 * */
		if(LangUtils.isNotEmpty(mNewHolidays)){
			// Every insert runs between beginTransaction and endTransaction. count only includes
			// inserts that returned a value above zero.
			KiwiManager.databaseHelper.beginTransaction();
			int count = 0;
			for(KiwiEvent event : mNewHolidays) {
				event.setDirty(false);//the holidays is not the dirty data.
				if(KiwiManager.databaseHelper.insertEvent(event)>0){
					count++;
					// Logs the type ordinal of the first successful insert only.
					if(count == 1)LogUtils.d("ccccccccccccc type %s", event.getEventType().ordinal());
				}
				else 
					LogUtils.w("insert holidays failed %s", event);
			}
			// The logged table length is 159, while 174 events are built, so the two figures
			// differ even when every insert succeeds.
			LogUtils.d("insert holidays success count = %s mLunarHoliday = %s",count, mLunarHoliday.length);
			// The threshold is the number of events attempted, so the flag is stored only when
			// every insert succeeds.
			if(count >= mNewHolidays.size())
				IOUtils.savePreferenceValue("add_lead_holidays_new_change", "1");
			KiwiManager.databaseHelper.endTransaction();
		}
	}
	/**
	 * index picks the date from holidayDate, and dLen picks the title row. When dataIndex is -1
	 * the title comes from NEW_TITLE_DESC, and for any other value it comes from TITLE_DESC. Only
	 * values other than 0 and -1 copy the row's description. A type of 0 marks the event lunar,
	 * and any other type marks it a general holiday.
	 */
	private static void setEvents(KiwiEvent event,int index,int dataIndex,Date[] holidayDate,int type,int dLen){
		if(dataIndex != -1)
			event.setTitle(TITLE_DESC[dLen][0]);
		else
			event.setTitle(NEW_TITLE_DESC[dLen]);
		// Start and end come from the LangUtils day-boundary helpers applied to the same date, and
		// first and last date mirror them. The created time is set to the raw parsed date.
		Date dtAlldayStart = LangUtils.cc_dateByMovingToBeginningOfDay(holidayDate[index]);
		event.setDtStart(dtAlldayStart);
		Date dtAlldayEnd = LangUtils.cc_dateByMovingToEndOfDay(holidayDate[index]);
		event.setDtEnd(dtAlldayEnd);
		event.setFirstDate(dtAlldayStart);
		event.setLastDate(dtAlldayEnd);
		event.setAllDay(true);
		event.setCreated(holidayDate[index]);
		if(dataIndex != 0 && dataIndex != -1){
			event.setDesc(TITLE_DESC[dLen][1]);
		}else
			event.setDesc(null);
		if(type == 0){
			event.setEventType(KiwiEvent.EventType.EventTypeLunarHoliday);//lunar holiday
		}else{
			event.setEventType(KiwiEvent.EventType.EventTypeHoliday);//universal holiday
		}
	}
}
