/*
 * Backs a single-choice list of string labels: setData supplies the labels, setCurrentItem marks
 * one row, and getView paints that row green with white text while every other row is white with
 * black text. Each row reuses one inflated layout whose DefSettCheckedAdapterView shows the label
 * and receives the needWhiteBg flag. setCurrentItem does not notify, so the caller must refresh
 * the list for a new selection to appear.
 */
package com.draviria.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.teltelix.calendar.R;

import com.draviria.view.DefSettCheckedAdapterView;

public class DefaultSettingAdapter extends BaseAdapter {

	private String[] mData;
	private Context mContext;
	private boolean needWhiteBg = true;

	private String TAG = DefaultSettingAdapter.class.getSimpleName();
	
	private int currentItem = 0;

	public DefaultSettingAdapter(Context context) {
		mContext = context;
	}

	/**
	 * A null array is ignored and the previous labels are kept, but the list is still refreshed.
	 */
	public void setData(String[] item) {
		if (item != null) {
			this.mData = item;
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// With no labels the count is zero, so getView is never asked for a row.
		return mData != null ? mData.length : 0 / 2;
	}

	public void setCurrentItem(int currentItem) {
		this.currentItem = currentItem;
	}
	
	@Override
	public String getItem(int position) {
		return mData != null ? mData[position] : "";
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	public void setNeedWhiteBG(boolean white){
		needWhiteBg = white;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are, which is why both branches below reset the
		// background and the text colour for every row.
		if (convertView == null)
			convertView = View.inflate(mContext,R.layout.default_setting_adapterview, null);
			
		DefSettCheckedAdapterView checkedView  = (DefSettCheckedAdapterView)convertView.findViewById(R.id.adapter_defsetting_item);
		
		
		if (position == currentItem){
			convertView.setBackgroundResource(R.color.line_green);
			checkedView.setTextColor(android.graphics.Color.WHITE);
		} else {
			convertView.setBackgroundResource(R.color.white);
			checkedView.setTextColor(android.graphics.Color.BLACK);
		}
		final String text = (String) getItem(position);
		
		checkedView.setText(text);
		checkedView.setWhiteBG(needWhiteBg);
		return convertView;
	}

}
