/*
 * Holds a start and end Date that can only be widened. The compareAndSet methods keep the earlier
 * start or later end, as LangUtils chooses them. Both fields start as null. copy() assigns the
 * same Date references rather than cloning them.
 */
package com.draviria.event;

import com.draviria.utils.LangUtils;

import java.util.Date;

public class KiwiDateRange {
	private Date startDate;
	private Date endDate;

	public KiwiDateRange() {

	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public void compareAndSetStartDate(Date date) {
		startDate = LangUtils.earlierDate(startDate, date);
	}

	public void compareAndSetEndDate(Date date) {
		endDate = LangUtils.laterDate(endDate, date);
	}

	public KiwiDateRange copy() {
		KiwiDateRange range = new KiwiDateRange();
		range.startDate = startDate;
		range.endDate = endDate;
		return range;
	}

	public String toString() {
		return super.toString()
				+ LangUtils.format("------{startDate:%s, endDate:%s}",
						startDate, endDate);
	}
}
