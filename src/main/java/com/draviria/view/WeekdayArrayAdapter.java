package com.draviria.view;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Row of the seven short weekday names above the calendar. Each item layout is a TextView.
 */
public class WeekdayArrayAdapter extends ArrayAdapter<String> {

	public WeekdayArrayAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
		super(context, textViewResourceId, objects);
	}
}
