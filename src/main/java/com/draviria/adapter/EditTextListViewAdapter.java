package com.draviria.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.teltelix.calendar.R;

import java.util.ArrayList;

/**
 * Rows of the city search list. Each item is a row string "<city> <first level> <city id> ...";
 * a row shows the city and, when it differs, its first-level name, so the city comes first.
 */
public class EditTextListViewAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<String> mList;

	public EditTextListViewAdapter(Context context, ArrayList<String> list) {
		this.mContext = context;
		this.mList = list;
	}

	/**
	 * A null list shows no rows.
	 */
	public void setList(ArrayList<String> list) {
		this.mList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList != null ? mList.size() : 0;
	}

	@Override
	public String getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.list_item, null);
		}
		TextView cityView = (TextView) convertView.findViewById(R.id.city_item);
		String[] fields = getItem(position).split(" ");
		if (fields.length > 1 && !fields[1].equals(fields[0])) {
			cityView.setText(fields[0] + " " + fields[1]);
		} else {
			cityView.setText(fields[0]);
		}
		return convertView;
	}

}
