/*
 * Bundles three KiwiDateRange instances: event, reminder and event scope. Each starts as an empty
 * range, so a getter returns null only after a setter was given null. copy() copies each range,
 * but KiwiDateRange.copy keeps the same Date references, so the dates themselves stay shared.
 */
package com.draviria.event;

import com.draviria.utils.LangUtils;

public class KiwiInfluenceRange {
	private KiwiDateRange eventRange = new KiwiDateRange();
	private KiwiDateRange reminderRange = new KiwiDateRange();
	private KiwiDateRange eventScopeRange = new KiwiDateRange();

	public KiwiDateRange getEventRange() {
		return eventRange;
	}

	public void setEventRange(KiwiDateRange eventRange) {
		this.eventRange = eventRange;
	}

	public KiwiDateRange getReminderRange() {
		return reminderRange;
	}

	public void setReminderRange(KiwiDateRange reminderRange) {
		this.reminderRange = reminderRange;
	}

	public KiwiDateRange getEventScopeRange() {
		return eventScopeRange;
	}

	public void setEventScopeRange(KiwiDateRange eventScopeRange) {
		this.eventScopeRange = eventScopeRange;
	}

	public KiwiInfluenceRange() {

	}

	/**
	 * Appends each range's own toString after the default object identity string.
	 */
	public String toString() {
		return super.toString()
				+ LangUtils.format(
						"------{eventRange:%s, reminderRange:%s, eventScopeRange:%s}",
						eventRange, reminderRange, eventScopeRange);
	}

	public KiwiInfluenceRange copy() {
		KiwiInfluenceRange range = new KiwiInfluenceRange();
		range.eventRange = eventRange.copy();
		range.reminderRange = reminderRange.copy();
		range.eventScopeRange = eventScopeRange.copy();
		return range;
	}
}
