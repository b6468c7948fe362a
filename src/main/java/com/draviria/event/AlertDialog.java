/*
 * Wraps a platform alert dialog, replaces its content with a custom reminder layout, and offers
 * setters for the title, message, reminder time and two text buttons. The constructor shows the
 * dialog right away and only then installs the layout and looks up its views. Every setter
 * therefore works on a dialog that is already visible, and must be called after construction.
 * Button clicks run the caller's listener, and dismiss() closes the dialog.
 */
package com.draviria.event;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.teltelix.calendar.R;

public class AlertDialog {

	Context context;
	LinearLayout Layout,buttonLayout;
	android.app.AlertDialog ad;
	TextView titleView;
	TextView messageView;
	TextView time;
	TextView positiveButton, negativeButton;

	public AlertDialog(Context context) {

		this.context = context;
		// The custom layout is installed after show(), because an AlertDialog builds its own
		// content when it is first shown and would otherwise replace it.
		ad = new android.app.AlertDialog.Builder(context).create();
		// Touches outside the dialog do not close it.
		ad.setCanceledOnTouchOutside(false);
		ad.show();

		Window window = ad.getWindow();
		window.setContentView(R.layout.event_reminder_alert_dialog);

		Layout = (LinearLayout) window.findViewById(R.id.layout);
		titleView = (TextView) window.findViewById(R.id.title);
		messageView = (TextView) window.findViewById(R.id.message);
		time = (TextView) window.findViewById(R.id.reminder_time);
		

		Layout.setBackgroundResource(R.drawable.corner_alertdialog_bg);

		positiveButton = (TextView) window.findViewById(R.id.positive_button);
		negativeButton = (TextView) window.findViewById(R.id.negative_button);
		
	}

	public void setTitle(int TitleId) {
		titleView.setText(TitleId);
	}
	
	/**
	 * A null title falls back to the reminder_null_event string resource instead of leaving the
	 * view blank.
	 */
	public void setTitle(String title) {
		if (title == null)
		{
			titleView.setText(R.string.reminder_null_event);
		}
		else
		{
			titleView.setText(title);
		}
	}
	
	public void setMessage(String String) {
		messageView.setText(String);
	}
	
	/**
	 * The two time strings are joined with no separator, so "10:00" and "AM" show as "10:00AM".
	 */
	public void setMessage(String String, String timeString1, String timeString2) {
		messageView.setText(String);
		time.setText(timeString1 + timeString2);
	}

	/**
	 * Styles the button as well as wiring it. The dialog stays open after a click unless the
	 * listener calls dismiss().
	 */
	public void setPositiveButton(String title, View.OnClickListener listener) {
		positiveButton.setBackgroundResource(R.drawable.alertdialog_button);
		positiveButton.setText(title);
		positiveButton.setTextColor(Color.BLACK);
		positiveButton.setTextSize(15);
		positiveButton.setOnClickListener(listener);
	}

	public void setNegativeButton(String title, View.OnClickListener listener) {
		negativeButton.setBackgroundResource(R.drawable.alertdialog_button);
		negativeButton.setText(title);
		negativeButton.setTextColor(Color.BLACK);
		negativeButton.setTextSize(15);
		negativeButton.setOnClickListener(listener);
	}
	
	public void dismiss() {
		ad.dismiss();
	}
}
