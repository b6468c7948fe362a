/*
 * Schedules three alarms: a daily 08:00 service notification, a daily 20:00 night notification,
 * and a one-shot broadcast to AlarmReceiver at the earliest upcoming event reminder within the
 * next seven days. onReceive re-arms all three, and AlarmReceiver calls setNoficationEvent after
 * each reminder fires. Each alarm has its own request code, so arming it again replaces that alarm
 * rather than adding a second one. The daily 08:00 alarm is only set while all four static flags
 * are false.
 */
package com.draviria.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiReminder;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.SysUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class LocalNotifyBroadcastReceiver extends BroadcastReceiver {

	public static final String LOCAL_NOTIFY_TITLE_CONTENT = "local_notify_title_content";
	public static final String LOCAL_NOTIFY_TEXT_CONTENT = "local_notify_text_content";
	public static final String LOCAL_NOTIFY_TEXT = "local_notify_text";

	public static final int NOTIFY_TYPE_DAYLY = 0;
	public static final int NOTIFY_TYPE_WEEKLY_FRIDAY = 1;
	public static final int NOTIFY_TYPE_HOLIDAY = 3;
	public static final int NOTIFY_TYPE_SOLAR_TERM = 4;
	public static final int NOTIFY_TYPE_SCHEDULE = 5;
	public static final int NOTIFY_TYPE_OTHER = 6;
	public static final int NOTIFY_TYPE_HISTORY = 7;
	public static final int NOTIFY_TYPE_BIRTHDAY= 8;
	public static final int NOTIFY_TYPE_NORMAL= 9;
	public static final int NOTIFY_TYPE_DAYLY_NIGHT= 10;
	private static final int REQUEST_CODE_DAYLY = 0;
	private static final int REQUEST_CODE_EVENT = 2;
	private static final int REQUEST_CODE_FISH = 3;
	private static boolean isHoliday;
	private static boolean isSolarTerm;
	private static boolean isOther;
	public static boolean isHistory;

	@Override
	public void onReceive(Context context, Intent intent) {

		setNoficationEvent(context);
		setNotificationAlarm(context);
		setNotificationFish(context);

	}

	/**
	 * Fires LocalNotifyService with NOTIFY_TYPE_DAYLY every 86400000 ms (24 h), starting at the
	 * next 08:00; FLAG_UPDATE_CURRENT with REQUEST_CODE_DAYLY keeps a single alarm.
	 */
	public static void setNotificationAlarm(Context context) {
		if(   !isHoliday && !isSolarTerm && !isOther && !isHistory ) {
			Intent in = new Intent(context, LocalNotifyService.class);
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			long triggerTime = getTriggerTime();
			in.putExtra(LocalNotifyBroadcastReceiver.LOCAL_NOTIFY_TEXT,
					LocalNotifyBroadcastReceiver.NOTIFY_TYPE_DAYLY);
			PendingIntent pi = PendingIntent.getService(context,
					REQUEST_CODE_DAYLY, in,
					PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime,
					86400000, pi);
		}
	}
	
	/**
	 * Same pattern as the daily alarm but at the next 20:00 with NOTIFY_TYPE_DAYLY_NIGHT and
	 * REQUEST_CODE_FISH, and without the flag check.
	 */
	public static void setNotificationFish(Context context) {
		Intent in = new Intent(context, LocalNotifyService.class);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		long triggerTime = getTriggerTimeWithHour(20);
		in.putExtra(LocalNotifyBroadcastReceiver.LOCAL_NOTIFY_TEXT,
				LocalNotifyBroadcastReceiver.NOTIFY_TYPE_DAYLY_NIGHT);
		PendingIntent pi = PendingIntent.getService(context,
				REQUEST_CODE_FISH, in,
				PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime,
				86400000, pi);
	}

	/**
	 * Sets the alarm for the earliest group of reminders, or cancels it when there are none.
	 */
	public static void setNoficationEvent(Context context) {

		ArrayList<EventAndLastestReminderTime> lsTimes = getTriggerTimeLatestEventReminder();

		if( lsTimes!=null && lsTimes.size() > 0 ){

			Date targetDate = new Date();
			targetDate.setTime(lsTimes.get(0).lastestReminderTime);

			Intent intent = new Intent(context, AlarmReceiver.class);  
			Bundle bundle = new Bundle();   
			// The extras tell the alarm screen how many events share this time, e.g. three events
			// reminding at 09:45 give has_more_event true and number 3, and a single event gives
			// false and 1.
			if( lsTimes.size() > 1 ) {
				bundle.putBoolean("has_more_event", true);  
				bundle.putInt("has_more_event_number", lsTimes.size());
			} else {
				bundle.putBoolean("has_more_event", false);  
				bundle.putInt("has_more_event_number", 1);
			}
			// Only the first event of the tied group is attached; the others are reported only
			// through the count.
			bundle.putSerializable("event", lsTimes.get(0).event);     
			intent.putExtras(bundle);  
			// FLAG_CANCEL_CURRENT discards the previous pending intent, so stale event extras from
			// an earlier schedule are not reused.
			PendingIntent sender = PendingIntent.getBroadcast(context, REQUEST_CODE_EVENT, intent, PendingIntent.FLAG_CANCEL_CURRENT);  
			AlarmManager am;  
			am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);  

			// Xiaomi devices get a non-wakeup alarm
			if( SysUtils.MANIFACTURE_NAME != null && SysUtils.MANIFACTURE_NAME.contains("Xiaomi") ) {
				am.set(AlarmManager.RTC, lsTimes.get(0).lastestReminderTime, sender);
				LogUtils.d("小米Manifacture:%s", SysUtils.MANIFACTURE_NAME);
			} else {
				am.set(AlarmManager.RTC_WAKEUP, lsTimes.get(0).lastestReminderTime, sender);
			}
		} else {
			// no event left in the window: drop the alarm set earlier, e.g. for a deleted event
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// AlarmManager.cancel matches by request code and intent target, ignoring extras, so
			// this bare intent removes the alarm set above.
			am.cancel(PendingIntent.getBroadcast(context, REQUEST_CODE_EVENT, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT));
		}
	}

	/**
	 * Returns the next 08:00, e.g. at 07:00 it returns today 08:00 and at 09:30 it returns
	 * tomorrow 08:00.
	 */
	private static long getTriggerTime() {
		GregorianCalendar tempCld = new GregorianCalendar();
		tempCld.set(Calendar.HOUR_OF_DAY, 8);
		tempCld.set(Calendar.MINUTE, 0);
		tempCld.set(Calendar.SECOND, 0);
		tempCld.set(Calendar.MILLISECOND, 0);
		if (tempCld.before(new GregorianCalendar())) {
			tempCld.add(Calendar.DATE, 1);
		}
		return tempCld.getTimeInMillis();
	}

	/**
	 * Same as getTriggerTime for any hour, e.g. hour 20 at 21:15 rolls to 20:00 the next day.
	 */
	private static long getTriggerTimeWithHour(int hour) {
		GregorianCalendar tempCld = new GregorianCalendar();
		tempCld.set(Calendar.HOUR_OF_DAY, hour);
		tempCld.set(Calendar.MINUTE, 0);
		tempCld.set(Calendar.SECOND, 0);
		tempCld.set(Calendar.MILLISECOND, 0);
		if (tempCld.before(new GregorianCalendar())) {
			tempCld.add(Calendar.DATE, 1);
		}
		return tempCld.getTimeInMillis();
	}

	/**
	 * Pairs an event with its earliest future reminder time in epoch milliseconds.
	 */
	private static class EventAndLastestReminderTime {
		KiwiEvent event = null;
		long lastestReminderTime = 0;
	}


	/**
	 * Collects events from now up to the end of the day seven days ahead and returns those whose
	 * reminder time is the smallest. The list is empty when eventManager is null or no events are
	 * found.
	 */
	private static ArrayList<EventAndLastestReminderTime> getTriggerTimeLatestEventReminder() {

		Calendar calendar = Calendar.getInstance();
		Date fromDate = calendar.getTime(); 
		calendar.add(Calendar.DATE, 7);
		Date nextDay = calendar.getTime();
		ArrayList<KiwiEvent> events = null;
		if( KiwiManager.eventManager != null ) {
			events = KiwiManager.eventManager.eventsFromDate(fromDate, LangUtils.cc_dateByMovingToEndOfDay(nextDay));
		}
		ArrayList<EventAndLastestReminderTime> lsEventAndLastestReminderTime = new ArrayList<LocalNotifyBroadcastReceiver.EventAndLastestReminderTime>(); 
		if (events != null && events.size() > 0) {
			for( KiwiEvent event : events ) {
				EventAndLastestReminderTime ealrt = new EventAndLastestReminderTime();
				ealrt.event = event;
				ealrt.lastestReminderTime = getEventLastestReminderTime(event);
				lsEventAndLastestReminderTime.add(ealrt);
			}
		}

		// keep every event that shares the earliest reminder time
		long lastestReminderTime = Long.MAX_VALUE;
		ArrayList<EventAndLastestReminderTime> result = new ArrayList<LocalNotifyBroadcastReceiver.EventAndLastestReminderTime>();
		// A strictly smaller time restarts the group and an equal time joins it, e.g. times 09:00,
		// 08:00, 08:00 leave the two 08:00 entries. When no event has a future reminder, every
		// entry holds Long.MAX_VALUE and all of them form the group.
		for( EventAndLastestReminderTime ealrt : lsEventAndLastestReminderTime ) {
			if( ealrt.lastestReminderTime < lastestReminderTime ) {
				result.clear();
				result.add(ealrt);
				lastestReminderTime = ealrt.lastestReminderTime;
			} else if( ealrt.lastestReminderTime ==  lastestReminderTime) {
				result.add(ealrt);
			}
		}
		
		return result;

	}

	/**
	 * Subtracts each reminder's advanceSeconds from the event start and keeps the smallest result
	 * that is still after now. With no reminders or none ahead, it returns Long.MAX_VALUE.
	 * Example: start 10:00, reminders of 600 s and 3600 s, now 09:30 gives 09:00 (already past,
	 * skipped) and 09:50, so the result is 09:50.
	 */
	public static long getEventLastestReminderTime(KiwiEvent  event) {


		long lastestReminderTime = Long.MAX_VALUE;
		ArrayList<KiwiReminder> kiwiReminders = event.getReminders();
		if( kiwiReminders != null ) {
			for ( KiwiReminder reminder : kiwiReminders ) {
				Date begin = event.getDtStart();
				Calendar calBegin = Calendar.getInstance();
				calBegin.setTime(begin);
				Calendar calReminder = Calendar.getInstance();
				calReminder.setTime(begin);
				calReminder.add(Calendar.SECOND, (0-(int)reminder.advanceSeconds()));
				if( calReminder.after(Calendar.getInstance())  ) {
					if( calReminder.getTime().getTime() < lastestReminderTime ) {
						lastestReminderTime = calReminder.getTime().getTime();
					}
				} 

			}

		}

		return lastestReminderTime;
	}

}
