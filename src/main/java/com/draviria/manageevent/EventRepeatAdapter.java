/*
 * Supplies the fixed list of repeat choices to an Android list and greys out the ones that cannot
 * be picked. The constructor loads six localized labels once, and getView builds or reuses a row,
 * marks the row at currentItem green with white text, then overrides every position from 1 up to
 * mInvalidMaxIndex with a white background and gray text. Callers set both indexes before the list
 * draws, read labels back with getItemTitle, and call exit at teardown.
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

public class EventRepeatAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<String> dataList;
    private Typeface typefaceLight;
    /**
     * -1 matches no position, so nothing is highlighted until setCurrentItem is called.
     */
    private int currentItem = -1;
    /**
     * -1 leaves every row enabled, since no position is at or below it except none at all.
     */
    private int mInvalidMaxIndex = -1;

    public EventRepeatAdapter(Context ctx) {
        mInflater = LayoutInflater.from(ctx);
        mContext = ctx;
        init();
    }

    public void setCurrentItem(int ci) {
        currentItem = ci;
    }

    /**
     * Example: passing 2 greys rows 1 and 2 (daily and weekly labels), leaves row 0 and rows 3 to
     * 5 normal; the value is read only in getView, so it shows on the next redraw.
     */
    public void setInvalideMaxIndex(int maxIndex) {
        mInvalidMaxIndex = maxIndex;
    }

    private void init() {
        typefaceLight = ViewUtils.getLightTypeface();
        dataList = new ArrayList<String>();
        // Positions follow insertion order: 0 never, 1 daily, 2 weekly, 3 every weekday, 4
        // monthly, 5 yearly.
        dataList.add(mContext.getResources().getString(R.string.repeat_title_never));
        dataList.add(mContext.getResources().getString(R.string.repeat_title_daily));
        dataList.add(mContext.getResources().getString(R.string.repeat_title_weekly));
        dataList.add(mContext.getResources().getString(R.string.repeat_title_every_weekday));
        dataList.add(mContext.getResources().getString(R.string.repeat_title_monthly));
        dataList.add(mContext.getResources().getString(R.string.repeat_title_yearly));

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

    public String getItemTitle(int position) {
        return dataList.get(position);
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

        holder.title.setText(dataList.get(position));

        // The selection colors are applied first so the disabled check below can replace them: a
        // selected row at or under the limit ends up white with gray text.
        if (position == currentItem) {
            convertView.setBackgroundResource(R.color.green);
            holder.title.setTextColor(Color.WHITE);
        } else {
            convertView.setBackgroundResource(R.color.white);
            holder.title.setTextColor(Color.BLACK);
        }

        // Entries up to the invalid index (except "never") are shown as disabled
        if (position <= mInvalidMaxIndex && position != 0) {
            convertView.setBackgroundResource(R.color.white);
            holder.title.setTextColor(Color.GRAY);
        }

        return convertView;
    }

    public final class ViewHolder {
        public TextView title;
    }

    /**
     * getView inflates through this field when no recycled row is passed, so call this only once
     * the list stops asking for rows.
     */
    public void exit() {
        mInflater = null;
    }

}
