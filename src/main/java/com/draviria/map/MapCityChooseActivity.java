/*
 * Lets the user pick a city. It loads every city name from a bundled three-level JSON resource
 * into a list, narrows that list as text is typed, and returns the tapped name to the caller. The
 * incoming city is used only as the search box's hint. readCityNames runs once in onCreate before
 * the adapter is built, and the filter and the click handler both work on that same adapter.
 */
package com.draviria.map;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import cn.teltelix.calendar.R;

import com.draviria.base.BaseActivity;
import com.draviria.utils.LogUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONObject;

/**
 * City list for the place search of MapPickLocationActivity. It is started with the current city
 * in "map_choose_city" and returns the tapped city under the same key with RESULT_OK.
 */
public class MapCityChooseActivity extends BaseActivity {

	private EditText etCityName;
	private ListView lvCityNames;
	private ArrayAdapter<String> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_city_choose_activity);

		etCityName = (EditText) findViewById(R.id.et_city_name);
		lvCityNames = (ListView) findViewById(R.id.lv_city_names);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.getString("map_choose_city") != null) {
			etCityName.setHint(bundle.getString("map_choose_city"));
		}

		mAdapter = new ArrayAdapter<String>(this, R.layout.map_city_item, R.id.tv_city_name,
				readCityNames());
		lvCityNames.setAdapter(mAdapter);

		// Typed text narrows the list to names starting with it.
		etCityName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filtering updates the list when it completes; an empty text brings back the full
				// list.
				mAdapter.getFilter().filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		lvCityNames.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// getItem reads the filtered list, so the position matches the row the user sees.
				intent.putExtra("map_choose_city", mAdapter.getItem(position));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	/**
	 * The city names of R.raw.cityinfo, the innermost keys of its three levels, in file order.
	 */
	private ArrayList<String> readCityNames() {
		// A linked set drops names that appear under more than one parent and keeps first-seen
		// order.
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		try {
			InputStream is = getResources().openRawResource(R.raw.cityinfo);
			// The buffer is sized by available() and filled with a single read.
			byte[] b = new byte[is.available()];
			is.read(b);
			is.close();
			JSONObject root = new JSONObject(new String(b, "UTF-8"));
			Iterator<String> itFirst = root.keys();
			while (itFirst.hasNext()) {
				JSONObject second = root.optJSONObject(itFirst.next());
				// A value that is not an object is skipped, here and at the next level.
				if (second == null) {
					continue;
				}
				Iterator<String> itSecond = second.keys();
				while (itSecond.hasNext()) {
					JSONObject third = second.optJSONObject(itSecond.next());
					if (third == null) {
						continue;
					}
					Iterator<String> itThird = third.keys();
					while (itThird.hasNext()) {
						names.add(itThird.next());
					}
				}
			}
		} catch (Exception e) {
			// Any read or parse failure is logged, and the names gathered so far are still
			// returned, possibly none.
			LogUtils.e("MapCityChooseActivity read cityinfo %s", e);
		}
		return new ArrayList<String>(names);
	}

}
