/*
 * Builds and posts the app's local notifications when the service is started with an int extra
 * that selects the kind. For kind 0, onStartCommand calls JudgeHoliday, which tries lunar
 * holidays, then solar terms, then fixed-date holidays, then four month/day anniversaries, and
 * returns a title/detail pair from the first match or null. When nothing matches, onStartCommand
 * falls back to a morning summary that counts today's events from KiwiManager.eventManager. For
 * kind 10 it reads the pets from KiwiManager.databaseHelper and warns when the last pet's aged hp
 * reaches zero. Each notification goes through KiwiGCMManager.sendNotification, and the isOther
 * field carries one flag from JudgeHoliday back to onStartCommand.
 */
package com.draviria.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.teltelix.calendar.R;

import com.draviria.event.KiwiEvent;
import com.draviria.manager.KiwiManager;
import com.draviria.pet.KiwiPet;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.Lunar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class LocalNotifyService extends Service {
	/**
	 * Process-wide counter for notification ids, pre-incremented on each send, so the first
	 * notification gets 11 and later ones never reuse an id within the same process.
	 */
	public static int notiId = 10;
	/**
	 * Set back at the start of JudgeHoliday, true only in its fixed-date holiday branch, and read in
	 * onStartCommand right after that call, so JudgeHoliday must run first.
	 */
	private boolean isOther = false;

	/**
	 * Returning null means clients cannot bind; the service only does work through startService
	 * and onStartCommand.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	
	/**
	 * Returns {title, detail} for today from the first of four checks that matches, or null when
	 * none does, so callers must null-check before indexing. It reads the current time itself,
	 * resets isOther at the start and sets it only in the fixed-date branch. All matching is exact
	 * string equality against resource strings, so it only works when Lunar returns text identical
	 * to the app's localized resources.
	 */
	private String[] JudgeHoliday(){
		isOther = false;
		String notificationMsg[]=new String[2];
		Date today = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(today);

		// The same Calendar, holding the current time, drives the lunar holiday, the solar term
		// and the fixed-date holiday lookups below.
		Lunar lunar = new Lunar(calendar);
		lunar.setCalendar(calendar);
		String holiday = lunar.getChineseHoliday();
		String title = null;
		String detail = null;
		
		// The resource compared against and the resources shown can differ, for example yuan_title
		// is matched but yuanxiao_title is displayed; changing one name does not change the other.
		if (holiday.equals(KiwiManager.getApplicationContext().getString(R.string.chunjie))) {										//春节
			title = KiwiManager.getApplicationContext().getString(R.string.chunjie_title);
			detail = KiwiManager.getApplicationContext().getString(R.string.chunjie_details_noti);
		} else if (holiday.equals(KiwiManager.getApplicationContext().getString(R.string.yuan_title))) {				//元宵
			title = KiwiManager.getApplicationContext().getString(R.string.yuanxiao_title);
			detail = KiwiManager.getApplicationContext().getString(R.string.yuanxiao_detail_noti);

		} else if (holiday.equals(KiwiManager.getApplicationContext().getString(R.string.duan_title))) {				//端午
			title = KiwiManager.getApplicationContext().getString(R.string.duanwu_title);
			detail = KiwiManager.getApplicationContext().getString(R.string.duanwu_detail_noti);

		} else if (holiday.equals(KiwiManager.getApplicationContext().getString(R.string.qi_title))) {					//七夕
			title = KiwiManager.getApplicationContext().getString(R.string.qixi_title);
			detail = KiwiManager.getApplicationContext().getString(R.string.qixi_detail_noti);

		} else if (holiday.equals(KiwiManager.getApplicationContext().getString(R.string.zhong_title))) {				//中秋
			title = KiwiManager.getApplicationContext().getString(R.string.zhongqiu_title);
			detail = KiwiManager.getApplicationContext().getString(R.string.zhongqiu_detail_noti);

		} else if (holiday.equals(KiwiManager.getApplicationContext().getString(R.string.chong_title))) {				//重阳
			title = KiwiManager.getApplicationContext().getString(R.string.chongyang_title);
			detail = KiwiManager.getApplicationContext().getString(R.string.chongyang_detail_noti);

		} else if (holiday.equals(KiwiManager.getApplicationContext().getString(R.string.chu_title))) {					//除夕
			title = KiwiManager.getApplicationContext().getString(R.string.chuxi_title);
			detail = KiwiManager.getApplicationContext().getString(R.string.chuxi_detail_noti);
		} 

		// A lunar holiday wins outright; the solar-term, fixed-date and anniversary checks run
		// only when no lunar holiday matched.
		if (title != null) {
			notificationMsg[0] = title;
			notificationMsg[1] = detail;
		} else {
			// 24节气判断
			String twentyFour = lunar.getChineseTwentyFourDay();
			String twentyFourTitle = null;
			String twentyFourDetail = null;

			// Each solar-term title is the today_solar prefix joined directly to the term name,
			// with no separator added here.
			if (twentyFour.equals(KiwiManager.getApplicationContext().getString(R.string.lichun_title))) {				//立春
				twentyFourDetail = KiwiManager.getApplicationContext().getString(R.string.lichun_detail_noti);
				twentyFourTitle = KiwiManager.getApplicationContext().getString(R.string.today_solar)
						+ KiwiManager.getApplicationContext().getString(R.string.lichun_title);

			} else if (twentyFour.equals(KiwiManager.getApplicationContext().getString(R.string.yushui_title))) {			//雨水
				twentyFourDetail = KiwiManager.getApplicationContext().getString(R.string.yushui_detail_noti);
				twentyFourTitle = KiwiManager.getApplicationContext().getString(R.string.today_solar)
						+ KiwiManager.getApplicationContext().getString(R.string.yushui_title);

			} else if (twentyFour.equals(KiwiManager.getApplicationContext()
					.getString(R.string.jingzhe_title))) {	//惊蛰
				twentyFourDetail = KiwiManager.getApplicationContext().getString(R.string.jingzhe_details_noti);
				twentyFourTitle = KiwiManager.getApplicationContext().getString(R.string.today_solar)
						+ KiwiManager.getApplicationContext().getString(R.string.jingzhe_title);

			} else if (twentyFour.equals(KiwiManager.getApplicationContext().getString(R.string.chunfen_title))) {			//春分
				twentyFourDetail = KiwiManager.getApplicationContext().getString(R.string.chunfen_detail_noti);
				twentyFourTitle = KiwiManager.getApplicationContext().getString(R.string.today_solar)
						+ KiwiManager.getApplicationContext().getString(R.string.chunfen_title);

			} else if (twentyFour.equals(KiwiManager.getApplicationContext().getString(R.string.qing_title))) {				//清明
				// Unlike the other terms, this one uses its own title resource with no today_solar
				// prefix.
				twentyFourTitle = KiwiManager.getApplicationContext().getString(R.string.qingming_title);
				twentyFourDetail = KiwiManager.getApplicationContext().getString(R.string.qingming_detail_noti);

			} else if (twentyFour.equals(KiwiManager.getApplicationContext().getString(R.string.guyu_title))) {				//谷雨
				twentyFourDetail = KiwiManager.getApplicationContext().getString(R.string.guyu_detail_noti);
				twentyFourTitle = KiwiManager.getApplicationContext().getString(R.string.today_solar)
						+ KiwiManager.getApplicationContext().getString(R.string.guyu_title);

			} else if (twentyFour.equals(KiwiManager.getApplicationContext().getString(R.string.lixia_title))) {			//立夏
				twentyFourDetail = KiwiManager.getApplicationContext().getString(R.string.lixia_detail_noti);
				twentyFourTitle = KiwiManager.getApplicationContext().getString(R.string.today_solar)
						+ KiwiManager.getApplicationContext().getString(R.string.lixia_title);

			} else if (twentyFour.equals(KiwiManager.getApplicationContext().getString(R.string.xiaoman_title))) {			//小满
				twentyFourDetail = KiwiManager.getApplicationContext().getString(R.string.xiaoman_detail_noti);
				twentyFourTitle = KiwiManager.getApplicationContext().getString(R.string.today_solar)
						+ KiwiManager.getApplicationContext().getString(R.string.xiaoman_title);

			} else if (twentyFour.equals(KiwiManager.getApplicationContext().getString(R.string.mangzhong_title))) {			//芒种
				twentyFourDetail = KiwiManager.getApplicationContext().getString(R.string.mangzhong_detail_noti);
				twentyFourTitle = KiwiManager.getApplicationContext().getString(R.string.today_solar)
						+ KiwiManager.getApplicationContext().getString(R.string.mangzhong_title);

			} else if (twentyFour.equals(KiwiManager.getApplicationContext().getString(R.string.xiazhi_title))) {			//夏至
				twentyFourDetail = KiwiManager.getApplicationContext().getString(R.string.xiazhi_detail_noti);
				twentyFourTitle = KiwiManager.getApplicationContext().getString(R.string.today_solar)
						+ KiwiManager.getApplicationContext().getString(R.string.xiazhi_title);

			} else if (twentyFour.equals(KiwiManager.getApplicationContext()
					.getString(R.string.xiaoshu_title))) {				//小暑
				twentyFourDetail = KiwiManager.getApplicationContext().getString(R.string.xiaoshu_detail_noti);
				twentyFourTitle = KiwiManager.getApplicationContext().getString(R.string.today_solar)
						+ KiwiManager.getApplicationContext().getString(R.string.xiaoshu_title);

			} else if (twentyFour.equals(KiwiManager.getApplicationContext().getString(R.string.dashu_title))) {			//大暑
				twentyFourDetail = KiwiManager.getApplicationContext().getString(R.string.dashu_detail_noti);
				twentyFourTitle = KiwiManager.getApplicationContext().getString(R.string.today_solar)
						+ KiwiManager.getApplicationContext().getString(R.string.dashu_title);

			} else if (twentyFour.equals(KiwiManager.getApplicationContext().getString(R.string.liqiu_title))) {			//立秋
				twentyFourDetail = KiwiManager.getApplicationContext().getString(R.string.liqiu_detail_noti);
				twentyFourTitle = KiwiManager.getApplicationContext().getString(R.string.today_solar)
						+ KiwiManager.getApplicationContext().getString(R.string.liqiu_title);

			} else if (twentyFour.equals(KiwiManager.getApplicationContext().getString(R.string.chushu_title))) {			//处暑
				twentyFourDetail = KiwiManager.getApplicationContext().getString(R.string.chushu_detail_noti);
				twentyFourTitle = KiwiManager.getApplicationContext().getString(R.string.today_solar)
						+ KiwiManager.getApplicationContext().getString(R.string.chushu_title);

			} else if (twentyFour.equals(KiwiManager.getApplicationContext().getString(R.string.bailu_title))) {			//白露
				twentyFourDetail = KiwiManager.getApplicationContext().getString(R.string.bailu_detail_noti);
				twentyFourTitle = KiwiManager.getApplicationContext().getString(R.string.today_solar)
						+ KiwiManager.getApplicationContext().getString(R.string.bailu_title);

			} else if (twentyFour.equals(KiwiManager.getApplicationContext().getString(R.string.qiufen_title))) {			//秋分
				twentyFourDetail = KiwiManager.getApplicationContext().getString(R.string.qiufen_detail_noti);
				twentyFourTitle = KiwiManager.getApplicationContext().getString(R.string.today_solar)
						+ KiwiManager.getApplicationContext().getString(R.string.qiufen_title);

			} else if (twentyFour.equals(KiwiManager.getApplicationContext().getString(R.string.hanlu_title))) {			//寒露
				twentyFourDetail = KiwiManager.getApplicationContext().getString(R.string.hanlu_detail_noti);
				twentyFourTitle = KiwiManager.getApplicationContext().getString(R.string.today_solar)
						+ KiwiManager.getApplicationContext().getString(R.string.hanlu_title);

			} else if (twentyFour.equals(KiwiManager.getApplicationContext()
					.getString(R.string.shuangjiang_title))) {			// 霜降
				twentyFourDetail = KiwiManager.getApplicationContext().getString(R.string.shuangjiang_detail_noti);
				twentyFourTitle = KiwiManager.getApplicationContext().getString(R.string.today_solar)
						+ KiwiManager.getApplicationContext().getString(R.string.shuangjiang_title);

			} else if (twentyFour.equals(KiwiManager.getApplicationContext()
					.getString(R.string.lidong_title))) {		// 立冬
				twentyFourDetail = KiwiManager.getApplicationContext().getString(R.string.lidong_detail_noti);
				twentyFourTitle = KiwiManager.getApplicationContext().getString(R.string.today_solar)
						+ KiwiManager.getApplicationContext().getString(R.string.lidong_title);

			} else if (twentyFour.equals(KiwiManager.getApplicationContext()
					.getString(R.string.xiaoxue_title))) {	//小雪
				twentyFourDetail = KiwiManager.getApplicationContext().getString(R.string.xiaoxue_detail_noti);
				twentyFourTitle = KiwiManager.getApplicationContext().getString(R.string.today_solar)
						+ KiwiManager.getApplicationContext().getString(R.string.xiaoxue_title);

			} else if (twentyFour.equals(KiwiManager.getApplicationContext()
					.getString(R.string.daxue_title))) {	//大雪
				twentyFourDetail = KiwiManager.getApplicationContext().getString(R.string.daxue_detail_noti);
				twentyFourTitle = KiwiManager.getApplicationContext().getString(R.string.today_solar)
						+ KiwiManager.getApplicationContext().getString(R.string.daxue_title);

			} else if (twentyFour.equals(KiwiManager.getApplicationContext()
					.getString(R.string.dongzhi_title))) {	//冬至
				twentyFourDetail = KiwiManager.getApplicationContext().getString(R.string.dongzhi_detail_noti);
				twentyFourTitle = KiwiManager.getApplicationContext().getString(R.string.today_solar)
						+ KiwiManager.getApplicationContext().getString(R.string.dongzhi_title);

			} else if (twentyFour.equals(KiwiManager.getApplicationContext()
					.getString(R.string.xiaohan_title))) {	//小寒
				twentyFourDetail = KiwiManager.getApplicationContext().getString(R.string.xiaohan_detail_noti);
				twentyFourTitle = KiwiManager.getApplicationContext().getString(R.string.today_solar)
						+ KiwiManager.getApplicationContext().getString(R.string.xiaohan_title);

			} else if (twentyFour.equals(KiwiManager.getApplicationContext().getString(R.string.dahan_title))) {			//大寒
				twentyFourDetail = KiwiManager.getApplicationContext().getString(R.string.dahan_detail_noti);
				twentyFourTitle = KiwiManager.getApplicationContext().getString(R.string.today_solar)
						+ KiwiManager.getApplicationContext().getString(R.string.dahan_title);

			}

			// A matched solar term is returned as is; only when no term matched does the code go
			// on to fixed-date holidays.
			if (twentyFourTitle != null) {
				notificationMsg[0] = twentyFourTitle;
				notificationMsg[1] = twentyFourDetail;

			} else {
				// The date string is formatted from a fresh System.currentTimeMillis read rather
				// than from the today value above, which can differ only if the call spans
				// midnight.
				String dateHoliday = lunar.getDateHoliday();
				long time = System.currentTimeMillis();
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				Date nowDate = new Date(time);
				String date = formatter.format(nowDate);

				// Each branch assigns back the same string it matched, so the chain leaves a
				// listed holiday name unchanged and turns any other value into null at the final
				// else.
				if (dateHoliday.equals(KiwiManager.getApplicationContext().getString(R.string.yuandan))) {					//元旦																													
					dateHoliday = KiwiManager.getApplicationContext().getString(R.string.yuandan);	

				} else if (dateHoliday.equals(
						KiwiManager.getApplicationContext().getString(R.string.qingrenjie))) {		//情人节
					dateHoliday = KiwiManager.getApplicationContext().getString(R.string.qingrenjie);		

				} else if (dateHoliday.equals(
						KiwiManager.getApplicationContext().getString(R.string.funvjie))) {			//妇女节
					dateHoliday = KiwiManager.getApplicationContext().getString(R.string.funvjie);		

				} else if (dateHoliday.equals(
						KiwiManager.getApplicationContext().getString(R.string.zhishujie))) {		//植树节
					dateHoliday = KiwiManager.getApplicationContext().getString(R.string.zhishujie);			

				} else if (dateHoliday.equals(
						KiwiManager.getApplicationContext().getString(R.string.yurenjie))) {		//愚人节
					dateHoliday = KiwiManager.getApplicationContext().getString(R.string.yurenjie);				

				} else if (dateHoliday.equals(
						KiwiManager.getApplicationContext().getString(R.string.laodongjie))) {		//劳动节
					dateHoliday = KiwiManager.getApplicationContext().getString(R.string.laodongjie);				

				} else if (dateHoliday.equals(
						KiwiManager.getApplicationContext().getString(R.string.qingnianjie))) {		//青年节
					dateHoliday = KiwiManager.getApplicationContext().getString(R.string.qingnianjie);			

				} else if (dateHoliday.equals(
						KiwiManager.getApplicationContext().getString(R.string.muqinjie))) {		//母亲节
					dateHoliday = KiwiManager.getApplicationContext().getString(R.string.muqinjie);			

				} else if (dateHoliday.equals(
						KiwiManager.getApplicationContext().getString(R.string.ertongjie))) {		//儿童节
					dateHoliday = KiwiManager.getApplicationContext().getString(R.string.ertongjie);			

				} else if (dateHoliday.equals(
						KiwiManager.getApplicationContext().getString(R.string.fuqinjie))) {		//父亲节
					dateHoliday = KiwiManager.getApplicationContext().getString(R.string.fuqinjie);			

				} else if (dateHoliday.equals(
						KiwiManager.getApplicationContext().getString(R.string.jianjunjie))) {		//建军节
					dateHoliday = KiwiManager.getApplicationContext().getString(R.string.jianjunjie);		

				} else if (dateHoliday.equals(
						KiwiManager.getApplicationContext().getString(R.string.jiaoshijie))) {		//教师节
					dateHoliday = KiwiManager.getApplicationContext().getString(R.string.jiaoshijie);				
				} else if (dateHoliday.equals(
						KiwiManager.getApplicationContext().getString(R.string.guoqingjie))) {		//国庆节
					dateHoliday = KiwiManager.getApplicationContext().getString(R.string.guoqingjie);				
				} else if (dateHoliday.equals(
						KiwiManager.getApplicationContext().getString(R.string.wanshengjie))) {		//万圣节
					dateHoliday = KiwiManager.getApplicationContext().getString(R.string.wanshengjie);				

				} else if (dateHoliday.equals(
						KiwiManager.getApplicationContext().getString(R.string.guanggunjie))) {		//光棍节
					dateHoliday = KiwiManager.getApplicationContext().getString(R.string.guanggunjie);				

				} else if (dateHoliday.equals(
						KiwiManager.getApplicationContext().getString(R.string.ganenjie))) {		//感恩节
					dateHoliday = KiwiManager.getApplicationContext().getString(R.string.ganenjie);					

				} else if (dateHoliday.equals(
						KiwiManager.getApplicationContext().getString(R.string.pinganye))) {		//平安夜
					dateHoliday = KiwiManager.getApplicationContext().getString(R.string.pinganye);			

				} else if (dateHoliday.equals(
						KiwiManager.getApplicationContext().getString(R.string.shengdanjie))) {		//圣诞节
					dateHoliday = KiwiManager.getApplicationContext().getString(R.string.shengdanjie);					

				} else {
					dateHoliday = null;
				}
				
				// The title is formatted before the null check; when dateHoliday is null
				// String.format renders it as "null", but that result is then discarded in the
				// else branch.
				String dateHolidayTitle = String.format(
						KiwiManager.getApplicationContext().getString(R.string.date_contrast), 
						date, dateHoliday);
				// The detail for a fixed-date holiday is the same morning event-count text the
				// non-holiday path would show, so these days still report today's events.
				String dateHolidayDetail = getEventNum();
				if(dateHoliday != null){
					notificationMsg[0]=dateHolidayTitle;
					notificationMsg[1]=dateHolidayDetail;
					// Marks that the notification carries an event summary; onStartCommand uses
					// this to switch to the event notification type when several events exist.
					isOther = true;
				}else{
					// Last fallback: four fixed month/day strings, matched against today formatted
					// as MM/dd, each producing an anniversary detail with a year count.
					SimpleDateFormat format = new SimpleDateFormat("yyyy");// 获取年;

					SimpleDateFormat format1 = new SimpleDateFormat("MM/dd");
					String currentTime = format1.format(today);
					String currentYear = format.format(today);
					calendar.setTime(today); 
					int year = calendar.get(Calendar.YEAR);
					int month = calendar.get(Calendar.MONTH) + 1;
					int day = calendar.get(Calendar.DATE);							
					Lunar todayLunar = new Lunar(calendar);								

					// The anniversary title shows the date beside the lunar month and day, not a
					// holiday name; the trailing space comes before the format's own text.
					String nowLunar = KiwiManager.getApplicationContext().getString(R.string.lunar_title)  // 农历
							+ todayLunar.getMonthAndDay() +" ";		// 农历月日
					SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd");
					String date1 = formatter1.format(today);
					if(currentTime.equals("07/01")){
						// The count is the current year minus a fixed base year; with a base of
						// 1997 and a current year of 2007 the detail is formatted with 10.
						int yearInterval = LangUtils.parseInt(currentYear)-1997;
						dateHolidayDetail = String.format(KiwiManager.getApplicationContext().getString(R.string.xianggang_detail_noti), yearInterval); 
						dateHolidayTitle = String.format(
								KiwiManager.getApplicationContext().getString(R.string.date_contrast), date1, nowLunar);
					}else if(currentTime.equals("12/20")){
						int yearInterval = LangUtils.parseInt(currentYear)-1999;
						dateHolidayDetail = String.format(KiwiManager.getApplicationContext().getString(R.string.aomen_detail_noti), yearInterval); 
						dateHolidayTitle = String.format(
								KiwiManager.getApplicationContext().getString(R.string.date_contrast), date1, nowLunar);

					}else if(currentTime.equals("09/18")){
						int yearInterval = LangUtils.parseInt(currentYear)-1931;
						dateHolidayDetail = String.format(KiwiManager.getApplicationContext().getString(R.string.riben_detail_noti), yearInterval); 
						dateHolidayTitle = String.format(
								KiwiManager.getApplicationContext().getString(R.string.date_contrast), date1, nowLunar);

					}else if(currentTime.equals("10/31")){
						int yearInterval = LangUtils.parseInt(currentYear)-2014;
						dateHolidayDetail = String.format(KiwiManager.getApplicationContext().getString(R.string.kiwi_detail_noti), yearInterval); 
						dateHolidayTitle = String.format(
								KiwiManager.getApplicationContext().getString(R.string.date_contrast), date1, nowLunar);

					} else{
						// Clearing both values makes the check below return null for days matching
						// none of the four checks.
						dateHolidayTitle = null;
						dateHolidayDetail = null;
					}
					if (dateHolidayTitle != null) {
						notificationMsg[0] = dateHolidayTitle;
						notificationMsg[1] = dateHolidayDetail;

					}else{
						// Null is the only result when nothing matched; every earlier branch has
						// filled both array slots.
						notificationMsg=null;
					}

				}
			}
		}
		return notificationMsg;
	}
	
	/**
	 * Builds the morning detail from today's events, taken as everything between the start and end
	 * of today and then narrowed by filterSomeEventsOfDate. No events, or a null eventManager,
	 * gives good_morning_1; exactly one gives good_morning_2; two or more give good_morning_0
	 * formatted with the count as a string, for example 3 gives the text with "3". It uses the
	 * service's own resources, not KiwiManager's application context.
	 */
	private String getEventNum() {
		Date today = new Date();
		Calendar calendar = Calendar.getInstance();
		ArrayList<KiwiEvent> events = null;
		if (KiwiManager.eventManager != null) {
			events = KiwiManager.eventManager
					.eventsFromDate(
							LangUtils.cc_dateByMovingToBeginningOfDay(today),
							LangUtils.cc_dateByMovingToEndOfDay(today));
			events = KiwiManager.eventManager.filterSomeEventsOfDate(today,
					events);
		}
		long time = System.currentTimeMillis();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date nowDate = new Date(time);
		String nowTime = formatter.format(nowDate);
		calendar.setTime(nowDate);
		Lunar lunar = new Lunar(calendar);
		String nowLunar = KiwiManager.getApplicationContext().getString(
				R.string.lunar_title) // 农历
				+ lunar.getMonthAndDay() + " ";
		String tip = "";
		// Null events and an empty list are treated alike, so a missing eventManager still yields
		// the no-events greeting rather than an exception.
		if (events != null && events.size() > 0) {
			if (events.size() == 1) {
				tip = getResources()
						.getString(R.string.local_notify_tip_good_morning_2);
			} else {
				tip = String.format(
						getResources().getString(
								R.string.local_notify_tip_good_morning_0),
						Integer.toString(events.size()));
			}
		} else {
			tip = getResources().getString(
					R.string.local_notify_tip_good_morning_1);
		}
		return tip;
	}	
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Everything below sits in one try so that any exception, for example from a null intent
		// or missing extras, is printed and the call still returns the base result.
		try {
			String detail = null;
			String title = null;
			int NotificationId = -1;
			// getInt returns 0 for an absent key, so extras without local_notify_text fall into
			// the morning and holiday case.
			int textType = intent.getExtras().getInt("local_notify_text");
			Calendar c = Calendar.getInstance();
			switch (textType) {
			// 早晨提醒或者节日提醒
			case 0:
				// JudgeHoliday must run before isOther is read below, since it resets and sets
				// that field.
				String[] holiday = JudgeHoliday();
				Date today = new Date();
				if(holiday != null){
					// 是节日
					title = holiday[0];
					detail = holiday[1];
					// Type 1 is the holiday notification; it becomes 0 below only for a fixed-date
					// holiday on a day with more than one event.
					NotificationId = 1;
					
					
					if (KiwiManager.eventManager != null) {					
						// These events are not passed through filterSomeEventsOfDate, so this
						// count can exceed the one getEventNum put into the detail text.
						ArrayList<KiwiEvent> events = null;				
						events = KiwiManager.eventManager.eventsFromDate(
								LangUtils
								.cc_dateByMovingToBeginningOfDay(today),
								LangUtils.cc_dateByMovingToEndOfDay(today));
						if (isOther && events != null && events.size() > 1) {
							// 多个事件时按事件通知显示
							NotificationId= 0;
						} 
					} 
														
				}else{
					// 不是节日
					ArrayList<KiwiEvent> events = null;
					// Non-holiday path: the same filtered count as getEventNum, but with no events
					// detail stays null and the shared send at the end posts nothing.
					if (KiwiManager.eventManager != null) {
						events = KiwiManager.eventManager
								.eventsFromDate(
										LangUtils
												.cc_dateByMovingToBeginningOfDay(today),
										LangUtils
												.cc_dateByMovingToEndOfDay(today));
						events = KiwiManager.eventManager
								.filterSomeEventsOfDate(today, events);
					}
					long time = System.currentTimeMillis();
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
					Date nowDate = new Date(time);
					String nowTime = formatter.format(nowDate);
					c.setTime(nowDate);
					Lunar lunar = new Lunar(c);
					String nowLunar = KiwiManager
							.getApplicationContext().getString(
									R.string.lunar_title) // 农历
							+ lunar.getMonthAndDay() + " ";
					String tip = null;
					
					if (events != null && events.size() > 0) {
						if (events.size() == 1) {
							tip = getResources()
									.getString(R.string.local_notify_tip_good_morning_2);
						} else {
							tip = String.format(getResources().getString(
									R.string.local_notify_tip_good_morning_0),
									Integer.toString(events.size()));
						}
						detail = tip;			
					} 					
					// The title is always built from the yyyy-MM-dd date and the lunar month and
					// day, but it only appears when detail was set above.
					title = String.format(
							getResources().getString( 	R.string.date_contrast), 
							nowTime, nowLunar);
					// Type 0 is the event-summary notification, used for both the one-event and
					// the several-event texts.
					NotificationId = 0;										
				}						
				
				break;

			// 宠物信息提醒
			case 10:
				// petsWithFilter(null) is used to fetch the pets; only the last element of the
				// returned list is checked below.
				ArrayList<KiwiPet> pets = KiwiManager.databaseHelper.petsWithFilter(null);
				LogUtils.d("dddddddddd pets:%s",pets);
				if (LangUtils.isNotEmpty(pets)) {
					KiwiPet pet=pets.get(pets.size()-1);
					//check the fish hp.
					int realHp=pet.getHp();
					Date now=new Date();
					// The absolute value makes a raise date in the future count the same as one in
					// the past.
					int intervalDays=Math.abs(LangUtils.daysBetweenDate(now, pet.getRaiseDate()));
					LogUtils.d("dddddddddd pet.hp:%s days:%s",pet.getHp(),intervalDays);
					// Hp drops by one for each day past the first since the raise date, as on the
					// fish page. Example: hp 4 after 4 days gives 4 - 4 + 1 = 1. Gaps of 0 or 1 day
					// and a full fish (hp 5) leave hp unchanged.
					if(intervalDays>1 && realHp<5){
						realHp=realHp-intervalDays+1;
					}
					// The hungry warning is sent here directly with a null detail and type 2;
					// because detail stays null, the shared send after the switch does not post it
					// a second time.
					if (realHp <= 0) {
						detail = null;
						NotificationId = 2;
						title =KiwiManager.getApplicationContext().getResources().getString(R.string.fish_hungry);
						KiwiGCMManager.getGCMManager().sendNotification(this, detail,
								++notiId,-8, title, NotificationId);
					}
				}
				
				break;
			}
			// One send covers both cases for kind 0; each call takes a new id from notiId, so
			// successive notifications do not replace each other.
			if (detail!= null) {
				KiwiGCMManager.getGCMManager().sendNotification(this, detail,
						++notiId,-8, title, NotificationId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns the base Service restart mode; this method never stops the service itself.
		return super.onStartCommand(intent, flags, startId);
	}
}
