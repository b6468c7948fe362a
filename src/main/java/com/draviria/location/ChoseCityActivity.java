/*
 * Lets the user pick a city, either from a bundled JSON list or from the current location.
 * onCreate starts a location request, parses the raw city resource on a background thread into
 * space-separated "province continent cityId country" entries, and builds the search box and list.
 * Each edit of the search text starts a ProgressTask that filters the entries by name and pinyin
 * off the main thread and passes the result to the adapter, unless the text has changed since. The
 * header row shows the located place once the listener reports it. Choosing a row or the header
 * saves the choice to preferences, notifies the weather manager and closes the screen.
 */
package com.draviria.location;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.teltelix.calendar.R;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.draviria.adapter.EditTextListViewAdapter;
import com.draviria.base.BaseActivity;
import com.draviria.manager.KiwiManager;
import com.draviria.map.MapLocationUtil;
import com.draviria.utils.IOUtils;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class ChoseCityActivity extends BaseActivity {
	private EditText txtKey;
	private ArrayList<String> list;
	private ListView listView;
	private EditTextListViewAdapter adapter;
	private TextView cancel;
	/**
	 * Result codes returned by ProgressTask.doInBackground and switched on in onPostExecute.
	 */
	private final int STATE_FINISH = 1;
	private final int STATE_ERROR = 0;
	private MapLocationUtil mMapLocationUtil;
	private TextView listHeaderView;
	/**
	 * Stays empty until the location callback fills it; the header click is ignored while it has
	 * one character or fewer.
	 */
	private String mGpsCity = "";
	/**
	 * Created on the first fix and then updated in place; it is the payload sent when the header
	 * row is chosen.
	 */
	private LocationCoordinate2D mCurrentGeo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fetchGPSCity();
		setContentView(R.layout.city_chose);
		// Any exception during parsing is only printed, which leaves the list field null.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					initData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		initUI();

	}

	/**
	 * Expects nesting continent → country → province → city id, and keeps only leaf values under
	 * object nodes. For example {"Asia":{"China":{"Beijing":"101"}}} yields the entry "Beijing
	 * Asia 101 China"; a non-object value at continent or country level is skipped.
	 */
	private void initData() throws JSONException, IOException {
		InputStream is = getResources().openRawResource(R.raw.cityinfo);
		byte[] b;
		try {
			// The buffer is sized from available() and filled with a single read, so the whole
			// resource is expected in one pass.
			b = new byte[is.available()];
			is.read(b);
		} finally {
			is.close();
		}
		String s = new String(b, "Utf-8");
		JSONObject jsonObject = new JSONObject(s);
		if (jsonObject != null && jsonObject.length() > 0) {

			Iterator<String> itContinents = jsonObject.keys();
			// The entries go into a local list and are only assigned to the field once complete,
			// so a ProgressTask sees either null or the whole list.
			ArrayList<String> list = new ArrayList<String>();
			while (itContinents.hasNext()) {
				String continents = itContinents.next();
				Object continentsObj = jsonObject.get(continents);
				if (continentsObj != null
						&& continentsObj instanceof JSONObject) {
					JSONObject countryObj = (JSONObject) continentsObj;
					Iterator<String> itCountrys = countryObj.keys();
					while (itCountrys.hasNext()) {
						String country = itCountrys.next();
						Object countryOObj = countryObj.get(country);
						if (countryOObj != null
								&& countryOObj instanceof JSONObject) {
							JSONObject provinceObj = (JSONObject) countryOObj;
							Iterator<String> itProvinces = provinceObj.keys();
							while (itProvinces.hasNext()) {
								String province = itProvinces.next();
								String cityId = provinceObj.getString(province);
								list.add(province + " " + continents + " "
										+ cityId + " " + country);
							}
						}
					}
				}
			}
			this.list = list;
			// Adapter work is moved to the handler thread; if the user typed while loading, the
			// filter is run again against the loaded list.
			ViewUtils.runInHandlerThread(new Runnable() {

				@Override
				public void run() {
					adapter.setList(ChoseCityActivity.this.list);

					String key = txtKey.getEditableText().toString();
					if (LangUtils.isNotEmpty(key)) {
						new ProgressTask().execute(txtKey.getText().toString());
					} else {
						adapter.setList(ChoseCityActivity.this.list);
					}
				}
			});
		}
	}

	private void initListView() {
		// The header occupies position 0 of the list, so data rows start at position 1 and show a
		// "locating" text until a fix arrives.
		listHeaderView = (TextView) View.inflate(this, R.layout.city_name, null);
		String gps_city = getString(R.string.gps_city) + " "
				+ getString(R.string.gps_ing);
		listHeaderView.setText(gps_city);
		listView.addHeaderView(listHeaderView);

	}

	private void initUI() {
		txtKey = (EditText) findViewById(R.id.edit_key);
		cancel = (TextView) findViewById(R.id.cancel);
		txtKey.addTextChangedListener(new TextWatcherEnum());
		adapter = new EditTextListViewAdapter(this, list);
		listView = (ListView) findViewById(R.id.list);
		initListView();
		listView.setAdapter(adapter);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				LogUtils.w("onItemClick %s", position);
				if (position != 0) {
					TextView textKey = (TextView) view
							.findViewById(R.id.city_item);
					String str = textKey.getText().toString();
					txtKey.setText(str);
					// The saved name is the first space-separated word cut at the first comma, so
					// "Beijing Asia 101 China" saves "Beijing".
					IOUtils.savePreferenceValue("city", str.split(" ")[0]
							.split(",")[0]);
					if (position >= 0 && position < listView.getCount()) {
						// getItemAtPosition takes the header into account and returns the
						// adapter's entry string, whose third field is the city id.
						String city = (String) listView.getItemAtPosition(position);
						String[] testInfos = city.split(" ");
						LogUtils.d("ttttt %s 0: %s 2 : %s", city,
								testInfos[0], testInfos[2]);
						if (testInfos != null && testInfos.length >= 3) {
							IOUtils.savePreferenceValue("cityid",
									testInfos[2]);
							// Sent only after cityid is saved, so the weather manager reads the
							// new id.
							KiwiManager.weatherManager
									.notify(KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeWoeidChanged);
						}
					}

					finish();

				} else {
					// click is gps
					if (mGpsCity == null || mGpsCity.length() <= 1) {
						return;
					}
					IOUtils.savePreferenceValue("city", mGpsCity);
					// The stored city id is dropped so the location coordinate passed with the
					// notification is used instead.
					IOUtils.removePreferenceValue("cityid");
					KiwiManager.weatherManager.notify(
							KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeLocation, mCurrentGeo);
					finish();

				}

			}
		});
	}

	/**
	 * Converts only when the collator offers the China locale; otherwise, or when tokenizing
	 * yields nothing, the input comes back unchanged. Pinyin tokens contribute their target text
	 * and other tokens their source text.
	 */
	public String getFullPinYin(String pinyin) {

		List<Locale> localeList = Arrays.asList(Collator.getAvailableLocales());
		if (localeList.contains(Locale.CHINA)) {
			ArrayList<HanziToPinyin.Token> pinyinArray = HanziToPinyin.getInstance().get(
					pinyin);
			if (pinyinArray == null || pinyinArray.size() == 0)
				return pinyin;
			else {
				StringBuffer sb = new StringBuffer();
				for (HanziToPinyin.Token token : pinyinArray) {
					// type 2 is a pinyin token
					if (token.type == 2) {
						sb.append(token.target);
					} else {
						sb.append(token.source);
					}
				}
				pinyin = sb.toString();
			}

		}

		return pinyin;
	}

	/**
	 * Builds one character per token: the first letter of each pinyin token, or "#" for any other
	 * token, under the same locale check as getFullPinYin.
	 */
	public String getFirstPinYin(String pinyin) {

		List<Locale> localeList = Arrays.asList(Collator.getAvailableLocales());
		if (localeList.contains(Locale.CHINA)) {
			ArrayList<HanziToPinyin.Token> pinyinArray = HanziToPinyin.getInstance().get(
					pinyin);
			if (pinyinArray == null || pinyinArray.size() == 0)
				return pinyin;
			else {
				StringBuffer sb = new StringBuffer();
				for (HanziToPinyin.Token token : pinyinArray) {
					// type 2 is a pinyin token
					if (token.type == 2) {
						sb.append(token.target.charAt(0));
					} else {
						sb.append("#");
					}
				}
				pinyin = sb.toString();
			}

		}

		return pinyin;
	}

	/**
	 * Each instance filters the loaded entries for one search string and is started afresh on
	 * every text change.
	 */
	private class ProgressTask extends AsyncTask<String, Void, Integer> {

		/**
		 * Kept so onPostExecute can tell whether the search text has changed since the task
		 * started.
		 */
		private String queryKey = null;
		private ArrayList<String> tmplist;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Integer doInBackground(String... info) {

			if (info != null && info.length > 0) {
				queryKey = info[0];

				// An empty search text, or a list not yet loaded, gives STATE_ERROR, so the
				// adapter is handed the full list, which is null until loaded.
				if (LangUtils.isEmpty(queryKey) || list == null) {
					return STATE_ERROR;
				}

				tmplist = new ArrayList<String>();

				// Entries whose province contains the key are put at the front and other matches
				// appended. With key "jing", "Beijing Asia 101 China" goes first; with key "Asia"
				// it matches only through the continent and is appended.
				for (String domain : list) {
					try {
						String temp[] = domain.split(" ");
						// Matching covers province and continent run together, then the province's
						// full and initial pinyin, not the city id.
						String test = temp[0] + temp[1] + " " + getFullPinYin(temp[0]) + " "
								+ getFirstPinYin(temp[0]);
						if (test.contains(queryKey)) {
							LogUtils.d(
									"dddddddddddd domain:%s  queryKey:%s",
									domain, queryKey);
							if (temp[0].contains(queryKey)) {
								tmplist.add(0, domain);
							} else {
								tmplist.add(domain);
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				return STATE_FINISH;
			}

			return STATE_ERROR;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Tasks can finish out of order, so a result for older text is discarded rather than
			// overwriting the newer one.
			if (queryKey != null) {
				if (!queryKey.equals(txtKey.getEditableText().toString())) {
					return;
				}
			}

			switch (result) {
			case STATE_ERROR:
				adapter.setList(list);
				break;
			case STATE_FINISH:
				adapter.setList(tmplist);
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Ignores fixes without a city name; the first usable fix stops further location updates.
	 */
	public class MyBDLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {

			if (location != null && location.getCity() != null
					&& location.getCity().length() > 0) {

				mMapLocationUtil.stop();

				// The header shows the district, or the city checked above when there is none.
				mGpsCity = LangUtils.isNotEmpty(location.getDistrict()) ? location.getDistrict()
						: location.getCity();

				if (mCurrentGeo == null) {
					mCurrentGeo = new LocationCoordinate2D(location
							.getLatitude(), location.getLongitude());
				} else {
					mCurrentGeo.setLatitude(location.getLatitude());
					mCurrentGeo.setLongitude(location.getLongitude());
				}

				// Posting defers the header update; updateListView then posts again onto the
				// handler thread.
				ViewUtils.post(new Runnable() {

					@Override
					public void run() {
						updateListView(mGpsCity);

					}
				});

			}
		}
	}

	/**
	 * Field initializers run before onCreate, so fetchGPSCity always receives this listener.
	 */
	private BDLocationListener mMyListener = new MyBDLocationListener();

	/**
	 * Rewrites the header text as the gps_city label followed by the given place name, on the
	 * handler thread.
	 */
	private void updateListView(final String url) {
		ViewUtils.runInHandlerThread(new Runnable() {

			@Override
			public void run() {
				String gps_city = KiwiManager.getApplicationContext().getString(
						R.string.gps_city)
						+ " " + url;

				listHeaderView.setText(gps_city);

			}
		});
	}

	/**
	 * Each edit runs a new ProgressTask with the whole current text; the other two callbacks do
	 * nothing.
	 */
	class TextWatcherEnum implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			if (txtKey.getText() != null) {
				new ProgressTask().execute(txtKey.getText().toString());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

	}

	private void fetchGPSCity() {
		mMapLocationUtil = new MapLocationUtil(this, mMyListener);
		mMapLocationUtil.start();
	}

	/**
	 * Stops and destroys the location helper so no callback reaches the activity after it is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapLocationUtil.stop();
		mMapLocationUtil.destory();
	}

}
