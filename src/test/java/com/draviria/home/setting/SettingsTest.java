/*
 * Tests the settings screen, opened the way a user opens it: each test starts home afresh, taps
 * its settings button and builds DefaultSettingActivity from the intent that home started. They
 * check that a chosen duration and reminder reach a new event's editor and its saved event, that
 * the no-reminder choice survives a rebuilt setting manager, that bell and vibration choices land
 * in the preferences and are read back by later starts, and that the push switch reaches
 * PushManager. Sounds stands in for the device's media store, listing two notification sounds.
 */
package com.draviria.home.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import cn.teltelix.calendar.R;

import com.draviria.StartApp;
import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiReminder;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.IOUtils;
import com.igexin.sdk.PushManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * A fresh home activity for each test, started in openHome.
	 */
	private Activity home;

	@Before
	public void openHome() {
		// The managers are static and outlive a test; open them on this test's files.
		KiwiManager.clearManager();
		KiwiManager.initSession();
		// Stores the same value that HomeScreen.launch stores, so the start goes past the
		// first-time guide to home.
		IOUtils.savePreferenceValue("guidance_guidance", "guidance_for_first_time");
		home = StartApp.launch();
	}

	/** Taps the home settings button and opens the settings screen it starts. */
	private ActivityController<DefaultSettingActivity> openSettings() {
		home.findViewById(R.id.iv_setting_btn).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(DefaultSettingActivity.class.getName(), intent.getComponent().getClassName());
		// setup() takes the new activity through create, start and resume, so its views are ready.
		return Robolectric.buildActivity(DefaultSettingActivity.class, intent).setup();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps row pos of a list in the dialog shown last. */
	private static void pick(int listId, int pos) {
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(listId);
		// The row view comes from the list's own adapter, and the position doubles as the id;
		// idling afterwards lets posted work run.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void durationAndReminderChosenInSettingsStartANewEvent() throws InterruptedException {
		Activity s = openSettings().get();
		s.findViewById(R.id.event_duration).performClick();
		// Both the duration and the reminder dialogs use the lv_repeat list, and pick reads the
		// latest dialog, so each pick must come before the next dialog opens.
		pick(R.id.lv_repeat, 0);
		s.findViewById(R.id.reminder).performClick();
		pick(R.id.lv_repeat, 4);
		assertEquals("30 分钟", text(s, R.id.duration));
		assertEquals("提前30分钟", text(s, R.id.reminder_time));

		home.findViewById(R.id.iv_add_btn).performClick();
		// Runs the editor from the intent that home's add button started.
		Activity editor = StartApp.start(shadowOf(home).getNextStartedActivity());
		assertEquals("提前30分钟", text(editor, R.id.reminder_text));
		((TextView) editor.findViewById(R.id.edt_event_title)).setText("开会");
		editor.findViewById(R.id.save).performClick();
		KiwiEvent saved = null;
		// Polls for up to 500 rounds of 20 ms each; if the event never appears, saved stays null
		// and the next line throws.
		for (int i = 0; i < 500 && saved == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
			for (KiwiEvent e : KiwiManager.databaseHelper.eventsWithFilter(null)) {
				if ("开会".equals(e.getTitle())) saved = e;
			}
		}
		// Thirty minutes is 30 × 60 × 1000 = 1,800,000 ms, matching row 0 of the duration list.
		assertEquals(30 * 60 * 1000L, saved.getDtEnd().getTime() - saved.getDtStart().getTime());
		KiwiReminder r = saved.getReminders().get(0);
		// Row 4 of the reminder list gives a 30-minute advance.
		assertEquals(30, r.getAdvance());
		assertEquals(KiwiReminder.TimeUnit.TimeUnitMin, r.getUnit());
	}

	@Test
	public void noReminderStaysAfterRestartAndCanBeSaved() {
		DefaultSettingActivity s = openSettings().get();
		s.findViewById(R.id.reminder).performClick();
		pick(R.id.lv_repeat, 0);
		assertEquals("不提醒", text(s, R.id.reminder_time));

		// the next start reads the settings store again
		KiwiManager.settingManager.close();
		KiwiManager.settingManager = null;
		KiwiManager.initSession();
		assertTrue(KiwiManager.settingManager.getDefaultReminder().isEmpty());
		s = openSettings().get();
		assertEquals("不提醒", text(s, R.id.reminder_time));
		s.findViewById(R.id.reminder).performClick();
		pick(R.id.lv_repeat, 0);

		// saving the page's own lists with no default reminder stored
		ListView durations = (ListView) s.findViewById(R.id.event_dur_listview);
		// Clicks position 2 of the page's own duration list without a row view.
		durations.performItemClick(null, 2, 2);
		// The right button saves and closes the page, with no default reminder stored.
		s.getRightButton().performClick();
		assertTrue(s.isFinishing());
		// The stored duration's getTime() must equal the clicked position, 2.
		assertEquals(2, KiwiManager.settingManager.getDefaultEventDuration().getTime());
	}

	@Test
	public void bellAndVibrationAreChosenShownAndKeptAtTheNextStart() {
		// Registers Sounds under the "media" authority, so the media store's queries for audio
		// reach it.
		Robolectric.setupContentProvider(Sounds.class, "media");
		// the first start stored the defaults
		assertEquals("vibrate", IOUtils.getPreferenceValue("whether_vibrate"));
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString(),
				IOUtils.getPreferenceValue("default_bell_uri"));
		ActivityController<DefaultSettingActivity> settings = openSettings();
		DefaultSettingActivity s = settings.get();

		s.findViewById(R.id.reminder_method_relativelayout).performClick();
		Activity n = StartApp.start(shadowOf(s).getNextStartedActivity());
		// Tapping the shake row flips the stored value from "vibrate" to "dontvibrate".
		n.findViewById(R.id.relative_shake).performClick();
		assertEquals("dontvibrate", IOUtils.getPreferenceValue("whether_vibrate"));

		n.findViewById(R.id.bell_relative).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dlg.findViewById(R.id.ring_list);
		// The no-bell row comes first, then the two sounds in the provider's order, which puts
		// Ding at 2.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("无铃声", list.getAdapter().getItem(0));
		assertEquals("Ding", list.getAdapter().getItem(2));
		Uri ding = Uri.parse("/system/media/audio/notifications/Ding.ogg");
		// Gives the shadow player a 1000 ms length and no preparation delay for Ding's path, so
		// picking it can start playback.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(n, ding), new ShadowMediaPlayer.MediaInfo(1000, 0));
		pick(R.id.ring_list, 2);
		// Reads the settings screen's private player to check its state.
		MediaPlayer player = ReflectionHelpers.getField(n, "mMediaPlayer");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

		dlg.findViewById(R.id.confirm).performClick();
		// END is the state a MediaPlayer reaches after release(), so confirming stops and frees
		// the preview.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertEquals("Ding", IOUtils.getPreferenceValue("default_bell_name"));
		assertEquals(ding.toString(), IOUtils.getPreferenceValue("default_bell_uri"));
		assertEquals("Ding", text(n, R.id.bell_tile));

		// Pausing and resuming makes the settings page show the changed method again.
		settings.pause().resume();
		assertEquals("铃声 不震动", text(s, R.id.reminder_method));

		// new starts, before and after the month grid has been pulled down
		StartApp.launch();
		IOUtils.savePreferenceValue("leader", "0");
		StartApp.launch();
		assertEquals("dontvibrate", IOUtils.getPreferenceValue("whether_vibrate"));
		assertEquals(ding.toString(), IOUtils.getPreferenceValue("default_bell_uri"));
		assertEquals("铃声 不震动", text(openSettings().get(), R.id.reminder_method));
	}

	@Test
	public void pushSwitchReachesThePushServiceAndQqGroupOpens() {
		DefaultSettingActivity s = openSettings().get();
		assertTrue(PushManager.getInstance().isPushTurnedOn(s));
		s.findViewById(R.id.push_open).performClick();
		// The switch is stored as the string "false".
		assertEquals("false", IOUtils.getPreferenceValue("message_push_open"));
		assertFalse(PushManager.getInstance().isPushTurnedOn(s));
		s.findViewById(R.id.push_open).performClick();
		assertTrue(PushManager.getInstance().isPushTurnedOn(s));

		s.findViewById(R.id.layout_qq_group).performClick();
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content);
		assertEquals(s.getString(R.string.qq_group_message), message.getText().toString());
	}

	/** The device's internal audio: two notification sounds (title, _id, data). */
	public static class Sounds extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The cursor takes the caller's projection, and MatrixCursor's add skips columns
			// outside it; every query gets the same two rows, whatever the uri or selection.
			MatrixCursor c = new MatrixCursor(projection);
			for (String[] row : new String[][] { { "Chime", "1" }, { "Ding", "2" } }) {
				MatrixCursor.RowBuilder b = c.newRow();
				b.add(MediaStore.Audio.Media.TITLE, row[0]).add(MediaStore.Audio.Media._ID, row[1]);
				b.add(MediaStore.Audio.Media.DATA, "/system/media/audio/notifications/" + row[0] + ".ogg");
			}
			return c;
		}

		/**
		 * Returning true reports that the provider loaded; the other operations are empty.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}
}
