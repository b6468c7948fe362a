/*
 * Holds the tip strings for one date cell and whether that date is a holiday, starting empty and
 * false.
 */
package com.draviria.home.month;

import java.util.ArrayList;

public class KiwiDateCellTipData {
	public ArrayList<String> listTip = new ArrayList<String>();;
	public Boolean bIsHoliday = false;
	public KiwiDateCellTipData() {
		listTip = new ArrayList<String>();
		bIsHoliday = false;
	}
}
