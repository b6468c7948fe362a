/*
 * Tests how the app handles pass-through push messages, which are delivered as the broadcast the
 * push SDK sends, with the message as payload bytes. A url payload opens AwardWebActvity with that
 * address. An event_id payload makes the app fetch the event's attendees from the local AppServer
 * and counts toward a preference, and a count of two makes the next home launch show a
 * notification prompt once. Network use on the main thread is made to fail, to match the device.
 */
package com.draviria.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.draviria.StartApp;
import com.draviria.award.AwardWebActvity;
import com.draviria.contact.KiwiWXContact;
import com.draviria.event.KiwiEvent;
import com.draviria.manager.KiwiManager;
import com.draviria.manager.KiwiSyncManager;
import com.draviria.utils.IOUtils;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Preference holding how many counted messages have arrived; it reads "" before the first.
	 */
	private static final String COUNT = "count_of_igetui_receiver";
	private final Application app = RuntimeEnvironment.getApplication();

	/** Delivers a pass-through message as the push SDK broadcasts it. */
	private void push(String payload) {
		// setPackage keeps delivery to this app's receivers. Action 10001 is the value the tests
		// use for a payload message.
		Intent intent = new Intent("com.igexin.sdk.action.cn.teltelix.calendar").setPackage(app.getPackageName())
				.putExtra("action", 10001);
		// With a null payload, the intent carries no payload extra at all.
		if (payload != null) {
			intent.putExtra("payload", payload.getBytes());
		}
		app.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}

	private Intent started(Class<?> cls) {
		// Consumes started activities until one of class cls is found; non-matching intents are
		// dropped on the way. Returns null once the queue is empty.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
			if (i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		return null;
	}

	private static Activity launchHome() {
		IOUtils.savePreferenceValue("guidance_guidance", "guidance_for_first_time");
		return StartApp.launch();
	}

	@Test
	public void urlPayloadOpensThatPage() {
		push("{url=http://calendar-app.example/rili/award_xiaomi}");
		assertEquals("http://calendar-app.example/rili/award_xiaomi", started(AwardWebActvity.class).getStringExtra("url"));
	}

	@Test
	public void eventIdPayloadRefreshesThatEventsAttendees() throws Exception {
		AppServer.start();
		// As in a new process: a fetch that died in an earlier test leaves the static manager busy.
		KiwiManager.syncManager = new KiwiSyncManager();
		// The event is stored with the sync id that the push names, so the fetch has an event to
		// attach attendees to.
		KiwiEvent event = KiwiManager.eventManager.createEventInCalendar(new Date());
		event.setTitle("同学聚会");
		event.setSyncID("evt1002");
		KiwiManager.databaseHelper.insertEvent(event);
		final ProxySelector system = ProxySelector.getDefault();
		// As Android's StrictMode does, the main thread is refused the network.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if (Looper.getMainLooper().isCurrentThread()) {
					throw new IllegalStateException("network on the main thread");
				}
				return system.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		});
		try {
			push("{event_id=evt1002}");
			// The fetch runs off the main thread. This polls every 20 ms, for up to 1000 tries (20
			// s), until attendees is set, and the finally block always puts the system selector
			// back.
			for (int i = 0; i < 1000 && KiwiManager.eventManager.eventWithEventId("evt1002").attendees() == null; i++) {
				Thread.sleep(20);
			}
		} finally {
			ProxySelector.setDefault(system);
		}
		List<KiwiWXContact> attendees = KiwiManager.eventManager.eventWithEventId("evt1002").attendees();
		assertNotNull("the server's attendees were fetched", attendees);
		// The local server answers this event id with three attendees.
		assertEquals(3, attendees.size());
		assertEquals("王芳", attendees.get(0).getName());
	}

	@Test
	public void secondPayloadMakesHomeAskOnceForNotifications() {
		launchHome();
		// Two event-id messages bring the count to two.
		push("{event_id=evt9999}");
		push("{event_id=evt9999}");
		// The next home launch asks for notifications through ShowAlarm2Activity with
		// warming_reminder set. A later launch must not ask again.
		launchHome();
		Intent prompt = started(ShowAlarm2Activity.class);
		assertTrue(prompt.getBooleanExtra("warming_reminder", false));
		launchHome();
		assertNull(started(ShowAlarm2Activity.class));
	}

	@Test
	public void payloadRules() {
		// Only a message with an event id (or none) is counted; the first count is 1.
		push("{url=ftp://calendar.example/file}");
		// Trace: an ftp address, a payload missing its opening brace, and plain text open no page
		// and leave the count empty. An https address opens its page. A null payload then counts 1
		// and an event id 2.
		push("event_id=evt1001}");
		push("你好");
		assertNull(started(AwardWebActvity.class));
		assertEquals("", IOUtils.getPreferenceValue(COUNT));
		push("{url=https://calendar-app.example/rili/award_x}");
		assertEquals("https://calendar-app.example/rili/award_x", started(AwardWebActvity.class).getStringExtra("url"));
		push(null);
		push("{event_id=evt9999}");
		assertEquals("2", IOUtils.getPreferenceValue(COUNT));
		// A broadcast with action 10002 and a client id is not a payload message and must leave
		// the count at 2.
		app.sendBroadcast(new Intent("com.igexin.sdk.action.cn.teltelix.calendar").setPackage(app.getPackageName())
				.putExtra("action", 10002).putExtra("clientid", "cid-1"));
		ShadowLooper.idleMainLooper();
		assertEquals("2", IOUtils.getPreferenceValue(COUNT));
	}
}
