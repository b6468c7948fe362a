/*
 * Holds what one gallery page shows for a day: the date, its weather and the EventsListAdapter
 * with its events. toString appends the adapter's row count, so an adapter must be set before it
 * is called.
 */
package com.draviria.adapter;

import android.content.Context;

import com.draviria.weather.KiwiWeatherNew;

import java.util.Date;

public class ListItem {

	private EventsListAdapter mAdapter;
	
	private Date mCurrentDay = null;
	
	private KiwiWeatherNew weather;
	
	public ListItem(Context context) {
		
	}

	public Date getCurrentDay(){
		return mCurrentDay;
	}
	
	public void setCurrentDay(Date day){
		this.mCurrentDay = day;
	}

	public KiwiWeatherNew getWeather() {
		return weather;
	}

	public void setWeather(KiwiWeatherNew weather) {
		this.weather = weather;
	}

	public EventsListAdapter getAdapter() {
		return mAdapter;
	}

	public void setAdapter(EventsListAdapter adapter) {
		this.mAdapter = adapter;
	}

	public String toString(){
		return super.toString()+"-------{"+mAdapter.getCount()+"}";
	}
	
}
