/*
 * Settings list row that inflates default_setting_item into itself and implements Checkable by
 * showing or hiding its selection image, so that visibility is the only record of the checked
 * state and isChecked reads it back. setWhiteBG must be called before setChecked to matter, since
 * the background colour is chosen only when setChecked runs.
 */
package com.draviria.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.teltelix.calendar.R;

import com.draviria.utils.ViewUtils;

public class DefSettCheckedAdapterView extends RelativeLayout implements
		Checkable {
	private TextView mtxtName; // the name text
	private ImageView mImgeSelected; // 选中的时候的图片
	private boolean needWhiteBG;

	public DefSettCheckedAdapterView(Context context) {
		this(context, null);
	}

	public DefSettCheckedAdapterView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DefSettCheckedAdapterView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		// Every constructor chains here, so the child views exist before any setter runs.
		init();
	}

	private void init() {
		View view = View.inflate(getContext(), R.layout.default_setting_item,
				this);
		mtxtName = (TextView) view.findViewById(R.id.text);
		mtxtName.setTypeface(ViewUtils.getLightTypeface());
		mImgeSelected = (ImageView) view.findViewById(R.id.select_img);
	}

	public void setText(String name) {
		mtxtName.setText(name);
	}

	@Override
	public void setChecked(boolean checked) {
		
		// Checked rows turn white only when needWhiteBG is set, otherwise they get the same
		// default_setting_item colour as unchecked rows.
		if (checked) {
			if(needWhiteBG){
				setBackgroundColor(Color.WHITE);
			}else{
				setBackgroundColor(getResources().getColor(R.color.default_setting_item));
			}
			mImgeSelected.setVisibility(View.VISIBLE);
		} else {
			setBackgroundColor(getResources().getColor(R.color.default_setting_item));
			mImgeSelected.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean isChecked() {
		return (mImgeSelected.getVisibility() == View.VISIBLE) ? true : false;
	}

	@Override
	public void toggle() {
	}

	public void setWhiteBG(boolean white) {
		needWhiteBG = white;
	}

	public void setTextColor(int color) {
		mtxtName.setTextColor(color);
	}

}
