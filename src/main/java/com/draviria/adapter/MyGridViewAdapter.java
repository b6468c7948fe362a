/*
 * Lays out KiwiWXContact avatars and names in a grid. By default the grid is capped at eight
 * cells; after setFullDisplay(true) it shows every contact. getNum reports the full contact count
 * whatever the display mode.
 */
package com.draviria.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.teltelix.calendar.R;

import com.draviria.contact.KiwiWXContact;
import com.draviria.utils.LangUtils;
import com.draviria.view.LazyImageView;

import java.util.ArrayList;

public class MyGridViewAdapter extends BaseAdapter {
	private Context myCon;

	class ViewHolder {
		private LazyImageView imageView;
		private TextView tv;

	}

	private boolean isFull = false;

	public MyGridViewAdapter(Context context) {
		myCon = context;

	}

	private ArrayList<KiwiWXContact> arrayList;

	/**
	 * A null or empty list leaves the previous contacts in place, though the grid is still
	 * refreshed.
	 */
	public void setData(ArrayList<KiwiWXContact> item) {
		if (LangUtils.isNotEmpty(item))
			this.arrayList = item;
		notifyDataSetChanged();
	}

	public void setFullDisplay(boolean isfull) {
		
		this.isFull = isfull;
		notifyDataSetChanged();
		
	}
	
	public int getNum(){
		return LangUtils.isEmpty(arrayList) ? 0 : arrayList.size();
	}

	/**
	 * Collapsed mode caps the count at eight: 12 contacts give 8 cells and 5 give 5, while full
	 * mode returns all 12.
	 */
	public int getCount() {
		
		int num = 0;
		
		if(isFull){
			if(!LangUtils.isEmpty(arrayList))
				num = arrayList.size();
		}else{
			if(!LangUtils.isEmpty(arrayList))
				num = arrayList.size()>8?8:arrayList.size();
		}
		
		return num;
	}

	/**
	 * Returns null when there is no data or when the position is past the end; the second case
	 * also requests a refresh.
	 */
	public Object getItem(int position) {

		if (LangUtils.isEmpty(arrayList))
			return null;

		if (position >= arrayList.size()) {
			notifyDataSetChanged();
			return null;
		}

		return arrayList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		
		View v = convertView;
		
		
			// Each cell's holder is created once along with its inflated view and is read back
			// from the tag when the view is reused.
			if(convertView==null){
				v = View.inflate(myCon, R.layout.activity_index_gallery_item, null);
				holder = new ViewHolder();
				holder.imageView = (LazyImageView) v
						.findViewById(R.id.id_index_gallery_item_image);
				holder.tv = (TextView) v
						.findViewById(R.id.id_index_gallery_item_text);

				v.setTag(holder);
			} else {
				
				holder = (ViewHolder)convertView.getTag();
			}
			
		
		// Reads arrayList directly; getCount reports cells only when the list is non-empty, so
		// this runs only with data present.
		KiwiWXContact wx = arrayList.get(position);
		if (wx != null) {

			holder.imageView.setImageUrl(wx
					.getAvatar());

			holder.tv.setText(wx.getName());
		}

		return v;
	}

}
