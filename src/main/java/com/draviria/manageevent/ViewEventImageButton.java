/*
 * A compound view that inflates view_event_image_button into itself and forwards icon, text and
 * text color calls to its one image and one label. Both constructors end in the two-argument one,
 * so the children are found before any setter runs.
 */
package com.draviria.manageevent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.teltelix.calendar.R;

public class ViewEventImageButton extends LinearLayout {
    private ImageView imageView_title;
    private TextView textView_title;

    public ViewEventImageButton(Context context) {
        this(context, null);
    }

    public ViewEventImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE, so this returns the
        // same inflater service the other buttons request by constant.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        inflater.inflate(R.layout.view_event_image_button, this);

        imageView_title = (ImageView) findViewById(R.id.imageView_title);
        textView_title = (TextView) findViewById(R.id.textView_title);
    }

    public void setImageResource(int resid) {
        imageView_title.setImageResource(resid);
    }

    public void setTextViewText(String text) {
        textView_title.setText(text);
    }

    public void setTextColor(int color) {
        textView_title.setTextColor(color);
    }

    /**
     * This overload and the String one below both write the same label; the StringBuffer form lets
     * callers pass built text without converting it first.
     */
    public void setText(StringBuffer stringExtra) {
        textView_title.setText(stringExtra);
    }

    public void setText(String stringExtra) {
        textView_title.setText(stringExtra);
    }
}
