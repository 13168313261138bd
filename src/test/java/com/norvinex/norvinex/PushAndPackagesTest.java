/*
 * Drives the app's push and package-tracking paths end to end under Robolectric. A launch must
 * register the device and its push token with the BackendServer, and GCM and C2DM messages go to
 * the app's services and become notifications whose tap targets are checked. Package added,
 * replaced and removed broadcasts go to the manifest's receivers and are checked against the local
 * AFDB and the backend's myapps stream. Services are started from the intents the app queued and
 * run until they stop themselves, and Host.until polls for the asynchronous effects.
 */
package com.norvinex.norvinex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;
import com.norvinex.norvinex.data.AFApp;
import com.norvinex.norvinex.data.AFDB;
import com.norvinex.norvinex.tools.AFNotifications;
import com.norvinex.norvinex.tools.WebServices;
import com.norvinex.server.BackendServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushAndPackagesTest {
	final Application app = RuntimeEnvironment.getApplication();

	/** Runs the app's service on the intent the system was asked to start, as the system would. */
	void run(Class<? extends Service> service, Intent intent) throws Exception {
		// Resolving through the package manager first proves the manifest maps this intent to the
		// service, so the test fails if the declaration is missing or names another class.
		assertEquals(service.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
		final ServiceController<? extends Service> c = Robolectric.buildService(service, intent).create().startCommand(0, 1);
		// Waits until the service calls stopSelf, which marks the end of its work for this start
		// command.
		Host.until(() -> shadowOf(c.get()).isStoppedBySelf());
	}

	Intent startedService(Class<?> service) {
		Intent i;
		// Drains the queue of started services until one for the wanted class appears; earlier
		// starts of other classes are discarded.
		while (!(i = shadowOf(app).getNextStartedService()).getComponent().getClassName().equals(service.getName())) {
		}
		return i;
	}

	static Intent message(String action, String type) {
		// Title and content are URL-encoded ("+" for a space, "%21" for "!"), and shownAndTapped
		// expects them decoded to "Sky Racer" and "Try it!".
		return new Intent(action).putExtra("type", type).putExtra("title", "Sky+Racer").putExtra("content", "Try+it%21")
				.putExtra("pname", "com.example.skyracer").putExtra("cid", "12").putExtra("appid", "1");
	}

	/**
	 * Changes and returns the same intent, so it can wrap a message() call inline.
	 */
	static Intent lacking(Intent message, String... extras) {
		for (String e : extras) message.removeExtra(e);
		return message;
	}

	/** The notifications shown, and the activity that tapping the newest one opens. */
	String shownAndTapped() throws Exception {
		List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
		// The newest notification is looked up by id AFNotifications.num - 1, which ties this
		// check to the app numbering notifications from that counter.
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(AFNotifications.num - 1);
		assertEquals("Sky Racer", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Try it!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Sending the PendingIntent and idling the looper records the activity start, so
		// getNextStartedActivity returns it.
		n.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		return shown.size() + " " + app.getPackageManager().resolveActivity(opened, 0).activityInfo.name
				+ (opened.getData() == null ? "" : " " + opened.getData());
	}

	@Test
	public void firstStartRegistersTheDeviceAndItsPushTokenWithTheBackend() throws Exception {
		final BackendServer server = Host.backend();
		Robolectric.buildActivity(DefaultActivity.class).setup();
		final String device = WebServices.getDeviceID(app);
		// The appversion field appearing shows that the launch's registration reached the backend;
		// push must still be absent because no token exists yet.
		Host.until(() -> server.deviceInfo(device, "appversion") != null);
		assertNull(server.deviceInfo(device, "push"));
		// Running the service that the launch queued yields a registration id, which must then
		// reach the backend under the push field.
		run(GCMIntentService.class, startedService(GCMIntentService.class));
		final String regId = GCMRegistrar.getRegistrationId(app);
		assertTrue(regId.length() > 0);
		Host.until(() -> regId.equals(server.deviceInfo(device, "push")));
	}

	@Test
	public void aGcmMessageShowsANotificationThatOpensHomeDetailOrGetapps() throws Exception {
		final String gcm = "com.google.android.c2dm.intent.RECEIVE";
		// Messages of type n, a, m and n open home, a detail by pname and cid, a getapps detail
		// with appid and cid, and home again; the leading count grows by one per message because
		// each notification stays.
		String[] expected = { "1 com.norvinex.norvinex.DefaultActivity",
				"2 com.norvinex.norvinex.AFDetailActivity norvinex://pname/com.example.skyracer/12",
				"3 com.norvinex.norvinex.AFDetailActivity norvinex://getapps/com.example.skyracer/1/12",
				"4 com.norvinex.norvinex.DefaultActivity" };
		for (int i = 0; i < 4; i++) {
			// the last message carries no cid and no appid, which a home notification needs not
			app.sendOrderedBroadcast(i < 3 ? message(gcm, "nam".substring(i, i + 1)).addCategory(app.getPackageName())
					: lacking(message(gcm, "n").addCategory(app.getPackageName()), "cid", "appid"), null);
			// Idling runs the receiver, which queues the GCM service that startedService then
			// picks out.
			shadowOf(Looper.getMainLooper()).idle();
			run(GCMIntentService.class, startedService(GCMIntentService.class));
			assertEquals(expected[i], shownAndTapped());
		}
		// With pushnotifications off, a fifth message still runs the service but must add no
		// notification, so the count stays at 4.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pushnotifications", false).commit();
		app.sendOrderedBroadcast(message(gcm, "n").addCategory(app.getPackageName()), null);
		shadowOf(Looper.getMainLooper()).idle();
		run(GCMIntentService.class, startedService(GCMIntentService.class));
		assertEquals(4, shadowOf(app.getSystemService(NotificationManager.class)).size());
	}

	@Test
	public void theC2dmServiceSendsItsTokenAndShowsMessages() throws Exception {
		final BackendServer server = Host.backend();
		// A C2DM registration is delivered straight to the service by class name; its token must
		// reach both the backend's push field and the push_id entry in NorvinexPrefs.
		run(C2DMReceiver.class, new Intent("com.google.android.c2dm.intent.REGISTRATION").setClassName(app, C2DMReceiver.class.getName())
				.putExtra("registration_id", "c2dm-token"));
		Host.until(() -> "c2dm-token".equals(server.deviceInfo(WebServices.getDeviceID(app), "push")));
		Host.until(() -> "c2dm-token".equals(app.getSharedPreferences("NorvinexPrefs", Context.MODE_PRIVATE).getString("push_id", null)));
		run(C2DMReceiver.class, message("com.google.android.c2dm.intent.RECEIVE", "a").setClassName(app, C2DMReceiver.class.getName()));
		assertEquals("1 com.norvinex.norvinex.AFDetailActivity norvinex://pname/com.example.skyracer/12", shownAndTapped());
		// Without pname, cid and appid, the message opens home; the count is 2 because the earlier
		// notification stays.
		run(C2DMReceiver.class, lacking(message("com.google.android.c2dm.intent.RECEIVE", "n"), "pname", "cid", "appid")
				.setClassName(app, C2DMReceiver.class.getName()));
		assertEquals("2 com.norvinex.norvinex.DefaultActivity", shownAndTapped());
	}

	/**
	 * Reports the status and versionCode of the one tracked package, or "none" when the database
	 * no longer lists it.
	 */
	String myApps(AFDB db) throws Exception {
		for (AFApp a : db.getAllApps(app)) {
			if (a.pname.equals("com.example.notes")) return a.status + " " + a.versionCode;
		}
		return "none";
	}

	/** As the system delivers to manifest receivers: a new instance of each receiver the manifest declares for it. */
	void broadcast(String action, boolean replacing) throws Exception {
		// The package: data URI and EXTRA_REPLACING match what the system puts on package
		// broadcasts.
		Intent i = new Intent(action, Uri.parse("package:com.example.notes")).putExtra(Intent.EXTRA_REPLACING, replacing);
		// Each receiver gets a fresh instance and onReceive runs on the test thread, so whatever
		// work a receiver hands off is awaited with Host.until.
		for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(i, 0)) {
			((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, i);
		}
	}

	@Test
	public void packageBroadcastsUpdateMyAppsAndSyncThem() throws Exception {
		Host.backend();
		final AFDB db = AFDB.getDBSync(app);
		final PackageInfo p = new PackageInfo();
		p.packageName = "com.example.notes";
		p.versionName = "1.0";
		p.versionCode = 1;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = p.packageName;
		p.applicationInfo.sourceDir = "/data/app/com.example.notes.apk";
		shadowOf(app.getPackageManager()).installPackage(p);
		// A first install is ADDED with replacing false; status NORMAL and vcode 1 must show both
		// locally and in the backend's myapps stream.
		broadcast(Intent.ACTION_PACKAGE_ADDED, false);
		Host.until(() -> myApps(db).equals("NORMAL 1") && WebServices.getStream(app, "myapps", "").toString().contains("\"vcode\":1"));

		p.versionName = "2.0";
		p.versionCode = 2;
		shadowOf(app.getPackageManager()).installPackage(p);
		// An upgrade arrives as REMOVED and ADDED with replacing true, then REPLACED; the
		// replacing removal must not drop the app, so the end state is version 2.
		broadcast(Intent.ACTION_PACKAGE_REMOVED, true);
		broadcast(Intent.ACTION_PACKAGE_ADDED, true);
		broadcast(Intent.ACTION_PACKAGE_REPLACED, true);
		Host.until(() -> myApps(db).equals("NORMAL 2") && WebServices.getStream(app, "myapps", "").toString().contains("\"vcode\":2"));

		// The package is removed from the package manager before the broadcast, so receivers find
		// it gone; both the local list and the backend must lose it.
		shadowOf(app.getPackageManager()).removePackage(p.packageName);
		broadcast(Intent.ACTION_PACKAGE_REMOVED, false);
		Host.until(() -> myApps(db).equals("none") && !WebServices.getStream(app, "myapps", "").toString().contains("com.example.notes"));
		// Pairs with the getDBSync call at the start of the test.
		AFDB.release();
	}
}
