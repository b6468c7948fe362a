package com.draviria.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.teltelix.calendar.R;

/**
 * Bell list over an audio media cursor. Row 0 is the "no bell" row; row n shows the title of
 * cursor row n-1. The row whose title equals the selected title carries the check mark.
 */
public class MusicListAdapter extends BaseAdapter {

	private Context mContext;
	private Cursor mCursor;
	private String mSelectedTitle;

	public MusicListAdapter(Context context, Cursor cursor) {
		this.mContext = context;
		this.mCursor = cursor;
	}

	/**
	 * Marks the row showing this title.
	 */
	public void setSelectedPosition(String title) {
		this.mSelectedTitle = title;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mCursor.getCount() + 1;
	}

	@Override
	public String getItem(int position) {
		if (position == 0) {
			return mContext.getString(R.string.reminder_no_bell);
		}
		mCursor.moveToPosition(position - 1);
		return mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.ring_list_view, null);
		}
		TextView titleView = (TextView) convertView.findViewById(R.id.musictitle);
		ImageView selectedView = (ImageView) convertView.findViewById(R.id.musicimage);
		String title = getItem(position);
		titleView.setText(title);
		selectedView.setVisibility(title != null && title.equals(mSelectedTitle) ? View.VISIBLE
				: View.INVISIBLE);
		return convertView;
	}

}
