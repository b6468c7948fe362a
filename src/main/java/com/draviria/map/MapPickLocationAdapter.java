package com.draviria.map;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.teltelix.calendar.R;

import com.baidu.mapapi.search.core.PoiInfo;

import java.util.List;

/**
 * Search results of the location picker: one row per place with its name and address. The list
 * is held by reference, so positions match the caller's list.
 */
public class MapPickLocationAdapter extends BaseAdapter {

	private Context mContext;
	private List<PoiInfo> mData;

	public MapPickLocationAdapter(Context context) {
		this.mContext = context;
	}

	/**
	 * A null list shows no rows.
	 */
	public void setData(List<PoiInfo> data) {
		this.mData = data;
		notifyDataSetChanged();
	}

	public void clearData() {
		this.mData = null;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData != null ? mData.size() : 0;
	}

	@Override
	public PoiInfo getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.map_pick_location_adapter, null);
		}
		PoiInfo poiInfo = getItem(position);
		((TextView) convertView.findViewById(R.id.tv_location)).setText(poiInfo.name);
		((TextView) convertView.findViewById(R.id.text_place)).setText(poiInfo.address);
		return convertView;
	}

}
