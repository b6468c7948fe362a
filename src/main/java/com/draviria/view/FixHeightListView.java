/*
 * Adds no behaviour to ListView. The three constructors pass their arguments straight through, so
 * the view can be created in code or inflated from XML.
 */
package com.draviria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView whose height is fixed from outside (EventsGalleryAdapter2.setListViewHeight).
 */
public class FixHeightListView extends ListView {

	public FixHeightListView(Context context) {
		super(context);
	}

	public FixHeightListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixHeightListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
