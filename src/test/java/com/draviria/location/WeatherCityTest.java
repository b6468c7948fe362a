/*
 * Drives the home screen and the city chooser under Robolectric to check the weather header shown
 * on home's day pages. Each test starts from freshStart, which resets the static managers, re-runs
 * the application's onCreate, starts the local server and registers a calendar provider. Each then
 * launches home and polls with waitFor until asynchronous weather loading has reached the views.
 * openCityChoice and search walk the chooser: tapping the header starts ChoseCityActivity, and
 * typing into its search box narrows its list. Expected temperatures come from the same server the
 * app queries, and restore undoes the time zone and the stubbed location.
 */
package com.draviria.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import calendarprovider.CalendarProviderStandIn;
import cn.teltelix.calendar.R;

import com.draviria.StartApp;
import com.draviria.home.EventsGalleryItemFragment;
import com.draviria.home.HomeActivity;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.IOUtils;
import com.draviria.utils.LangUtils;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.AppServer;

/** The weather header of home's day pages and the city choice (ChoseCityActivity). */
@RunWith(RobolectricTestRunner.class)
public class WeatherCityTest {

	/**
	 * Captured when the instance is created, before freshStart changes the default, so restore can
	 * put the runner's zone back.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void freshStart() throws Exception {
		// The device is in China, as the weather server is. Robolectric keeps static state between
		// tests; a process that starts anew holds none of the previous test's managers.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		// KiwiManager.exit and clearing weatherManager drop the managers an earlier test left in
		// static fields, so the onCreate call that follows builds new ones for this run.
		KiwiManager.exit();
		KiwiManager.weatherManager = null;
		RuntimeEnvironment.getApplication().onCreate();
		// Started before any launch so that weather requests made while home starts up get an
		// answer.
		AppServer.start();
		// Registers the calendar provider under the platform authority so the app's calendar
		// queries resolve.
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
		// Presets the guidance preference so the launch behaves as one after the first start, as
		// Screens.home also does.
		IOUtils.savePreferenceValue("guidance_guidance", "guidance_for_first_time");
	}

	@After
	public void restore() {
		// Only the located-user test sets this property; clearing it keeps later tests unlocated.
		System.clearProperty("stub.location");
		TimeZone.setDefault(zone);
	}

	/**
	 * Polls up to 1000 times: each round runs main-looper work due within 100 ms of simulated
	 * time, checks the condition, then sleeps 20 ms of real time so background threads can
	 * progress. After about 20 s of real sleep it returns false instead of failing, so callers
	 * either assert on the result or on the view afterwards.
	 */
	static boolean waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1000; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			if (done.call()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** The day page the pager shows (the pager's adapter marks it visible to the user). */
	private static View shownPage(HomeActivity home) {
		// Of the fragments the pager keeps alive, only one with the user-visible hint set and a
		// built view counts; null while no page is built yet, which the waits check before reading
		// text.
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (f instanceof EventsGalleryItemFragment && f.getUserVisibleHint() && f.getView() != null) {
				return f.getView();
			}
		}
		return null;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** What the weather server answers for a city id. */
	private static JSONObject serverWeather(String cityId) throws Exception {
		// Asks the same weather service for a city id and returns its res object, so expectations
		// follow whatever the server holds instead of fixed temperatures.
		try (InputStream in = new URL("http://weather.example/json_get_weather_info?cityid=" + cityId).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("res");
		}
	}

	/**
	 * Formats today plus offset days as yyyy-MM-dd in the default zone freshStart set; these
	 * strings are the keys of the server's fore object.
	 */
	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** Taps the header's view (the whole header, or the city name once weather is shown). */
	private static ChoseCityActivity openCityChoice(HomeActivity home, int tapped) throws Exception {
		// The click starts ChoseCityActivity through an intent, which StartApp.start then creates;
		// waiting for more than 30 rows means the city list has loaded before the caller searches.
		shownPage(home).findViewById(tapped).performClick();
		ChoseCityActivity city = (ChoseCityActivity) StartApp.start(shadowOf(home).getNextStartedActivity());
		final ListView list = (ListView) city.findViewById(R.id.list);
		waitFor(() -> list.getAdapter().getCount() > 30);
		return city;
	}

	/** Types into the search box and returns the list once it holds rowCount rows, the first being firstCity. */
	private static ListView search(ChoseCityActivity city, String key, final int rowCount, final String firstCity)
			throws Exception {
		final ListView list = (ListView) city.findViewById(R.id.list);
		((EditText) city.findViewById(R.id.edit_key)).setText(key);
		// Row 1 is checked because row 0 holds the located-city entry above the results; a null
		// firstCity waits on the row count alone. Rows read as the name, a space and more, as in
		// 杭州 亚洲.
		waitFor(() -> list.getAdapter().getCount() == rowCount
				&& (firstCity == null || ((String) list.getAdapter().getItem(1)).startsWith(firstCity + " ")));
		return list;
	}

	@Test
	public void chosenCityWeatherOnEachDayPage() throws Exception {
		final HomeActivity home = (HomeActivity) StartApp.launch();
		waitFor(() -> shownPage(home) != null && text(shownPage(home), R.id.weather_degree).length() > 0);
		// With no stub location, the degree field shows the prompt to set a city instead of a
		// temperature.
		assertEquals(home.getString(R.string.gps_fail_set_city), text(shownPage(home), R.id.weather_degree));

		ChoseCityActivity city = openCityChoice(home, R.id.weather_layout);
		ListView list = search(city, "杭", 2, "杭州");
		assertEquals("杭州 亚洲", text(list.getChildAt(1), R.id.city_item));
		// Row 1 is the only match for 杭; clicking it must finish the chooser and save both the
		// city name and its id to preferences.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(city.isFinishing());
		assertEquals("杭州", IOUtils.getPreferenceValue("city"));
		assertEquals("101210101", IOUtils.getPreferenceValue("cityid"));

		JSONObject res = serverWeather("101210101");
		ViewPager pager = (ViewPager) home.findViewById(R.id.events_gallery);
		int today = pager.getCurrentItem();
		// Day pages are indexed from today's pager position, so position today + i shows day(i);
		// six days, 0 to 5, are checked.
		for (int i = 0; i <= 5; i++) {
			pager.setCurrentItem(today + i);
			final JSONObject fore = res.getJSONObject("fore").getJSONObject(day(i));
			// The header drops the first ℃ of the server's range: 10℃~20℃ becomes 10~20℃.
			final String degree = fore.getString("tempC").replace("℃~", "~");
			waitFor(() -> degree.equals(text(shownPage(home), R.id.weather_degree)));
			View page = shownPage(home);
			assertEquals(degree, text(page, R.id.weather_degree));
			assertEquals(fore.getString("weather"), text(page, R.id.weather_type));
			assertEquals("杭州", text(page, R.id.location));
		}
		// the server's time of the live weather is kept
		String time = KiwiManager.weatherManager.getWeatherDataAtDate(
				LangUtils.cc_dateByMovingToBeginningOfDay(new Date())).getTime();
		// Only the HH:mm shape is checked since the value varies with the server; the time also
		// serves as the failure message.
		assertTrue(time, time.matches("\\d\\d:\\d\\d"));
	}

	@Test
	public void locatedUserGetsWeatherAndLocatedCityOnTop() throws Exception {
		// The stub gives latitude, longitude, city, district and street, comma-separated; no
		// chooser step is taken before weather must appear.
		System.setProperty("stub.location", "30.25,120.16,杭州市,西湖区,杭州市西湖区龙井路1号");
		final HomeActivity home = (HomeActivity) StartApp.launch();
		final String degree = serverWeather("101210101").getJSONObject("fore").getJSONObject(day(0))
				.getString("tempC").replace("℃~", "~");
		// Today's expected degree is computed first, so the wait compares against the located
		// city's server data.
		waitFor(() -> shownPage(home) != null && degree.equals(text(shownPage(home), R.id.weather_degree)));
		assertEquals(degree, text(shownPage(home), R.id.weather_degree));
		assertEquals("杭州", text(shownPage(home), R.id.location));
		// the city the location resolved to is kept for the next start
		assertEquals("101210101", IOUtils.getPreferenceValue("cityid"));

		// Once weather is shown, the city-name view is the tap target for the chooser.
		ChoseCityActivity city = openCityChoice(home, R.id.location);
		final ListView list = (ListView) city.findViewById(R.id.list);
		// Row 0 is labelled with the district the stub gave; picking it must show the district as
		// location while the degree stays that of the city.
		assertTrue(waitFor(() -> "定位城市 西湖区".equals(((TextView) list.getChildAt(0)).getText().toString())));
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(city.isFinishing());
		assertTrue(waitFor(() -> "西湖区".equals(text(shownPage(home), R.id.location))
				&& degree.equals(text(shownPage(home), R.id.weather_degree))));
	}

	@Test
	public void searchByNamePinyinAndInitials() throws Exception {
		final HomeActivity home = (HomeActivity) StartApp.launch();
		waitFor(() -> shownPage(home) != null && text(shownPage(home), R.id.weather_degree).length() > 0);
		ChoseCityActivity city = openCityChoice(home, R.id.weather_layout);
		// 重 and 长 as read in city names, not by pinyin4j's first reading (zhong, zhang)
		ListView list = search(city, "chongqing", 2, "重庆");
		assertEquals("重庆 亚洲", text(list.getChildAt(1), R.id.city_item));
		list = search(city, "cs", 2, "长沙");
		assertEquals("长沙 亚洲", text(list.getChildAt(1), R.id.city_item));
		// names holding the key come first
		list = search(city, "州", 7, null);
		for (int i = 1; i < 7; i++) {
			assertTrue(text(list.getChildAt(i), R.id.city_item).contains("州"));
		}
		// an unknown name lists nothing under the located city
		assertEquals(1, search(city, "巴黎", 1, null).getCount());
	}

	@Test
	public void networkReturnRefreshesWeather() throws Exception {
		// A saved city and id mean startup has a city to ask weather for, so the header reaches
		// the network state rather than the set-city prompt.
		IOUtils.savePreferenceValue("city", "北京");
		IOUtils.savePreferenceValue("cityid", "101010100");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// The original NetworkInfo is kept to be restored below; with no active network the header
		// shows the not-connected message.
		shadowOf(cm).setActiveNetworkInfo(null);
		System.setProperty("http.proxyPort", "1");
		final HomeActivity home = (HomeActivity) StartApp.launch();
		waitFor(() -> shownPage(home) != null && text(shownPage(home), R.id.weather_degree).length() > 0);
		assertEquals(home.getString(R.string.internet_not_connected), text(shownPage(home), R.id.weather_degree));

		AppServer.start();
		shadowOf(cm).setActiveNetworkInfo(network);
		// The connectivity broadcast is what prompts home to retry; the location showing 北京 means
		// the saved city's weather arrived once the network returned.
		home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(waitFor(() -> "北京".equals(text(shownPage(home), R.id.location))));
	}
}
