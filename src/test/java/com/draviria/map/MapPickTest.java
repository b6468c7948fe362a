/*
 * Robolectric tests drive the place picker end to end. The editor opens the picker for result,
 * typing filters the listed places, and a row click finishes the picker; its result is then handed
 * back to the editor by hand before saving. The saved event is read back through KiwiManager's
 * event manager and shown in the viewer. The viewer's map screen passes the point, or only the
 * name, to another installed app as a geo: URI. The stub.location system property feeds the
 * current-location test and is cleared after each test.
 */
package com.draviria.map;

import static com.draviria.manageevent.Screens.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import cn.teltelix.calendar.R;

import com.draviria.StartApp;
import com.draviria.event.KiwiEvent;
import com.draviria.location.LocationCoordinate2D;
import com.draviria.manageevent.Screens;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.IOUtils;
import com.draviria.utils.LangUtils;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** An event's place: picked on MapPickLocationActivity from the editor, shown on MapViewLocationActivity. */
@RunWith(RobolectricTestRunner.class)
public class MapPickTest {

	@After
	public void noLocation() {
		// Runs after every test, so a location set by currentLocationIsPickedWithItsPoint cannot
		// reach a later test.
		System.clearProperty("stub.location");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Types into the picker's box and returns the listed place names. */
	private static String typed(Activity picker, String key) throws Exception {
		((EditText) picker.findViewById(R.id.et_selected_location)).setText(key);
		// The list is read only after settle(), which the assertions rely on so that the search
		// started by setText has filled the adapter.
		settle();
		ListView list = (ListView) picker.findViewById(R.id.listview_positions);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// Names are joined with commas and no trailing separator. Two hits read "a,b", and no
			// hit gives the empty string the tests compare against.
			names.append(names.length() > 0 ? "," : "").append(((PoiInfo) list.getAdapter().getItem(i)).name);
		}
		return names.toString();
	}

