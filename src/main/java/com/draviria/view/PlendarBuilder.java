/*
 * An AlertDialog.Builder whose message setters inflate a layout, take out its TextView with id
 * content, give it the light typeface from ViewUtils and install it as the dialog's custom view
 * instead of the standard message. setLeftMessage does the same from a separate layout resource.
 * Each call inflates a fresh layout and replaces any view set before.
 */
package com.draviria.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.teltelix.calendar.R;

import com.draviria.utils.ViewUtils;

public class PlendarBuilder extends AlertDialog.Builder {

    private Context context;

    public PlendarBuilder(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public AlertDialog.Builder setMessage(CharSequence message) {
        LinearLayout layout = (LinearLayout) View.inflate(context, R.layout.dialog_view, null);
        TextView showMessage = (TextView) layout.findViewById(R.id.content);
        // The TextView is removed from its inflated parent before setView because an Android view
        // can have only one parent; the rest of the layout is discarded.
        layout.removeView(showMessage);

        Typeface font = ViewUtils.getLightTypeface();
        showMessage.setTypeface(font);
        showMessage.setText(message);
        this.setView(showMessage);
        return this;
    }

    @Override
    public AlertDialog.Builder setMessage(int messageId) {
        LinearLayout layout = (LinearLayout) View.inflate(context, R.layout.dialog_view, null);
        TextView showMessage = (TextView) layout.findViewById(R.id.content);
        layout.removeView(showMessage);

        Typeface font = ViewUtils.getLightTypeface();
        showMessage.setTypeface(font);
        // This overload takes a string resource id instead of text, and setText resolves it.
        showMessage.setText(messageId);
        this.setView(showMessage);
        return this;
    }

    public AlertDialog.Builder setLeftMessage(CharSequence message) {
        LinearLayout layout = (LinearLayout) View.inflate(context, R.layout.dialog_view_left_message, null);
        TextView showMessage = (TextView) layout.findViewById(R.id.content);
        layout.removeView(showMessage);

        Typeface font = ViewUtils.getLightTypeface();
        showMessage.setTypeface(font);
        showMessage.setText(message);
        this.setView(showMessage);
        return this;
    }
}
