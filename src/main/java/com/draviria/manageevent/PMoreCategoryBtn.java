/*
 * A compound view that inflates the p_more_category_btn layout into itself and exposes a label and
 * two icons through small setters. An int flag picks the target: 1 means the property icon or
 * label, while other values reach the flag icon or are ignored, depending on the method. getText
 * caches what it reads so later calls with other flags return the last label seen.
 */
package com.draviria.manageevent;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.teltelix.calendar.R;

public class PMoreCategoryBtn extends LinearLayout {
    private ImageView ivProperty;
    private TextView tvProperty;
    private ImageView ivFlag;
    /**
     * Holds the last label read by getText with flag 1; null until such a read happens.
     */
    private String lastText;

    public PMoreCategoryBtn(Context context) {

        this(context, null);
    }

    public PMoreCategoryBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.p_more_category_btn, this);

        ivProperty = (ImageView) findViewById(R.id.imageView_category_property);
        tvProperty = (TextView) findViewById(R.id.textView_category_property);
        ivFlag = (ImageView) findViewById(R.id.imageView_category_flag);
    }

    /**
     * Flag 1 sets the property icon; any other value sets the flag icon.
     */
    public void setImageResource(int resid, int flag) {
        if (flag == 1) {
            ivProperty.setImageResource(resid);
        } else {
            ivFlag.setImageResource(resid);
        }
    }

    public void setTextViewText(String text) {
        tvProperty.setText(text);
    }

    /**
     * The color always goes to the label, whatever flag is.
     */
    public void setTextColor(int color, int flag) {
        tvProperty.setTextColor(color);
    }

    /**
     * Only flag 1 changes the label; any other value leaves it as it is.
     */
    public void setText(String strBuffer, int flag) {
        if (flag == 1) {
            tvProperty.setText(strBuffer);
        }
    }

    public void setText(StringBuffer strBuffer, int flag) {
        if (flag == 1) {
            tvProperty.setText(strBuffer);
        }
    }

    /**
     * With flag 1 the label is read and cached; any other flag returns the cached value, for
     * example null before the first flag 1 read.
     */
    public String getText(int flag) {
        if (flag == 1) {
            lastText = tvProperty.getText().toString();
        }
        return lastText;
    }

    public void setTypeface(Typeface typeface) {
        tvProperty.setTypeface(typeface);
    }
}
