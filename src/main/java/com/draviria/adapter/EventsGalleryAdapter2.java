/*
 * Feeds a ViewPager with one EventsGalleryItemFragment per page. getItem builds a new fragment
 * from the ListItem stored under that page index in the map given to setData, together with the
 * gallery height set earlier. The page count is fixed. getItemPosition reports every page as gone,
 * so notifyDataSetChanged after setData rebuilds the visible fragments from the new map.
 */
package com.draviria.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.draviria.home.EventsGalleryItemFragment;
import com.draviria.view.FixHeightListView;

import java.util.HashMap;

public class EventsGalleryAdapter2 extends FragmentStatePagerAdapter {

	private HashMap<Integer, ListItem> arrayList;
	private final int LISTVIEW_DISPLAY_COUNT = 5;
	private int galleryh;

	public EventsGalleryAdapter2(FragmentManager fm) {
		super(fm);
	}

	public void clear() {
	}

	public void setData(HashMap<Integer, ListItem> item) {
		if (item != null) {
			if (arrayList != item) {
				this.arrayList = item;
			}
			notifyDataSetChanged();
		}
	}

	public interface UpdateEventsGalleryItemFragment {
		public void updateEventsGalleryItemFragment();
	}

	/**
	 * Measures only the first five rows (LISTVIEW_DISPLAY_COUNT) with unspecified specs and sums
	 * their heights, then adds one divider for each gap between all adapter rows; e.g. five 60px
	 * rows, a 1px divider and 8 adapter rows give 300 + 7 = 307px. The list is left unchanged when
	 * it has no adapter.
	 */
	public void setListViewHeight(FixHeightListView listView) {

		// 获取listview的adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		// 固定列表高度
		int totalHeight = 0;
		for (int i = 0; i < LISTVIEW_DISPLAY_COUNT; i++) {
			View listItem = listAdapter.getView(i, null, listView);
			// 计算子项View 的宽高
			listItem.measure(0, 0);
			// 计算所有子项的高度
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// listView.getDividerHeight()获取子项间分隔符的高度
		// params.height设置ListView完全显示需要的高度
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

	public void setGalleryHeight(int h) {
		this.galleryh = h;
	}

	@Override
	public Fragment getItem(int position) {
		EventsGalleryItemFragment f = new EventsGalleryItemFragment();
    	f.setListItem(arrayList.get(position));
    	f.setmGalleryh(galleryh);
    	return f;
	}

	@Override
	public int getCount() {
		// The count is fixed at 84000 pages regardless of how many entries the map holds; an index
		// without a map entry gets a fragment with a null ListItem.
		return 30 * 2800;
	}

	/**
	 * Returns null for indexes outside 0..getCount()-1 and for indexes that have no map entry.
	 */
	public ListItem getCurrentListItem(int posiion) {
		if (posiion < 0 || posiion >= getCount()) {
			return null;
		} else {
			return arrayList.get(posiion);
		}
	}
	
	@Override
	public int getItemPosition(Object object) {
		
		return PagerAdapter.POSITION_NONE;
	}
	

}
