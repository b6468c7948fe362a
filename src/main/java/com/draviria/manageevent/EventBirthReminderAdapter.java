/*
 * Supplies the fixed list of birthday reminder choices to an Android list, one text row per
 * choice. The constructor loads five localized labels once, and getView builds or reuses a row,
 * painting the entry at currentItem green with white text and every other row white with black.
 * Callers pick the highlighted row with setCurrentItem, read a label back with getItemTitle, and
 * call exit when the list is done.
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

import com.draviria.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class EventBirthReminderAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<String> data;
    private Typeface typefaceLight;
    /**
     * Starts at 0, so the first row is highlighted until setCurrentItem is called; it is read only
     * in getView, so a new value shows once the list redraws its rows.
     */
    private int currentItem = 0;

    public EventBirthReminderAdapter(Context ctx) {
        mInflater = LayoutInflater.from(ctx);
        mContext = ctx;
        init();
    }

    public void setCurrentItem(int ci) {
        currentItem = ci;
    }

    /**
     * Insertion order fixes positions: 0 is the reminder_title_null label, 1 the birth "now"
     * label, and 2 to 4 the day_1, day_3 and day_7 labels.
     */
    private void init() {
        typefaceLight = ViewUtils.getLightTypeface();
        data = new ArrayList<String>();
        data.add(mContext.getResources().getString(R.string.reminder_title_null));
        data.add(mContext.getResources().getString(R.string.reminder_birth_title_now));
        data.add(mContext.getResources().getString(R.string.reminder_birth_title_day_1));
        data.add(mContext.getResources().getString(R.string.reminder_birth_title_day_3));
        data.add(mContext.getResources().getString(R.string.reminder_birth_title_day_7));
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public String getItemTitle(int position) {
        return data.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.event_repeat_list_item, null);
            holder.title = (TextView) convertView.findViewById(R.id.txtView_repeat);
            holder.title.setTypeface(typefaceLight);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Text, background and color are set on every call, because a recycled row may still carry
        // the label or highlight of the position it showed before.
        holder.title.setText(data.get(position));

        if (position == currentItem) {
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
     * getView inflates through this field whenever no recycled row is passed in, so call this only
     * after the list stops asking for views.
     */
    public void exit() {
        mInflater = null;
    }

}
