/*
 * Shows a day's KiwiEvent list, one row per event, with a time or all-day/birthday label, the
 * title, a colour tag and an unread badge. getView reads each event afresh and greys out rows
 * whose end has passed. It also draws a divider under an all-day row that is followed by a timed
 * one, which marks the boundary when all-day events come first. setData stores the given list
 * itself, so remove also edits the caller's list.
 */
package com.draviria.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.teltelix.calendar.R;

import com.draviria.event.KiwiEvent;
import com.draviria.utils.LangUtils;
import com.draviria.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Date;

public class EventsListAdapter extends BaseAdapter {

	private String TAG = EventsListAdapter.class.getSimpleName();
	private ArrayList<KiwiEvent> mData;
	private Context mContext;

	public EventsListAdapter(Context context) {
		this.mContext = context;
	}

	/**
	 * Only refreshes the list; the held events are kept.
	 */
	public void clear() {
		notifyDataSetChanged();
	}

	public void setData(ArrayList<KiwiEvent> item) {
		this.mData = item;
		notifyDataSetChanged();
	}

	/**
	 * A missing list or an out-of-range index is ignored rather than raising an exception.
	 */
	public void remove(int index) {
		if (mData != null && index >= 0 && index < mData.size()) {
			mData.remove(index);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return mData != null ? mData.size() : 0;
	}

	@Override
	public KiwiEvent getItem(int position) {

		KiwiEvent file = null;
		if (mData != null) {
			file = mData.get(position);

		}
		return file;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View result = convertView;

		// A new row gets its holder filled and its light typeface set once; a recycled row reuses
		// the holder stored as its view tag.
		if (result == null) {
			holder = new ViewHolder();
			result = View.inflate(mContext, R.layout.event_item, null);

			holder.time = (TextView) result.findViewById(R.id.event_time);
			holder.events = (TextView) result.findViewById(R.id.events);
			holder.label = (View) result.findViewById(R.id.label_color);
			holder.tv_attendees_count = (TextView)result.findViewById(R.id.tv_attendees_count);
			holder.view_line = (View)result.findViewById(R.id.view_line);
			holder.time.setTypeface(ViewUtils.getLightTypeface());
			holder.events.setTypeface(ViewUtils.getLightTypeface());
			result.setTag(holder);
		} else {
			holder = (ViewHolder) result.getTag();
		}

		final KiwiEvent event = getItem(position);
		
		// The divider and tag colour are reset on every bind, since a recycled row may still carry
		// the birthday colour, the divider or the grey of an earlier event.
		holder.view_line.setBackgroundColor(mContext.getResources().getColor(R.color.white));
		holder.label.setBackgroundColor(mContext.getResources().getColor(R.color.caldroid_green));
		if (event != null) {
			if (event.isAllDay()) 
			{
				if(event.getEventType() == KiwiEvent.EventType.EventTypeBirthday || event.getEventType() == KiwiEvent.EventType.EventTypeLunarBirthday)
				{
					holder.time.setText(mContext.getString(R.string.event_birth));
					holder.label.setBackgroundColor(mContext.getResources().getColor(R.color.caldroid_local_label));
				}
				else
				{
					holder.time.setText(mContext.getString(R.string.all_day));
				}
				
				// Only the last all-day row before a timed row gets the divider; e.g. rows
				// [all-day, all-day, 9:00] put it under the second row only.
				if(getCount() > position+1 && !getItem(position+1).isAllDay())	//如果下一个Item不是全天，则底下划一条线
				{
					holder.view_line.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.ic_devider));
				}
			} 
			else 
			{
				holder.time.setText(event.formatStartDate() + "");
			}

			String displayTitle = event.getDisplayTitle();
			if(displayTitle == null || displayTitle.equals(""))
			{
				displayTitle = mContext.getString(R.string.no_title_tip);
			}
			holder.events.setText(displayTitle);

			/* 判断事件是否已过期，过期则变灰 */
			Date endDate = event.getDtEnd();
			// For all-day events the end date is first passed through
			// LangUtils.cc_dateByMovingToEndOfDay before it is compared with the current time.
			if(event.isAllDay())
			{
				endDate = LangUtils.cc_dateByMovingToEndOfDay(endDate);
			}
			// A past event greys its time, title and tag; otherwise only the text turns dark and
			// the tag keeps the colour chosen above.
			if(endDate.compareTo(new Date()) < 0)
			{
				String string="#b9b9b9";
				int colour=Color.parseColor(string);
				holder.time.setTextColor(colour);
				holder.events.setTextColor(colour);
				holder.label.setBackgroundColor(colour);
			}
			else
			{
				holder.time.setTextColor(mContext.getResources().getColor(
						R.color.home_text_dark));
				holder.events.setTextColor(mContext.getResources().getColor(R.color.home_text_dark));
			}

			// The badge is hidden when the unread count is zero or negative.
			int counts = event.getNotReadCount();
			if (counts > 0) {
				holder.tv_attendees_count.setVisibility(View.VISIBLE);
				String curString=Integer.toString(counts);
				holder.tv_attendees_count.setText(curString);
			} 
			else {
				holder.tv_attendees_count.setVisibility(View.GONE);
			}
			
		}
		return result;

	}

	public static class ViewHolder {
		private TextView time;
		private TextView events;
		private View label;
		private TextView tv_attendees_count;
		private View view_line;

	}
}
