/*
 * A compound view that inflates the p_more_img_btn layout into itself, holding an icon, a property
 * label, a second label and a ring view. Flag 1 targets the property icon or label; for text and
 * color any other flag targets the second label, while getText reads it only for flag 2. getText
 * caches its last read so unknown flags return that value.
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

import com.draviria.view.RingView;

public class PMoreImgBtn extends LinearLayout {
    private ImageView ivProperty;
    private TextView tvProperty;
    private RingView ivFlag;
    private TextView tvSetter;
    /**
     * Last label read by getText with flag 1 or 2; null until one of those reads.
     */
    private String lastText;

    public PMoreImgBtn(Context context) {

        this(context, null);
    }

    public PMoreImgBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.p_more_img_btn, this);

        ivProperty = (ImageView) findViewById(R.id.imageView_property);
        tvProperty = (TextView) findViewById(R.id.textView_property);
        ivFlag = (RingView) findViewById(R.id.imageView_flag);

        tvSetter = (TextView) findViewById(R.id.textView_setter);
    }

    /**
     * Only flag 1 changes the icon; other values are ignored.
     */
    public void setImageResource(int resid, int flag) {
        if (flag == 1) {
            ivProperty.setImageResource(resid);
        }
    }

    /**
     * Writes the same text to both labels, unlike setText, which picks one by flag.
     */
    public void setTextViewText(String text) {
        tvProperty.setText(text);
        tvSetter.setText(text);
    }

    public void setTextColor(int color, int flag) {
        if (flag == 1) {
            tvProperty.setTextColor(color);
        } else {
            tvSetter.setTextColor(color);
        }
    }

    /**
     * Flag 1 writes the property label; every other value, not just 2, writes the second label.
     */
    public void setText(String strBuffer, int flag) {
        if (flag == 1) {
            tvProperty.setText(strBuffer);
        } else {
            tvSetter.setText(strBuffer);
        }
    }

    public void setText(StringBuffer strBuffer, int flag) {
        if (flag == 1) {
            tvProperty.setText(strBuffer);
        } else {
            tvSetter.setText(strBuffer);
        }
    }

    /**
     * Flag 1 reads the property label, flag 2 the second label; any other flag skips the read and
     * returns the previous cached text, so getText(2) then getText(0) gives the second label
     * twice.
     */
    public String getText(int flag) {
        if (flag == 1) {
            lastText = tvProperty.getText().toString();
        } else if (flag == 2) {
            lastText = tvSetter.getText().toString();
        }
        return lastText;
    }

    /**
     * Passes the color straight to the ring view found under imageView_flag.
     */
    public void setColor(int color) {
        ivFlag.setColor(color);
    }

    public void setTypeface(Typeface typeface) {
        tvProperty.setTypeface(typeface);
        tvSetter.setTypeface(typeface);
    }
}
