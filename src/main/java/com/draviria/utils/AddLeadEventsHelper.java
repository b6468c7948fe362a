/*
 * Seeds the calendar once with three all-day tip events for today, using a preference flag so that
 * later calls do nothing.
 */
package com.draviria.utils;

import com.draviria.event.KiwiEvent;
import com.draviria.manager.KiwiEventManager;
import com.draviria.manager.KiwiManager;

import java.util.Calendar;
import java.util.Date;

public class AddLeadEventsHelper {
	public static final String[][] TITLE_DESC = {
		{"点击右上角「+」记录日程和生日", ""},
		{"点我可以分享到微信哦", ""},
		{"记得给我们多提反馈:)", "右上角有个设置按钮，点进去就可以看到反馈入口了"}
	};
	
	public static void addLeadEvents() {
		String key = IOUtils.getPreferenceValue("add_lead_events");
		if(key.equals("0")){
			return;
		}
		
		// The flag is written before any event is created, so a failure partway through is not
		// retried on a later call.
		IOUtils.savePreferenceValue("add_lead_events", "0");
		
		for (int i=0; i<3; i++) {
			Date now = Calendar.getInstance().getTime();
			KiwiEvent event = KiwiManager.eventManager.createEventInCalendar(now);
			// A null event stops the loop, so any remaining tips are not created.
			if(event == null)	return;
			
			event.setTitle(TITLE_DESC[i][0]);
			Date dtEnd = LangUtils.cc_dateByMovingToBeginningOfDay(now);
			// Each start is offset by i milliseconds from the start of the day, giving the three
			// same-day events distinct start times.
			dtEnd.setTime(dtEnd.getTime() + i);
			event.setDtStart(dtEnd);
			dtEnd = LangUtils.cc_dateByMovingToEndOfDay(now);
			event.setDtEnd(dtEnd);
			event.setAllDay(true);
			event.setCreated(now);
			
			event.setDesc(TITLE_DESC[i][1]);
			
			KiwiManager.eventManager.saveEvent(event, KiwiEventManager.KiwiSpan.PPYSpanAllEvents);
		}
	}
}
