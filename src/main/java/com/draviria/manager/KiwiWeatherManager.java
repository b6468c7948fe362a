/*
 * Fetches weather over HTTP for a saved city id or the last known coordinates, turns current
 * conditions and up to five following forecast days into KiwiWeatherNew objects, and serves them
 * by start-of-day Date. Listener callbacks for a woeid change or a new location restart an hourly
 * timer that fetches at once. Each successful response is also stored in a preference with a
 * timestamp, and a map miss reparses that stored copy into the map. While a fetch runs, the
 * volatile loading flag blocks a second fetch and makes lookups return null. All access to
 * weatherCache synchronizes on the map itself.
 */
package com.draviria.manager;

import android.content.Context;

import cn.teltelix.calendar.R;

import com.draviria.location.LocationCoordinate2D;
import com.draviria.utils.IOUtils;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.WebUtils;
import com.draviria.weather.KiwiWeatherNew;
import com.draviria.web.UrlRequest;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class KiwiWeatherManager implements KiwiManager.KiwiDataNotifyListener {

	/**
	 * Offsets from today's midnight that bound the dates the stored copy may answer; 6 * 24 * 3600
	 * * 1000 is 518,400,000, which still fits in an int.
	 */
	public static final int dDataTimingAdvance = 0;
	public static final int dDataTimingAfter = 6 * 24 * 3600 * 1000;
	/**
	 * Used as the java.util.Timer period, so it is in milliseconds: 3,600,000 is one hour.
	 */
	public static final int dUpdateInterval = 1 * 3600 * 1000; // 1 hour
	private volatile boolean loading;

	private static final String WEATHER_CACHE_ARRAY_KEY = "weather_save_array";
	private static final String WEATHER_CACHE_TIME_KEY = "weather_save_time";

	private static final String WEATHER_CACHE_FILE_KEY = "weather_save_file";

	/**
	 * Today plus at most five forecast days; the forecast loop runs i = 2..6.
	 */
	private static final int WEATHER_COUNT = 6;

	/**
	 * Keys are start-of-day Dates, and Date.equals compares milliseconds, so a lookup must pass
	 * the same midnight instant.
	 */
	private HashMap<Date, KiwiWeatherNew> weatherCache;

	private Timer timer;

	public KiwiWeatherManager() {
		init();
	}

	/**
	 * Set from location notifications and used for the lat/lng query only when no city id is
	 * saved.
	 */
	public LocationCoordinate2D mGeo = null;

	/**
	 * Each entry is "name topKey id object", separated by single spaces; getCityId reads tokens 0
	 * and 2.
	 */
	private ArrayList<String> cityList;

	@Override
	public void notify(KiwiManager.KiwiDataNotifyType notifyType, Object... params) {
		if (notifyType == KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeWoeidChanged) {
			// Passing true cancels any running timer, so the new one fetches immediately instead
			// of waiting for the next hourly run.
			scheduleTimer(true);
		} else if (notifyType == KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeLocation) {
			if (params != null && params.length > 0) {
				mGeo = (LocationCoordinate2D) params[0];
				scheduleTimer(true);
				LogUtils.d("zzzzzz KiwiWeatherManager notify()");
			}
		}
	}

	/**
	 * Creates the map only when it is absent and loads the city list only when it is empty; a
	 * failure reading the resource is printed and leaves cityList unchanged.
	 */
	public void init() {
		if (weatherCache == null) {
			weatherCache = new HashMap<Date, KiwiWeatherNew>();
		}
		KiwiManager.addNotifyListener(this);

		try {
			if (cityList == null || cityList.size() <= 0) {
				cityList = getCityList();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks three levels of JSON: top-level key, then an object, then an object mapping names to
	 * ids. For {"A":{"B":{"X":"101"}}} the one entry is "X A 101 {"X":"101"}". An empty top-level
	 * object gives null.
	 */
	private ArrayList<String> getCityList() throws JSONException, IOException {
		Context mContext = KiwiManager.getApplicationContext();
		InputStream is = mContext.getResources().openRawResource(R.raw.cityinfo);
		byte[] buffer;
		try {
			buffer = new byte[is.available()];
			is.read(buffer);
		} finally {
			is.close();
		}
		String json = new String(buffer, "Utf-8");

		JSONObject jsonObject = new JSONObject(json);
		if (jsonObject != null && jsonObject.length() > 0) {
			Iterator<String> keys = jsonObject.keys();

			ArrayList<String> ll = new ArrayList<String>();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = jsonObject.get(key);
				if (null != value && value instanceof JSONObject) {
					JSONObject jsonObject1 = (JSONObject) value;

					Iterator<String> keys1 = jsonObject1.keys();
					while (keys1.hasNext()) {
						String key1 = keys1.next();
						Object value1 = jsonObject1.get(key1);
						if (null != value1 && value1 instanceof JSONObject) {
							JSONObject jsonObject2 = (JSONObject) value1;

							Iterator<String> keys2 = jsonObject2.keys();
							while (keys2.hasNext()) {

								String key2 = keys2.next();
								String cityId = jsonObject2.getString(key2);
								// entry: city name, top-level key, city id, enclosing object
								ll.add(key2 + " " + key + " " + cityId + " " + value1);
							}
						}
					}

				}
			}

			return ll;

		}
		return null;
	}

	/**
	 * Returns null while loading, because a fetch empties the map when it starts.
	 */
	public KiwiWeatherNew getWeatherDataAtDate(Date date) {
		if (date == null || loading) {
			return null;
		}
		KiwiWeatherNew kwn;
		synchronized (weatherCache) {
			kwn = weatherCache.get(date);
		}
		// On a miss, the stored response may refill the map, but only for dates inside today's
		// window.
		if (kwn == null) {
			kwn = getWeatherDateAtDateFromCacheFile(date);
		}

		return kwn;
	}

	private KiwiWeatherNew getWeatherDateAtDateFromCacheFile(Date date) {
		Date today = LangUtils.cc_dateByMovingToBeginningOfDay(new Date());
		Date begin = LangUtils.dateByAddingTimeInterval(today, dDataTimingAdvance);
		Date end = LangUtils.dateByAddingTimeInterval(today, dDataTimingAfter);
		// Dates before today's midnight or after the window end return null without reading the
		// preference.
		if (date.before(begin) || date.after(end)) {
			return null;
		}

		String string = IOUtils.getPreferenceValue(WEATHER_CACHE_FILE_KEY);
		JSONObject j = WebUtils.parseJsonObject(string);
		if (j == null)
			return null;
		// A missing timestamp defaults to 0, which skips reparsing, so the lookup below sees only
		// what the map already held.
		long time = WebUtils.getJsonLong(j, WEATHER_CACHE_TIME_KEY, 0);
		JSONObject res = WebUtils.getJsonObject(j, WEATHER_CACHE_ARRAY_KEY);
		if (time > 0) {
			// The age of the stored copy is only logged; an old copy is still loaded.
			long offToLastRecord = System.currentTimeMillis() - time;
			if (res != null) {

				LogUtils.d("zzzzzz  offToLastRecord %d", offToLastRecord);
				updateWeatherData(res);
			}
		}
		KiwiWeatherNew kwn;
		synchronized (weatherCache) {
			kwn = weatherCache.get(date);
		}

		return kwn;
	}

	/**
	 * Writes {weather_save_array: res, weather_save_time: now} as one JSON string under a single
	 * preference key, replacing the previous copy.
	 */
	private void saveWeatherCacheFile(JSONObject res) {
		LogUtils.d("zzzzzz  saveWeatherCacheFile, res=%s", res);
		IOUtils.removePreferenceValue(WEATHER_CACHE_FILE_KEY);
		JSONObject j = new JSONObject();
		try {
			j.put(WEATHER_CACHE_ARRAY_KEY, res);
			j.put(WEATHER_CACHE_TIME_KEY, System.currentTimeMillis());
			IOUtils.savePreferenceValue(WEATHER_CACHE_FILE_KEY, j.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops refreshing and empties memory; the stored preference copy is kept, so later lookups
	 * can still reload it.
	 */
	public void destroy() {
		cancelTimer();
		clearWeatherData();

	}

	private void clearWeatherData() {

		if (weatherCache != null) {
			synchronized (weatherCache) {
				weatherCache.clear();
			}
		}
	}

	/**
	 * With updateNow false and a timer already running, nothing changes. The new TimerTask runs at
	 * once and then every dUpdateInterval on the timer's own thread.
	 */
	private void scheduleTimer(boolean updateNow) {
		if (updateNow) {
			cancelTimer();
		}
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					updateWeatherDataWithCallback(null);
				}
			}, 0, dUpdateInterval);
		}
	}

	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public void updateWeatherDataWithCallback(final KiwiManager.KiwiSyncListener syncListener) {
		if (loading)
			return;
		loading = true;
		// Clearing first and then notifying makes listeners see empty data until the response
		// arrives.
		clearWeatherData();
		KiwiManager.notifyDataChanged(KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeWeather, 1);
		String url;
		// A saved city id takes priority over coordinates.
		String cityId = IOUtils.getPreferenceValue("cityid");
		if (cityId != null && cityId.length() > 0) {
			url = "http://weather.example/json_get_weather_info?cityid=" + cityId;
		} else {
			if (mGeo == null) {
				// The flag is reset here because no request will be made to clear it.
				loading = false;
				return;
			}
			url = String.format("http://weather.example/json_get_weather_info?lat=%s&lng=%s",
					String.valueOf(mGeo.getLatitude()), String.valueOf(mGeo.getLongitude()));
		}
		try {
			final UrlRequest r = new UrlRequest(new URL(url));
			LogUtils.d("zzzzzz get weather url = %s", url);

			r.setDelegate(new UrlRequest.RequestDelegate() {

				@Override
				public void requestFailed(@CheckForNull UrlRequest failRequest, int statusCode) {
					LogUtils.d("zzzzzz get weather data failed!!!statusCode=%s", statusCode);
					loading = false;
					if (syncListener != null) {
						syncListener.onFinish(false, KiwiManager.getApplicationContext().getString(R.string.network_error));
					}
				}

				@Override
				public void requestFinished(@CheckForNull UrlRequest finishedRequest) {
					// Cleared before parsing, so a later fetch can start even if parsing below
					// throws.
					loading = false;
					String content = LangUtils.utf8String(finishedRequest.getData(), "");
					JSONObject j = WebUtils.parseJsonObject(content);
					JSONObject res = WebUtils.getJsonObject(j, "res");
					LogUtils.d("zzzzzz %s have got data", res);
					String cityName = null;
					// If res or its "live" object is missing, the exception is swallowed and
					// cityName stays null.
					try {
						cityName = res.getJSONObject("live").getString("city_name");
						LogUtils.d("zzzzzz cityName:%s ", cityName);
					} catch (Exception e) {
					}

					String cityId = IOUtils.getPreferenceValue("cityid");
					// Without a saved id, the returned city name is matched against the bundled
					// list; once saved, later fetches use the city-id URL.
					if ((cityId == null || cityId.length() <= 0)) {
						cityId = getCityId(cityName);
					}
					if (cityId != null && cityId.length() > 0) {
						IOUtils.savePreferenceValue("cityid", cityId);
					}
					// Only a non-null res updates the map, stores the copy, notifies and reports
					// success to the listener.
					if (res != null) {
						updateWeatherData(res);
						saveWeatherCacheFile(res);
						KiwiManager.notifyDataChanged(KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeWeather, 1);
						if (syncListener != null) {
							syncListener.onFinish(true, null);
						}
					}
				}
			});
			r.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Scans the list in order and returns the id of the first entry whose name token equals
	 * cityName exactly; an empty name or a missing list gives null.
	 */
	private String getCityId(String cityName) {
		String cityId = null;
		String queryKey = cityName;
		if (!LangUtils.isEmpty(queryKey) && cityList != null) {
			for (String d : cityList) {
				String domain = (String) d;
				String[] temp = domain.split(" ");
				String s = temp[0] + temp[1];
				if (temp[0].equals(queryKey)) {
					cityId = temp[2];
					break;
				}
			}
		}
		return cityId;
	}

	/**
	 * Needs both "live" and "fore" objects in res; if either is missing, the map is left
	 * untouched.
	 */
	private void updateWeatherData(JSONObject res) {
		JSONObject live = WebUtils.getJsonObject(res, "live");
		if (live != null) {
			String tempC = WebUtils.getJsonString(live, "tempC");
			String weather = WebUtils.getJsonString(live, "weather");
			String tempF = WebUtils.getJsonString(live, "tempF");
			String WD = WebUtils.getJsonString(live, "WD");
			String WSE = WebUtils.getJsonString(live, "WSE");
			String WDE = WebUtils.getJsonString(live, "WDE");
			String humidity = WebUtils.getJsonString(live, "humidity");
			String weatherE = WebUtils.getJsonString(live, "weatherE");
			String WS = WebUtils.getJsonString(live, "WS");
			String time = WebUtils.getJsonString(live, "Time");
			String city_name = WebUtils.getJsonString(live, "city_name");
			String nameCity = IOUtils.getPreferenceValue("city");

			// The returned city name is saved only when no "city" preference exists yet.
			if (nameCity == null || nameCity.length() <= 0) {
				IOUtils.savePreferenceValue("city", city_name);
			}
			String aqi = WebUtils.getJsonString(live, "aqi");
			int weatherid = WebUtils.getJsonInt(live, "weatherid");

			JSONObject fore = WebUtils.getJsonObject(res, "fore");
			if (fore != null) {

				Date currentDay = LangUtils.cc_dateByMovingToBeginningOfDay(Calendar.getInstance().getTime());

				// Today's entry (type 1) is built from "live" and then overlaid with fore's entry
				// for today's yyyy-MM-dd key, if there is one.
				KiwiWeatherNew weatherNew = new KiwiWeatherNew();
				weatherNew.setDate(currentDay);
				weatherNew.setAqi(aqi);
				weatherNew.setCity_name(city_name);
				weatherNew.setHumidity(humidity);
				weatherNew.setTempC(tempC);
				weatherNew.setTempF(tempF);
				weatherNew.setTime(time);
				weatherNew.setType(1);
				weatherNew.setWD(WD);
				weatherNew.setWind_fore(WD + WS);
				weatherNew.setWDE(WDE);
				weatherNew.setWeather(weather);
				weatherNew.setWeatherE(weatherE);
				weatherNew.setWS(WS);
				weatherNew.setWSE(WSE);
				weatherNew.setWeatherId(weatherid);
				Date date = new Date();// 获取当前时间
				Calendar calendar = new GregorianCalendar();// 建立Calendar对象
				calendar.setTime(date);// 使用给定的 Date 设置此 Calendar 的时间
				// Keys are formatted in the default time zone, the same one the Calendar uses, so
				// they line up with local days.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				String day1 = formatter.format(date);

				JSONObject jsonDay1 = WebUtils.getJsonObject(fore, day1);
				if (jsonDay1 != null) {
					weatherNew.parseJsonObjectLive(jsonDay1);
				}
				ArrayList<KiwiWeatherNew> list = new ArrayList<KiwiWeatherNew>(WEATHER_COUNT);

				list.add(weatherNew);

				// Each step moves the calendar one day ahead. For example, at i = 3 it reads the
				// key two days after today and dates the entry currentDay + 2. Days absent from
				// fore are skipped, so the list can hold fewer than six entries.
				for (int i = 2; i <= WEATHER_COUNT; i++) {
					KiwiWeatherNew weatherNew2 = new KiwiWeatherNew();

					calendar.add(Calendar.DATE, 1);// 今天 +1 天
					date = calendar.getTime();
					String day = formatter.format(date);
					JSONObject jsonDay = WebUtils.getJsonObject(fore, day);
					if (jsonDay != null) {
						WebUtils.getJsonString(jsonDay, "tempC", "");
						WebUtils.getJsonString(jsonDay, "weather", "");
						WebUtils.getJsonString(jsonDay, "tempF", "");
						WebUtils.getJsonString(jsonDay, "scale", "");
						WebUtils.getJsonString(jsonDay, "wind", "");

						weatherNew2.parseJsonObjectFore(jsonDay);
						weatherNew2.setDate(LangUtils.dateByAddingTimeDay(currentDay, i - 1));
						weatherNew2.setCity_name(city_name);
						weatherNew2.setType(2);
						list.add(weatherNew2);
					}
				}
				updateWeatherData(list);

			}
		}
	}

	/**
	 * Entries without a date are skipped, and an entry for a day already in the map replaces the
	 * old one.
	 */
	private void updateWeatherData(ArrayList<KiwiWeatherNew> dataList) {
		if (LangUtils.isNotEmpty(dataList)) {
			for (KiwiWeatherNew weather : dataList) {
				if (weather.getDate() != null) {

					LogUtils.d("iiiiiiiii weatherNew22222  =%s", weather);
					synchronized (weatherCache) {
						weatherCache.put(weather.getDate(), weather);
					}
				}
			}
		}
	}
}
