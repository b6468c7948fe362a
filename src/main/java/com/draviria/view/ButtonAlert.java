/*
 * Builds the sheet in code: a vertical LinearLayout of TextView buttons in list order, inside a
 * title-less Dialog that is pinned to the bottom and stretched to full width after it is shown.
 */
package com.draviria.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draviria.utils.ViewUtils;

import java.util.List;

/**
 * A choice sheet at the bottom of the screen with one button per ButtonAlertInfo. A tap closes the
 * sheet and hands the button's id to the listener; Back or a tap outside closes it with no call.
 */
public class ButtonAlert {

	public interface OnAlertSelectId {
		void onClick(int whichButton);
	}

	public static void showAlertWithoutTitle(Context context, List<ButtonAlertInfo> buttons, final OnAlertSelectId listener) {
		final Dialog dlg = new Dialog(context);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setCanceledOnTouchOutside(true);

		float density = context.getResources().getDisplayMetrics().density;
		// Converts dp to px with rounding, e.g. 8 dp at density 3 gives 24 px.
		int margin = (int) (8 * density + 0.5f);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// There is no bottom padding because every button's bottomMargin already leaves the gap
		// under the last one.
		layout.setPadding(margin, margin, margin, 0);
		for (final ButtonAlertInfo info : buttons) {
			TextView button = new TextView(context);
			button.setText(info.getText());
			button.setTextColor(Color.WHITE);
			button.setTextSize(18);
			button.setGravity(Gravity.CENTER);
			button.setBackgroundColor(info.getColor());
			button.setTypeface(ViewUtils.getLightTypeface());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * density + 0.5f));
			lp.bottomMargin = margin;
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The sheet is dismissed before the listener runs, so it is already closed
					// whatever the listener does.
					dlg.dismiss();
					if (listener != null) {
						listener.onClick(info.getId());
					}
				}
			});
			layout.addView(button, lp);
		}
		dlg.setContentView(layout);
		dlg.show();

		// Bottom placement and full width are set on the window of the dialog already shown;
		// without them the dialog keeps its default centred, narrower window.
		Window window = dlg.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
