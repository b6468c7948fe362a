/*
 * Shows the city-choosing layout and inflates the choose_city options menu, returning true so the
 * menu is displayed; it keeps no state and handles no input.
 */
package com.draviria.location;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

import cn.teltelix.calendar.R;

public class ChooseCityActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_city);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.choose_city, menu);
		return true;
	}

}
