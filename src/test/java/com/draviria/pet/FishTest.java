/*
 * Robolectric tests cover the fish screen reached from home. They check opening it, feeding once a
 * day, hearts lost for missed days, release through a WeChat share, and the almanac for a chosen
 * date. Before each test the static managers are reset, the share manager's raise flag is set
 * false, the guidance preference is stored, and home is launched. Fish rows are written directly
 * through the pet manager and read back as the last row of the pet table. openFish always builds a
 * new screen, so each opening reloads from storage. Release tests run AppServer and answer the
 * share by replaying WeChat's response bundle.
 */
package com.draviria.pet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import cn.teltelix.calendar.R;

import com.draviria.StartApp;
import com.draviria.event.KiwiEvent;
import com.draviria.manageevent.ViewEventActivity;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.IOUtils;
import com.draviria.utils.LangUtils;
import com.tencent.mm.sdk.modelbase.BaseResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FishTest {

	private Activity home;

	@Before
	public void openHome() {
		// The managers are static and outlive a test; open them on this test's files.
		KiwiManager.clearManager();
		KiwiManager.initSession();
		// Set before home launches so every test starts with the same flag value.
		KiwiManager.shareManager.setCanRaise(false);
		IOUtils.savePreferenceValue("guidance_guidance", "guidance_for_first_time");
		home = StartApp.launch();
	}

	private static void waitFor(BooleanSupplier done) {
		// Polls up to 1000 times, idling the main looper and sleeping 20 ms each round, which
		// gives background work about 20 seconds. The final assert fails the test if the condition
		// still does not hold.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt is rethrown unchecked so that callers, including lambdas, need not
				// declare it.
				throw new IllegalStateException(e);
			}
		}
		assertTrue(done.getAsBoolean());
	}

	/** Opens the fish screen from home's fish button and waits until the fish is shown. */
	private ActivityController<KiwiFishActivity> openFish() {
		home.findViewById(R.id.iv_go_to_fish).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(KiwiFishActivity.class.getName(), intent.getComponent().getClassName());
		return open(intent);
	}

	private static ActivityController<KiwiFishActivity> open(Intent intent) {
		final ActivityController<KiwiFishActivity> c = Robolectric.buildActivity(KiwiFishActivity.class, intent).setup();
		// The screen counts as ready once the release countdown text is non-empty, and every test
		// reads that text next.
		waitFor(() -> text(c.get(), R.id.textView_time_to_release).length() > 0);
		return c;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String popup() {
		// Reads the warning text of the most recent dialog, which the feed and release buttons
		// show when they refuse.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView_warning)).getText().toString();
	}

	private static KiwiPet storedFish() {
		ArrayList<KiwiPet> pets = KiwiManager.databaseHelper.petsWithFilter(null);
		// The last row returned is taken as the current fish. With no rows, get(-1) throws.
		return pets.get(pets.size() - 1);
	}

	/** A fish fed last `days` ago, with `hp` hearts. */
	private static void storeFish(int hp, int days) {
		// The raise date is set days back from now, so storeFish(3, 3) makes a fish last fed three
		// days ago.
		KiwiPet pet = KiwiManager.petManager.createKiwiPet(LangUtils.dateByAddingTimeDay(new Date(), -days));
		pet.setHp(hp);
		KiwiManager.petManager.saveKiwiPet(pet);
	}

	@Test
	public void fishScreenFromHomeShowsTheFishAndTodaysAlmanac() {
		// Pins ic_fish00's id and requires ic_fish47 to sit exactly 47 ids above it. A resource
		// change that breaks this run of ids fails here first.
		assertEquals(0x7f0200a8, R.drawable.ic_fish00);
		assertEquals(0x7f0200a8 + 47, R.drawable.ic_fish47);
		final KiwiFishActivity f = openFish().get();
		// The image is waited on rather than read at once, until it is a BitmapDrawable.
		waitFor(() -> ((ImageView) f.findViewById(R.id.imageView_fish)).getDrawable() instanceof BitmapDrawable);
		assertEquals("再喂养5天就可以放生了", text(f, R.id.textView_time_to_release));
		assertFalse(text(f, R.id.TextView_yi_cotent).isEmpty());
		assertFalse(text(f, R.id.TextView_ji_content).isEmpty());
		// The day line is today's lunar cyclical day, computed by the same Lunar class, with the
		// screen's prefix and suffix around it.
		assertEquals("· " + new com.draviria.utils.Lunar(Calendar.getInstance()).cyclicalDay() + "日", text(f, R.id.textView_day));
		// A new fish starts at zero hearts, so merely opening the screen must not feed it.
		assertEquals(0, storedFish().getHp());
	}

	@Test
	public void feedingRaisesHpOnceADayAndMissedDaysLowerIt() {
		long opened = System.currentTimeMillis();
		KiwiFishActivity f = openFish().get();
		f.findViewById(R.id.Button_feed).performClick();
		// One feed takes hp from 0 to 1, and the countdown drops from five days to four, which
		// matches five minus hp.
		assertEquals(1, storedFish().getHp());
		// Fed "today" as the screen counts it: the time it was opened (also when midnight passed since).
		long fed = storedFish().getRaiseDate().getTime();
		assertTrue(fed >= opened && fed <= System.currentTimeMillis());
		assertEquals("再喂养4天就可以放生了", text(f, R.id.textView_time_to_release));

		f.findViewById(R.id.Button_feed).performClick();
		// A second feed on the same day is refused with a popup and leaves hp at 1.
		assertEquals("今天已经喂过了，明天再来吧", popup());
		assertEquals(1, storedFish().getHp());

		// fed last 3 days ago with 3 hearts: two days missed cost two hearts
		storeFish(3, 3);
		f = openFish().get();
		// Opening applies the loss: 3 hearts minus 2 missed days leaves 1, so the countdown reads
		// four days. Feeding then brings hp to 2.
		assertEquals("再喂养4天就可以放生了", text(f, R.id.textView_time_to_release));
		f.findViewById(R.id.Button_feed).performClick();
		assertEquals(2, storedFish().getHp());

		// a full fish does not go hungry and takes no more food
		storeFish(5, 10);
		f = openFish().get();
		// Five hearts is full. Ten days without food still leave the fish ready to release.
		assertEquals("小鱼长大了，可以放生许愿了", text(f, R.id.textView_time_to_release));
		f.findViewById(R.id.Button_feed).performClick();
		assertEquals("小鱼已经喂饱了，快去放生许愿吧", popup());
	}

	@Test
	public void fullFishIsReleasedThroughTheSharePageAndANewFishComes() throws Exception {
		// The server serves the share page that this test reads below.
		AppServer.start();
		ActivityController<KiwiFishActivity> c = openFish();
		c.get().findViewById(R.id.Button_release).performClick();
		// Release is refused with a popup while the fish has fewer than five hearts.
		assertEquals("小鱼还没长大，不能放生哦", popup());

		storeFish(5, 1);
		c = openFish();
		final KiwiFishActivity f = c.get();
		f.findViewById(R.id.Button_release).performClick();
		// Picks the friend target in the share dialog. The WeChat entry activity starts only after
		// work off the main thread, hence the wait.
		ShadowDialog.getLatestDialog().findViewById(R.id.linearLayout_friend).performClick();
		waitFor(() -> shadowOf(f).peekNextStartedActivity() != null);
		Intent wx = shadowOf(f).getNextStartedActivity();
		assertEquals("cn.teltelix.calendar.wxapi.WXEntryActivity", wx.getComponent().getClassName());
		// the page the server made for the share carries the wish of the second fish
		try (InputStream in = new URL("http://calendar.example/pet/page?id=1").openStream()) {
			assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("心想事成"));
		}

		// Pausing and resuming the same screen reloads it. There are three rows: the fish made on
		// first opening, the stored full one, and the new one, which has zero hearts.
		c.pause().resume();
		assertEquals(3, KiwiManager.databaseHelper.petsWithFilter(null).size());
		assertEquals(0, storedFish().getHp());
		assertEquals("再喂养5天就可以放生了", text(f, R.id.textView_time_to_release));
	}

	/** Releases the full fish to a WeChat friend; WeChat answers errCode while the fish screen waits. */
	private static void release(ActivityController<KiwiFishActivity> c, int errCode) {
		final KiwiFishActivity f = c.get();
		f.findViewById(R.id.Button_release).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.linearLayout_friend).performClick();
		waitFor(() -> shadowOf(f).peekNextStartedActivity() != null);
		Intent wx = shadowOf(f).getNextStartedActivity();
		Bundle extras = wx.getExtras();
		// The reply is rebuilt from the request's own extras with only errCode changed, then sent
		// to the entry activity.
		BaseResp answer = new BaseResp();
		answer.fromBundle(extras);
		answer.errCode = errCode;
		answer.toBundle(extras);
		// The fish screen is paused while the reply runs and then resumed, so it handles the
		// answer on return.
		c.pause();
		StartApp.start(wx.replaceExtras(extras));
		c.resume();
	}

	/** Shares an event from its view screen to a WeChat friend, who answers as sent. */
	private void shareEvent() {
		KiwiEvent event = KiwiManager.eventManager.createEventInCalendar(new Date());
		event.setTitle("周末爬山");
		Activity viewer = StartApp.start(new Intent(home, ViewEventActivity.class).putExtra("event", event));
		viewer.findViewById(R.id.button_event_share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.linearLayout_friend).performClick();
		// The entry activity is started on the share intent as produced, with its extras left
		// unedited.
		StartApp.start(shadowOf(viewer).getNextStartedActivity());
	}

	@Test
	public void releaseGivesOneFishAndLaterSharesNone() throws Exception {
		AppServer.start();
		storeFish(5, 1);
		ActivityController<KiwiFishActivity> c = openFish();
		release(c, BaseResp.ErrCode.ERR_OK);
		// An ERR_OK answer consumes the full fish and adds one new row, two in all.
		assertEquals(2, KiwiManager.databaseHelper.petsWithFilter(null).size());
		assertEquals("再喂养5天就可以放生了", text(c.get(), R.id.textView_time_to_release));

		// a later share answered as sent brings no fish, and the fish screen opens as usual
		shareEvent();
		assertEquals("再喂养5天就可以放生了", text(openFish().get(), R.id.textView_time_to_release));
		assertEquals(2, KiwiManager.databaseHelper.petsWithFilter(null).size());

		// a cancelled release brings none, then or with a later share
		storeFish(5, 1);
		release(openFish(), BaseResp.ErrCode.ERR_USER_CANCEL);
		// Three rows means storeFish's row plus no new one: the cancel leaves the full fish in
		// place.
		assertEquals(3, KiwiManager.databaseHelper.petsWithFilter(null).size());
		shareEvent();
		// The later share does not release the fish kept by the cancel; it is still full.
		assertEquals("小鱼长大了，可以放生许愿了", text(openFish().get(), R.id.textView_time_to_release));
		assertEquals(3, KiwiManager.databaseHelper.petsWithFilter(null).size());
	}

	@Test
	public void almanacOfAnotherDateIsThatDatesEntry() {
		Calendar day = Calendar.getInstance();
		day.set(2016, Calendar.JUNE, 16, 9, 0);
		Intent intent = new Intent(home, KiwiFishActivity.class);
		// current_date sets the day the almanac is shown for, instead of today.
		intent.putExtra("current_date", day.getTime());
		KiwiFishActivity f = open(intent).get();
		// 2016-06-16, 己巳日, 闭
		assertEquals("· 己巳日", text(f, R.id.textView_day));
		assertEquals("嫁娶 合帐 裁衣 冠笄 伐木 上梁 出火 拆卸 移徙 修造 动土 安门 纳财 筑堤 栽种 塞穴", text(f, R.id.TextView_yi_cotent));
		assertEquals("安床 祈福 出行 安葬 行丧 开光", text(f, R.id.TextView_ji_content));
	}
}