	/** Another map app that can show a geo: point, so the "other app" button hands the point on. */
	private static void installMapApp() throws Exception {
		// Registers an activity that accepts ACTION_VIEW with the geo scheme in the default
		// category. Without it the other-app button has no handler, which the last test checks
		// through its toast.
		android.content.ComponentName app = new android.content.ComponentName("com.example.maps", "com.example.maps.Map");
		android.content.IntentFilter geo = new android.content.IntentFilter(Intent.ACTION_VIEW);
		geo.addCategory(Intent.CATEGORY_DEFAULT);
		geo.addDataScheme("geo");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, geo);
	}

	@Test
	public void placePickedFromTheEditorIsSavedAndShown() throws Exception {
		Activity home = Screens.home();
		home.findViewById(R.id.iv_add_btn).performClick();
		Activity editor = StartApp.start(shadowOf(home).getNextStartedActivity());
		((EditText) editor.findViewById(R.id.edt_event_title)).setText("看升旗");

		editor.findViewById(R.id.event_location_relativelayout).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult toMap = shadowOf(editor).getNextStartedActivityForResult();
		// The picker is reached by request code 7, and receiveResult below replays the picker's
		// result under that same intent.
		assertEquals(7, toMap.requestCode);
		assertEquals(MapPickLocationActivity.class.getName(), toMap.intent.getComponent().getClassName());
		Activity picker = StartApp.start(toMap.intent);
		assertEquals("天安门广场", typed(picker, "天安"));
		ListView list = (ListView) picker.findViewById(R.id.listview_positions);
		// The search returned exactly one name, so row 0 is that place. The click must both set
		// the picker's result and finish it, because the editor is fed that result code and intent
		// directly.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(picker.isFinishing());
		shadowOf(editor).receiveResult(toMap.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("天安门广场", text(editor, R.id.location_text));

		editor.findViewById(R.id.save).performClick();
		// Idled so that anything the save posted to the main looper has run before the viewer
		// intent is fetched.
		ShadowLooper.idleMainLooper();
		Intent toViewer = shadowOf(editor).getNextStartedActivity();
		Activity viewer = StartApp.start(toViewer);
		// The day of the start the editor gave the event (near midnight it rounds up into the next day).
		Date day = ((KiwiEvent) toViewer.getSerializableExtra("event")).getDtStart();
		KiwiEvent saved = null;
		// The query spans the whole day of the start. If several events on that day share the
		// title, the last one returned is the one checked.
		for (KiwiEvent e : KiwiManager.eventManager.eventsFromDate(LangUtils.cc_dateByMovingToBeginningOfDay(day),
				LangUtils.cc_dateByMovingToEndOfDay(day))) {
			saved = "看升旗".equals(e.getTitle()) ? e : saved;
		}
		assertEquals("天安门广场", saved.getLocation());
		// Coordinates are compared to within 1e-6 degrees, so the picked point must come through
		// saving and reloading at that precision.
		assertEquals(39.9087, saved.getGeoDict().getLatitude(), 1e-6);
		assertEquals(116.3975, saved.getGeoDict().getLongitude(), 1e-6);

		assertEquals("天安门广场", text(viewer, R.id.textView_event_location));
		viewer.findViewById(R.id.layout_location).performClick();
		Activity map = StartApp.start(shadowOf(viewer).getNextStartedActivity());
		installMapApp();
		map.findViewById(R.id.btn_other_app).performClick();
		// With a point, the query is latitude,longitude followed by the URL-encoded name in
		// parentheses, after a 0,0 anchor. Compare the name-only form in the last test.
		assertEquals("geo:0,0?q=39.9087,116.3975(" + Uri.encode("天安门广场") + ")", shadowOf(map).getNextStartedActivity().getDataString());
	}

	@Test
	public void searchFollowsTheCityAndFindsNothingForUnknownNames() throws Exception {
		// An empty event_location opens the picker with nothing prefilled, so the city shown is
		// the picker's default.
		Activity picker = Robolectric.buildActivity(MapPickLocationActivity.class,
				new Intent().putExtra("event_location", "")).setup().get();
		assertEquals("北京", text(picker, R.id.tv_selected_city));
		assertEquals("北京西站,北京南站", typed(picker, "站"));
		// A key with no match empties the list, and typing the earlier key again restores both
		// hits, so a failed search leaves nothing behind.
		assertEquals("", typed(picker, "不存在的地方"));
		assertEquals("北京西站,北京南站", typed(picker, "站"));

		// Tapping the city opens the city list for result. As in the first test, its result is
		// replayed by hand and then settled so the picker searches again.
		picker.findViewById(R.id.tv_selected_city).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult toCities = shadowOf(picker).getNextStartedActivityForResult();
		Activity cities = StartApp.start(toCities.intent);
		((EditText) cities.findViewById(R.id.et_city_name)).setText("上");
		settle();
		ListView names = (ListView) cities.findViewById(R.id.lv_city_names);
		// One typed character narrows the city list to a single entry, so row 0 is the city
		// chosen.
		assertEquals(1, names.getCount());
		names.performItemClick(names.getChildAt(0), 0, 0);
		shadowOf(picker).receiveResult(toCities.intent, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
		settle();
		assertEquals("上海", text(picker, R.id.tv_selected_city));
		assertEquals("上海虹桥火车站", typed(picker, "站"));
		// Besides being shown, the chosen city is written as a preference under selected_city_key.
		assertEquals("上海", IOUtils.getPreferenceValue("selected_city_key"));
	}

	@Test
	public void currentLocationIsPickedWithItsPoint() throws Exception {
		// The property holds comma-separated latitude, longitude, two names and an address. The
		// test reads back the latitude, the first name as the city and the address.
		System.setProperty("stub.location", "30.2460,120.1500,杭州市,西湖区,杭州市西湖区龙井路1号");
		Activity picker = Robolectric.buildActivity(MapPickLocationActivity.class,
				new Intent().putExtra("event_location", "")).setup().get();
		settle();
		assertEquals("杭州市西湖区龙井路1号", text(picker, R.id.tv_current_location));
		picker.findViewById(R.id.tv_current_location).performClick();
		settle();
		assertEquals("杭州市", text(picker, R.id.tv_selected_city));
		// Confirm returns the address as event_location and the point as event_geo, the two extras
		// the editor receives from the picker.
		picker.findViewById(R.id.tv_confirm).performClick();
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals("杭州市西湖区龙井路1号", result.getStringExtra("event_location"));
		assertEquals(30.2460, ((LocationCoordinate2D) result.getSerializableExtra("event_geo")).getLatitude(), 1e-6);
	}

	@Test
	public void placeWithoutPointGoesToAnotherAppByName() throws Exception {
		// Only a name is passed, with no geo extra, so the map screen has no point to send.
		Activity map = Robolectric.buildActivity(MapViewLocationActivity.class,
				new Intent().putExtra("event_location", "公司")).setup().get();
		map.findViewById(R.id.btn_other_app).performClick();
		ShadowLooper.idleMainLooper();
		// With no app for geo: installed, the button shows a toast instead of starting anything.
		// Idling lets the toast be posted before it is read.
		assertEquals("未安装任何地图应用！", ShadowToast.getTextOfLatestToast());
		installMapApp();
		map.findViewById(R.id.btn_other_app).performClick();
		// The name-only URI has no coordinates and keeps the encoded name in parentheses.
		assertEquals("geo:0,0?q=(" + Uri.encode("公司") + ")", shadowOf(map).getNextStartedActivity().getDataString());
	}
}
