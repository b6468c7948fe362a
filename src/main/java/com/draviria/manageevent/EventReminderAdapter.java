/*
 * Supplies the fixed list of event reminder choices to an Android list, one text row per choice.
 * The constructor loads eight localized labels once, and getView inflates or reuses a row, then
 * paints the row at currentItem green with white text and all others white with black. Callers
 * mark the chosen row with setCurrentItem, read its label with getItemTitle, and call exit when
 * the list is finished.
 */
package com.draviria.manageevent;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.teltelix.calendar.R;

import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class EventReminderAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<String> dataList;
    private Typeface typefaceLight;
    /**
     * -1 matches no position, so no row is highlighted until setCurrentItem is called; a new value
     * appears only when the list redraws and calls getView again.
     */
    private int currentItem = -1;

    public EventReminderAdapter(Context ctx) {
        mInflater = LayoutInflater.from(ctx);
        mContext = ctx;
        init();
    }

    public void setCurrentItem(int ci) {
        currentItem = ci;
    }

    /**
     * Positions follow insertion order: 0 is the null label, 1 "now", 2 to 4 the 5, 10 and 30
     * minute labels, 5 one hour, 6 and 7 the one and three day labels.
     */
    private void init() {
        typefaceLight = ViewUtils.getLightTypeface();
        dataList = new ArrayList<String>();
        dataList.add(mContext.getResources().getString(R.string.reminder_title_null));
        dataList.add(mContext.getResources().getString(R.string.reminder_title_now));
        dataList.add(mContext.getResources().getString(R.string.reminder_title_min_5));
        dataList.add(mContext.getResources().getString(R.string.reminder_title_min_10));
        dataList.add(mContext.getResources().getString(R.string.reminder_title_min_30));
        dataList.add(mContext.getResources().getString(R.string.reminder_title_hour_1));
        dataList.add(mContext.getResources().getString(R.string.reminder_title_day_1));
        dataList.add(mContext.getResources().getString(R.string.reminder_title_day_3));

    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Returns the same string as getItem, already typed as String so callers need no cast.
     */
    public String getItemTitle(int position) {
        return dataList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // A row is inflated only when the list has none to recycle; otherwise the holder stored in
        // the tag gives the title view without another lookup.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.event_repeat_list_item, null);
            holder.title = (TextView) convertView.findViewById(R.id.txtView_repeat);
            holder.title.setTypeface(typefaceLight);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Background and color are reset in both branches, because a recycled row may still show
        // the highlight of its previous position.
        holder.title.setText(dataList.get(position));

        if (position == currentItem) {
            LogUtils.d("dddddddd currentItem:%d position:%d", currentItem, position);
            convertView.setBackgroundResource(R.color.line_green);
            holder.title.setTextColor(Color.WHITE);
        } else {
            convertView.setBackgroundResource(R.color.white);
            holder.title.setTextColor(Color.BLACK);
        }

        return convertView;
    }

    public final class ViewHolder {
        public TextView title;
    }

    /**
     * getView inflates through this field when no recycled row is passed, so call this only once
     * no more rows will be requested.
     */
    public void exit() {
        mInflater = null;
    }

}
