/*
 * Robolectric tests of the app's web-facing jobs: the award page's script bridge and its WeChat
 * share, the WeChat result screen, an invited event fetched from the local AppServer, and the
 * device-info and install-referrer uploads. Each test starts the app through launch or
 * StartApp.start and drives the main looper until worker threads have answered. It then checks
 * dialogs, toasts, logs, the WebView's last URL or what AppServer received. Helpers find a WebView
 * or a showing dialog by walking the view tree, and callFromPage calls bridge methods the way page
 * script would.
 */
package com.draviria.award;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import cn.teltelix.calendar.R;
import cn.teltelix.calendar.wxapi.WXEntryActivity;

import com.draviria.StartApp;
import com.draviria.event.KiwiEvent;
import com.draviria.gcm.KiwiReferralReceiver;
import com.draviria.home.HomeActivity;
import com.draviria.manager.KiwiManager;
import com.draviria.pet.KiwiPet;
import com.draviria.utils.IOUtils;
import com.tencent.mm.sdk.modelbase.BaseResp;

import java.lang.reflect.Method;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds the default zone from when the test started; it is restored after each test because
	 * invitedEventIsShownAndAdded changes it.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** Runs the main looper until the condition holds (worker threads answer meanwhile). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// At most 1500 rounds of idling the looper and sleeping 20 ms, about 30 seconds in all.
		// The final assertion fails if the condition still does not hold.
		for (int i = 0; i < 1500 && !condition.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue(condition.call());
	}

	/** Starts the launcher's activity with extras and follows it to the screen it hands on to. */
	static Activity launch(String key, String value) {
		// Saves this preference value before launching. Unlike StartApp.launch, this registers no
		// calendar provider and can add one string extra.
		IOUtils.savePreferenceValue("guidance_guidance", "guidance_for_first_time");
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (key != null) {
			intent.putExtra(key, value);
		}
		Activity activity = StartApp.start(intent);
		Intent next;
		// An activity that finished at once and started another is replaced by that one, so the
		// result is the first screen that stays.
		while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
			activity = StartApp.start(next);
		}
		return activity;
	}

	private static WebView webView(View v) {
		// Searches depth first, children before the view itself, and returns the first WebView
		// met; a leaf that is not a WebView gives null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = webView(((ViewGroup) v).getChildAt(i));
			if (w != null) {
				return w;
			}
		}
		return v instanceof WebView ? (WebView) v : null;
	}

	/** Calls a bridge method as the page's script does: only if exposed, and on the bridge's own thread. */
	private static Object callFromPage(final Object bridge, String name, final Object... args) throws Exception {
		Method found = null;
		// If several public methods share the name, the last one listed is kept.
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(name)) {
				found = m;
			}
		}
		assertTrue(name + " is exposed to the page", found.isAnnotationPresent(JavascriptInterface.class));
		final Method method = found;
		// The call runs on a new thread named JavaBridge, not on the main thread, and the test
		// waits up to five seconds for its result.
		FutureTask<Object> call = new FutureTask<Object>(() -> method.invoke(bridge, args));
		new Thread(call, "JavaBridge").start();
		return call.get(5, TimeUnit.SECONDS);
	}

	private static String text(Dialog dialog, int id) {
		// A null dialog gives null, so the waitFor conditions, which call equals on a literal,
		// stay false until the dialog shows.
		return dialog == null ? null : ((TextView) dialog.getWindow().findViewById(id)).getText().toString();
	}

	private static Dialog dialogWith(int id) {
		// Returns the first dialog that is still showing and whose window holds the view id, or
		// null if none does.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.getWindow().findViewById(id) != null) {
				return d;
			}
		}
		return null;
	}

	@Test
	public void awardPageSharesToWeChatAndTellsThePage() throws Exception {
		HomeActivity home = (HomeActivity) launch(null, null);
		// The award button shows only on listed channels before 2015-03-20, so its hook is called.
		Method award = com.draviria.base.BaseActivity.class.getDeclaredMethod("onRightClickAward", View.class);
		// The hook is not public, so reflection opens it; the activity it asks for is taken from
		// the shadow and started by hand.
		award.setAccessible(true);
		award.invoke(home, (View) null);
		AwardWebActvity page = (AwardWebActvity) StartApp.start(shadowOf(home).getNextStartedActivity());
		WebView web = webView(page.getWindow().getDecorView());
		String address = "http://calendar-app.example/rili/award_default";
		assertEquals(address, shadowOf(web).getLastLoadedUrl());

		// kiwi is the name under which the page's script reaches the bridge.
		Object kiwi = shadowOf(web).getJavascriptInterface("kiwi");
		assertEquals("default", callFromPage(kiwi, "source"));
		callFromPage(kiwi, "shareToWX", address);
		ShadowLooper.idleMainLooper();
		// The share dialog appears only after the looper runs; the activity that tapping its
		// friend option asks for is started below.
		dialogWith(R.id.linearLayout_friend).getWindow().findViewById(R.id.linearLayout_friend).performClick();

		final CountDownLatch told = new CountDownLatch(1);
		// The latch counts down on any KiwiManager notification. The listener is removed in
		// finally so that later tests do not see it.
		KiwiManager.KiwiDataNotifyListener after = (type, a) -> told.countDown();
		KiwiManager.addNotifyListener(after);
		try {
			// Listeners run under KiwiManager's lock: holding it keeps them waiting until this
			// (main) thread stops running its looper, so what they post stays queued.
			synchronized (KiwiManager.class) {
				StartApp.start(shadowOf(page).getNextStartedActivity());
			}
			assertEquals(app.getString(R.string.send_done), ShadowToast.getTextOfLatestToast());
			// The listener is called on another thread, so this wait succeeds without idling the
			// looper.
			assertTrue(told.await(5, TimeUnit.SECONDS));
		} finally {
			KiwiManager.removeNotifyListener(after);
		}
		// The page is called on the main thread, not on the notifying thread.
		assertEquals(address, shadowOf(web).getLastLoadedUrl());
		ShadowLooper.idleMainLooper();
		assertEquals("javascript:afterShare(1)", shadowOf(web).getLastLoadedUrl());

		// A page of another host that a link leads to gets no device ids and shares nothing.
		assertTrue(callFromPage(kiwi, "device") != null);
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://elsewhere.example/", null);
		assertEquals(null, callFromPage(kiwi, "device"));
		callFromPage(kiwi, "shareToWX", address);
		ShadowLooper.idleMainLooper();
		assertEquals(null, dialogWith(R.id.linearLayout_friend));
	}

	private static Activity weChatAnswers(int errCode) {
		// Builds a reply in the WeChat SDK's form: toBundle puts the response fields into the
		// extras, and the type key marks it as the answer to a send-message request handled by
		// WXEntryActivity.
		BaseResp resp = new BaseResp();
		resp.errCode = errCode;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class);
		android.os.Bundle extras = new android.os.Bundle();
		resp.toBundle(extras);
		extras.putInt(BaseResp.KEY_TYPE, com.tencent.mm.sdk.modelmsg.SendMessageToWX.Req.TYPE);
		return StartApp.start(intent.putExtras(extras));
	}

	@Test
	public void weChatResultIsShownCountedAndFreesTheFish() throws Exception {
		// The share manager holds an event and a pet before the replies; the pet is cleared at the
		// end so that other tests start without one.
		KiwiEvent event = KiwiManager.eventManager.createEventInCalendar(new java.util.Date());
		event.setTitle("周末爬山");
		KiwiManager.shareManager.setShareEvent(event);
		KiwiManager.shareManager.setSharePet(new KiwiPet());
		// The log is cleared so that the analytics check below sees only what this reply wrote.
		ShadowLog.clear();
		assertTrue(weChatAnswers(BaseResp.ErrCode.ERR_OK).isFinishing());
		assertEquals(app.getString(R.string.send_done), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowLog.getLogsForTag("MobclickAgent").toString().contains("share_wechat_friends_finish"));
		assertTrue(KiwiManager.shareManager.getCanRaise());

		// A cancel sets getCanRaise back to false, so only a successful reply leaves it set; a
		// failed send shows its own toast.
		weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL);
		assertEquals(app.getString(R.string.send_canceled), ShadowToast.getTextOfLatestToast());
		assertTrue(!KiwiManager.shareManager.getCanRaise());
		weChatAnswers(BaseResp.ErrCode.ERR_SENT_FAILED);
		assertEquals(app.getString(R.string.send_failed), ShadowToast.getTextOfLatestToast());
		KiwiManager.shareManager.clearSharePet();
	}

	@Test
	public void invitedEventIsShownAndAdded() throws Exception {
		// The device is in China, as the server is: there the event's day is 2026-12-18.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		AppServer.start();
		// The dialog's fields are filled when the server's answer arrives, hence the wait on its
		// title.
		HomeActivity home = (HomeActivity) launch("event_id", "evt1001");
		waitFor(() -> "项目周会".equals(text(dialogWith(R.id.tv_add), R.id.tv_event_title)));
		Dialog dialog = dialogWith(R.id.tv_add);
		assertEquals("三楼会议室，带上周报", text(dialog, R.id.tv_event_desc));
		dialog.getWindow().findViewById(R.id.tv_add).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("成功添加1个日程！", ShadowToast.getTextOfLatestToast());
		KiwiEvent added = KiwiManager.eventManager.eventWithEventId("evt1001");
		assertEquals("项目周会", added.getTitle());
		assertEquals(2, added.attendees().size());
		assertTrue(!dialog.isShowing());
		// Home moved to the event's day, 2026-12-18: lunar 冬月初十.
		assertEquals("初十", ((TextView) home.findViewById(R.id.tv_home_title_lunar_day)).getText().toString());
	}

	@Test
	public void unknownInvitedEventShowsTheFailure() throws Exception {
		AppServer.start();
		// An id the server does not know puts the failure text into the dialog's title field
		// instead of an event title.
		launch("event_id", "evt9999");
		waitFor(() -> "日程信息获取失败，请确保网络畅通再重试".equals(text(dialogWith(R.id.tv_add), R.id.tv_event_title)));
	}

	@Test
	public void deviceAndPushIdsAreUploaded() throws Exception {
		AppServer.start();
		// Both values are saved before launch so the upload made at start can send them.
		IOUtils.savePreferenceValue("cityid", "101010100");
		// The push SDK gave no id this time; the one saved at an earlier start is sent.
		IOUtils.savePreferenceValue("ge_tui_cid_key", "cid-42");
		launch(null, null);
		// AppServer.received is checked by substring, so the JSON keys and values must match
		// exactly as sent.
		waitFor(() -> AppServer.received.toString().contains("\"PUSH_TOKEN\":\"cid-42\""));
		assertTrue(AppServer.received.toString().contains("/client/device_info {"));
		assertTrue(AppServer.received.toString().contains("\"device_info_upload_city_id\":\"101010100\""));
		// No credentials of the code's own go with the requests.
		assertFalse(AppServer.received.toString().contains("authorization"));
	}

	@Test
	public void installReferrerIsUploadedThenCleared() throws Exception {
		AppServer.start();
		// The broadcast is limited to the app's own package, so only its receivers get it.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source=shop&utm_medium=banner"));
		waitFor(() -> AppServer.received.toString().contains("referer utm_source=shop&utm_medium=banner"));
		// The saved referrer is removed after the upload; this second wait checks that it ends up
		// gone.
		waitFor(() -> app.getSharedPreferences(KiwiReferralReceiver.SP_REFER_FILE, 0)
				.getString(KiwiReferralReceiver.SP_REFER_KEY, null) == null);
	}
}
