/*
 * Robolectric tests that run the notifications manager against a local BackendServer. They check
 * the unread badge, what tapping each row does, and the mark-all-read upload. Each test starts
 * with the manager paused and no overlays, and teardown closes any open wall and stops the server.
 * Rows are found by notification id, and asynchronous work is awaited with waitFor, which idles
 * the main looper while it checks.
 */
package com.norvinex.appbooster.jar;

import android.app.Activity;
import android.os.Looper;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;

import com.norvinex.appbooster.jar.tools.af_Network;
import com.norvinex.appbooster.jar.tools.af_Notification;
import com.norvinex.appbooster.jar.tools.af_db;
import com.norvinex.appbooster.jar.xml.af_xml_notificationswall;
import com.norvinex.server.BackendServer;
import com.norvinex.server.SdkBackend;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsWallTest {
	/**
	 * Base of the URLs the rows are expected to open; each assert adds a page and the device id.
	 */
	private static final String DIR = "https://sdk.vendor.example/ws/sdk/generic/v1/";
	private final af_NotificationsManager m = af_NotificationsManager.getInstance();
	private BackendServer server;
	private Activity a;

	/**
	 * Target of the in-app action registered as open_settings; open records its argument so the
	 * test can check it.
	 */
	public static class Action {
		String arg;
		public void open(String s) { arg = s; }
	}

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start(0);
		// The norvinex.server property is pointed at this server's base URL before the manager
		// does any work.
		System.setProperty("norvinex.server", server.baseUrl());
		af_NotificationsManager.pause();
		// The manager comes from getInstance, so overlays left by an earlier test are cleared
		// here.
		m.mOverlays.clear();
		a = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		af_NotificationsManager.pause();
		if (m.getNotificationWall() != null) m.getNotificationWall().close(false);
		// Runs what closing the wall posted to the main looper before the server stops.
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();
	}

	@Test
	public void pollFillsTheStoreAndTheUnreadCount() throws Exception {
		final CheckedTextView button = new CheckedTextView(a);
		af_NotificationsManager.start();
		m.setSmallOverlay(a, button, true);
		// The badge reaches 14 and is checked only after the started manager has polled, so the
		// test waits for it.
		waitFor(() -> "14".contentEquals(button.getText()));
		assertTrue(button.isChecked());
		List<Integer> ids = new ArrayList<>();
		for (af_Notification n : m.getNotifications(a, false)) ids.add(n.id);
		// best first; over type 1's limit, filtered out, expired and unreleased ones are not there
		assertEquals(Integer.valueOf(1), ids.get(0));
		for (int left : new int[] { 14, 16, 17, 18 }) assertFalse(ids.contains(left));
	}

	@Test
	public void eachRowDoesWhatItsTypeSays() throws Exception {
		final String did = af_Network.getDeviceID(a);
		final Action action = new Action();
		// The name open_settings is mapped to the method open on this object; tapping row 11 is
		// expected to call it with push.
		m.mInAppActions.put("open_settings", action, "open");
		// poll is called directly, so the wall has its 14 rows without waiting.
		m.poll(a);
		m.show(a, false);
		final af_xml_notificationswall v = m.getNotificationWall().mView;
		assertEquals(14, v.lv.getAdapter().getCount());

		click(v, 2);
		// Row 2 loads its page in the wall's web view and shows child 1 of the view switcher; the
		// back label returns to child 0.
		assertEquals(DIR + "page.php?id=2&did=" + did, shadowOf(v.wv).getLastLoadedUrl());
		assertEquals(1, v.vs.getDisplayedChild());
		v.tv_back.performClick();
		assertEquals(0, v.vs.getDisplayedChild());

		click(v, 3);
		// Row 3 opens the same kind of page as a started activity instead.
		assertEquals(DIR + "page.php?id=3&did=" + did, shadowOf(a).getNextStartedActivity().getDataString());

		click(v, 1);
		// Row 1 starts its activity asynchronously, so the test waits for it before reading the
		// store link.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals("http://play.google.com/store/apps/details?id=com.pixelforge.skyracer",
				shadowOf(a).getNextStartedActivity().getDataString());

		click(v, 8);
		// Row 8 loads the feedback form for this package and device, and the page's close()
		// through the JavaScript interface closes the wall once the main looper runs.
		assertEquals(DIR + "feedback/feedbackForm.php?t=" + a.getPackageName() + "&did=" + did, shadowOf(v.wv).getLastLoadedUrl());
		((af_NotificationAdapter.JavaScriptInterface) shadowOf(v.wv).getJavascriptInterface(af_NotificationsWall.JS_NAME)).close();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(m.getNotificationWall());

		// The wall is shown again because the feedback row closed it.
		m.show(a, false);
		click(m.getNotificationWall().mView, 11);
		// Row 11 runs the registered action with push and closes the wall as well.
		assertEquals("push", action.arg);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(m.getNotificationWall());
	}

	@Test
	public void markAllReadClearsTheCountAndIsUploaded() throws Exception {
		final CheckedTextView button = new CheckedTextView(a);
		m.poll(a);
		m.setSmallOverlay(a, button, true);
		assertEquals("14", button.getText().toString());
		m.show(a, false);
		// a tapped row counts as read at once, before its database write has run
		final List<Runnable> writes = new ArrayList<>();
		// AsyncTask work is held in this list instead of running, so the 13 below is checked while
		// the row's write is still pending.
		ShadowPausedAsyncTask.overrideExecutor(writes::add);
		click(m.getNotificationWall().mView, 3);
		assertEquals("13", button.getText().toString());
		ShadowPausedAsyncTask.reset();
		// The normal executor is restored and the held writes run before clear all is tapped.
		writes.forEach(Runnable::run);
		m.getNotificationWall().mView.tv_clear.performClick();
		waitFor(() -> "0".contentEquals(button.getText()));
		assertFalse(button.isChecked());

		m.poll(a);
		// After a fresh poll none of the notifications come back from getNotifications(a, true).
		assertEquals(0, m.getNotifications(a, true).size());
		// The server recorded an event 2 for this device while the local event table is empty, so
		// the event was sent and then removed.
		assertTrue(SdkBackend.EVENTS.get(af_Network.getDeviceID(a)).stream().anyMatch(e -> e.get("event").getAsInt() == 2));
		assertEquals(0, af_db.getDBSync(a).getEvents().size());
		af_db.release();
	}

	/**
	 * Builds the view of the row whose item has the given id and clicks it, failing the test if no
	 * row has that id.
	 */
	private static void click(af_xml_notificationswall v, int id) {
		final ListAdapter ad = v.lv.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			if (((af_Notification) ad.getItem(i)).id == id) {
				ad.getView(i, null, v.lv).performClick();
				return;
			}
		}
		fail("no row " + id);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 checks 20 ms apart, about 10 seconds, idling the main looper after each sleep;
		// the final assert fails the test on timeout.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
