/*
 * Shows one gallery page: a weather header and a list of events, both taken from the ListItem set
 * before the view is created. The page view is inflated once in onCreate and reused by every
 * onCreateView call. When weather data exists it fills in temperature, city, wind, AQI and an
 * icon, or shows a no-connection message when offline. Without weather data it shows a status
 * message only when the item's day lies within six days from today. Event taps open
 * ViewEventActivity, and an empty list shows a create icon that responds to a double tap. Weather
 * and location taps open the city chooser, whose result is stored in the static cityId.
 */
package com.draviria.home;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.teltelix.calendar.R;

import com.draviria.adapter.EventsGalleryAdapter2;
import com.draviria.adapter.EventsListAdapter;
import com.draviria.adapter.ListItem;
import com.draviria.event.KiwiEvent;
import com.draviria.location.ChoseCityActivity;
import com.draviria.manageevent.ViewEventActivity;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.DoubleClickListener;
import com.draviria.utils.IOUtils;
import com.draviria.utils.JumpCenter;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.SysUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.utils.WebUtils;
import com.draviria.view.KiwiEventListView;
import com.draviria.weather.KiwiWeatherNew;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class EventsGalleryItemFragment extends Fragment implements
		EventsGalleryAdapter2.UpdateEventsGalleryItemFragment, View.OnClickListener {

	private LinearLayout weather_layout;
	private TextView degree, weatherType;
	private TextView location;
	private ImageView locationIcon;
	private TextView windDirection;
	private TextView windLevel;
	private TextView air;
	private TextView airTitle;
	private TextView airDesc;
	private ImageView weatherImg;
	private ImageView ivCreateEvent;
	private KiwiEventListView eventList;

	/**
	 * Static, so one value is shared by every instance; it is null until onActivityResult receives
	 * a "cityid" extra.
	 */
	public static String cityId = null;
	ProgressDialog pdialog;
	List<String> list = new ArrayList<String>();
	// 天气图标
	public static int[] wea_ids = { R.drawable.ic_weather_small_0,
			R.drawable.ic_weather_small_1, R.drawable.ic_weather_small_2,
			R.drawable.ic_weather_small_3, R.drawable.ic_weather_small_4,
			R.drawable.ic_weather_small_5, R.drawable.ic_weather_small_6,
			R.drawable.ic_weather_small_7, R.drawable.ic_weather_small_8,
			R.drawable.ic_weather_small_9, R.drawable.ic_weather_small_10,
			R.drawable.ic_weather_small_11, R.drawable.ic_weather_small_12,
			R.drawable.ic_weather_small_13 };

	/**
	 * Supplies both the weather data and the event adapter; onCreateView reads it, and
	 * updateEventsGalleryItemFragment reads it again later.
	 */
	private ListItem mListItem;

	private View mMainView;
	

	/**
	 * Must be called before the fragment's view is created, because onCreateView fills the page
	 * from this item only at that time.
	 */
	public void setListItem(ListItem li) {
		mListItem = li;
	}

	/**
	 * Empty; the value is ignored.
	 */
	public void setmGalleryh(int mGalleryh) {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view is inflated with no parent and kept, so every view field below points into this
		// single instance for the fragment's lifetime.
		mMainView = View.inflate(getActivity(), R.layout.event_gallery_item, null);
		
		weather_layout = (LinearLayout) mMainView.findViewById(R.id.weather_layout);
		degree = (TextView) mMainView.findViewById(R.id.weather_degree);
		weatherType = (TextView) mMainView.findViewById(R.id.weather_type);
		location = (TextView) mMainView.findViewById(R.id.location);
		locationIcon = (ImageView) mMainView.findViewById(R.id.location_icon);
		windDirection = (TextView) mMainView.findViewById(R.id.wind_direction);
		windLevel = (TextView) mMainView.findViewById(R.id.wind_level);
		airTitle = (TextView) mMainView.findViewById(R.id.air_title);
		air = (TextView) mMainView.findViewById(R.id.air);
		airDesc = (TextView) mMainView.findViewById(R.id.air_desc);
		weatherImg = (ImageView) mMainView.findViewById(R.id.weather_img);
		eventList = (KiwiEventListView) mMainView.findViewById(R.id.event_list);

		weatherType.setTypeface(ViewUtils.getLightTypeface());
		location.setTypeface(ViewUtils.getLightTypeface());
		windDirection.setTypeface(ViewUtils.getLightTypeface());
		windLevel.setTypeface(ViewUtils.getLightTypeface());
		airTitle.setTypeface(ViewUtils.getLightTypeface());
		air.setTypeface(ViewUtils.getLightTypeface());
		ivCreateEvent = (ImageView) mMainView.findViewById(R.id.iv_create_event);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// With no ListItem set, the inflated layout is returned unfilled.
		if (mListItem != null) {
			KiwiWeatherNew kiwiWeather_item = mListItem.getWeather();
			if (kiwiWeather_item != null) {
				weather_layout.setVisibility(View.VISIBLE);
				//如果没有网络会显示一个no Internet Connection
				if (!WebUtils.isNetworkConnected(KiwiManager
						.getApplicationContext())) {
					// Offline, the degree text is centred vertically to carry the message, and the
					// city and air fields are hidden.
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
					degree.setLayoutParams(lp);
					degree.setText(KiwiManager.getApplicationContext()
							.getString(R.string.internet_not_connected));
					airTitle.setVisibility(View.GONE);
					location.setVisibility(View.GONE);
					locationIcon.setVisibility(View.GONE);
				} else {
					//有网络显示天气
					degree.setText(kiwiWeather_item.getTempC_fore());
					location.setVisibility(View.VISIBLE);
					locationIcon.setVisibility(View.VISIBLE);
					location.setOnClickListener(this);
					SysUtils.extendTouchArea(location);

					weatherType.setText(kiwiWeather_item.getWeather_fore());

					// Only the text before the first comma of the stored "city" preference is
					// shown; for example, "A,B" displays "A". A missing or empty preference falls
					// back to the weather's city name.
					String cityname = IOUtils.getPreferenceValue("city");
					if (cityname == null || cityname.length() == 0) {
						location.setText(kiwiWeather_item.getCity_name());
					} else {
						String[] tmp = cityname.split(",");
						location.setText(tmp[0]);
					}

					windDirection.setText(kiwiWeather_item.getWind_fore());

					// An empty AQI string hides the air section; otherwise the number is mapped to
					// a band, for example 120 falls in 101–150 and gets lite_pollution. A negative
					// value matches no band, so airDesc keeps whatever text it had.
					if (kiwiWeather_item.getAqi().length() <= 0) {
						airTitle.setVisibility(View.GONE);
					} else {
						airTitle.setVisibility(View.VISIBLE);
						int aqi = LangUtils.parseInt(kiwiWeather_item.getAqi());
						if (aqi >= 0 && aqi <= 50) {
							airDesc.setText("["
									+ KiwiManager.getApplicationContext()
											.getString(R.string.good) + "]");
						} else if (aqi >= 51 && aqi <= 100) {
							airDesc.setText("["
									+ KiwiManager.getApplicationContext()
											.getString(R.string.low_good) + "]");

						} else if (aqi >= 101 && aqi <= 150) {
							airDesc.setText("["
									+ KiwiManager.getApplicationContext()
											.getString(R.string.lite_pollution)
									+ "]");

						} else if (aqi >= 151 && aqi <= 200) {
							airDesc.setText("["
									+ KiwiManager.getApplicationContext()
											.getString(R.string.mid_polution)
									+ "]");
						} else if (aqi >= 201 && aqi <= 300) {
							airDesc.setText("["
									+ KiwiManager
											.getApplicationContext()
											.getString(R.string.high_polution)
									+ "]");

						} else if (aqi >= 301) {
							airDesc.setText("["
									+ KiwiManager
											.getApplicationContext()
											.getString(R.string.seri_polutino)
									+ "]");
						}

						air.setText(kiwiWeather_item.getAqi());
					}
					// The weather id is used as an index only when it is in range; otherwise the
					// icon is left unchanged but still made visible.
					if (kiwiWeather_item.getWeatherId() > -1
							&& kiwiWeather_item.getWeatherId() < wea_ids.length) {
						weatherImg
								.setImageResource(wea_ids[kiwiWeather_item
										.getWeatherId()]);
					}
					weatherImg.setVisibility(View.VISIBLE);
				}
			} else {
				weather_layout.setVisibility(View.VISIBLE);
				airTitle.setVisibility(View.GONE);
				location.setVisibility(View.GONE);
				locationIcon.setVisibility(View.GONE);
				weatherImg.setImageResource(wea_ids[0]);

				// The window runs from the start of today up to, but not including, six days
				// later. A day five days ahead shows the message; a day six days ahead hides the
				// header.
				Date currentDay = mListItem.getCurrentDay();
				Date today = LangUtils
						.cc_dateByMovingToBeginningOfDay(new Date());
				Date begin = LangUtils.dateByAddingTimeInterval(today, 0L);
				Date end = LangUtils.dateByAddingTimeInterval(today,
						6 * 24 * 3600 * 1000L);

				if (!currentDay.before(begin) && currentDay.before(end)) {
					weather_layout.setVisibility(View.VISIBLE);
					
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
					degree.setLayoutParams(lp);
					if (WebUtils.isNetworkConnected(KiwiManager
							.getApplicationContext())) {
						// Without a location fix the message asks the user to pick a city,
						// otherwise it says weather is loading; either way a tap opens the city
						// chooser. Offline, no click handler is attached.
						if (KiwiManager.weatherManager.mGeo == null) {
							degree.setText(KiwiManager.getApplicationContext()
									.getString(R.string.gps_fail_set_city));
							weather_layout.setOnClickListener(this);
						} else {
							degree.setText(KiwiManager.getApplicationContext()
									.getString(R.string.weather_is_getting));
							weather_layout.setOnClickListener(this);
						}
					} else {
						degree.setText(KiwiManager.getApplicationContext()
								.getString(R.string.internet_not_connected));
					}

				} else {
					weather_layout.setVisibility(View.GONE);
				}

			}

			// The adapter's count decides whether the list handlers or the create-event icon are
			// set up.
			eventList.setAdapter(mListItem.getAdapter());
			if (eventList.getAdapter().getCount() > 0) {
				
				ivCreateEvent.setVisibility(View.GONE);
				eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (mListItem != null) {
							KiwiEvent item = (KiwiEvent) mListItem
									.getAdapter().getItem(position);
							Bundle bundle = new Bundle();
							bundle.putSerializable("event", item);
							JumpCenter
									.Jump2Activity(getActivity(),
											ViewEventActivity.class, -1,
											bundle);
						}
					}
				});

				/*
				 * 重要的代码，他是用来解决ScrollView和其它滚动控件嵌套造成的滚动冲突的问题的.如果是正在对
				 * Child进行操作 那么 requestDisallowInterceptTouchEvent(true) ，
				 * 否则 requestDisallowInterceptTouchEvent(false)
				 */

				eventList.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {

						// The adapter can become empty after this listener is attached, for
						// example through updateEventsGalleryItemFragment; the parent is then
						// allowed to scroll and the event is consumed.
						if (eventList.getAdapter().getCount() == 0) {

							eventList.getParent()
									.requestDisallowInterceptTouchEvent(false);
							return true;
						}
						// On DOWN the parent is blocked from intercepting. On MOVE the step since
						// the last event decides who scrolls. For example, with lastY 100 and nowY
						// 130 the step is +30 (dragging down), so at the top the parent takes over
						// and true is returned. Dragging up at the bottom, or a list that fits
						// entirely, also hands over. Otherwise the parent stays blocked and false
						// lets the list scroll itself.
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// Stored on each DOWN and MOVE, so every MOVE measures only the step
							// since the previous event.
							mEventListLastY = event.getY();
							eventList.getParent()
									.requestDisallowInterceptTouchEvent(true);
							break;

						case MotionEvent.ACTION_MOVE:
							float nowY = event.getY();
							int deltaRelativeY = (int) (nowY - mEventListLastY);
							mEventListLastY = nowY;
							if (deltaRelativeY > 0 && eventList.isTop()) {
								eventList.getParent()
										.requestDisallowInterceptTouchEvent(
												false);
							} else if (deltaRelativeY <= 0 && eventList.isBottom()) {
								eventList.getParent()
										.requestDisallowInterceptTouchEvent(
												false);
							} else if(eventList.isTop() && eventList.isBottom()){
								eventList.getParent()
										.requestDisallowInterceptTouchEvent(
												false);
							} else {
								eventList.getParent()
										.requestDisallowInterceptTouchEvent(
												true);
								return false;
							}
							return true;

						default:
							// Any other action, such as UP or CANCEL, keeps the parent blocked.
							eventList.getParent()
									.requestDisallowInterceptTouchEvent(true);
							break;

						}
						return false;
					}
				});

			} else {
				
				ivCreateEvent.setVisibility(View.VISIBLE);
				// A single tap does nothing; a double tap asks the host to open event creation,
				// and the cast requires the host to be HomeActivity.
				ivCreateEvent.setOnClickListener(new DoubleClickListener() {
					@Override
					public void onSingleClick(View v) {

					}

					@Override
					public void onDoubleClick(View v) {
						((HomeActivity) getActivity()).jump2EventCreationActivity();
					}
				});
			}
		}
		// the cached view may still be attached to a previous container
		ViewGroup parent =(ViewGroup) mMainView.getParent();
		if(parent != null){
			// This removes only this view from the old parent, so the cached view
			// can be attached again.
			parent.removeView(mMainView);
		}
			
		return mMainView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Last Y position seen by the event list's touch listener, in the list's own coordinates.
	 */
	private float mEventListLastY;

	public void onFinish(HashMap<String, Object> map) {

	}

	// 选择城市后返回城市 id
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtils.d("EventsgalleryItemFragment...onActivityResult %s",
				requestCode);
		// Only result code 0 is handled; it copies the "cityid" extra into the static cityId when
		// the extras exist.
		switch (resultCode) {
		case 0:

			if (data != null && data.getExtras() != null) {
				cityId = data.getExtras().getString("cityid");
			}

			break;

		default:
			break;
		}

	}

	@Override
	public void onClick(View v) {

		int viewId = v.getId();
		switch (viewId) {
		// Both the weather header and the city label open the city chooser, passing 0 and no
		// bundle.
		case R.id.weather_layout:
		case R.id.location:
			JumpCenter.Jump2Activity(getActivity(), ChoseCityActivity.class,
					0, null);
			break;

		default:
			break;
		}
	}

	@Override
	public void updateEventsGalleryItemFragment() {
		// The data set is notified and the same adapter is set again to rebind the list; nothing
		// happens when there is no item or adapter.
		if (mListItem != null) {
			EventsListAdapter adapter = mListItem
					.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				eventList.setAdapter(mListItem
						.getAdapter());
			}
		}
		
	}

}
