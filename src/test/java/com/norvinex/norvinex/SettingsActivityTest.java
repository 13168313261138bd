/*
 * Drives SettingsActivity and its sub-screens as a user would. Rows are found by matching adapter
 * items to preferences and tapped with performItemClick, and the activity each tap starts is
 * opened as a new SettingsActivity. Tests check stored shared preferences, dialogs, toasts and
 * started intents, and use Host.until where a reply from the BackendServer updates the screen.
 * Sub-screens report back through a result, which tests deliver to the parent with receiveResult.
 */
package com.norvinex.norvinex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvinex.norvinex.tools.AFNorvinex;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Before
	public void setUp() throws Exception {
		Host.backend();
	}

	private static SettingsActivity open(Intent i) {
		return Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
	}

	/** The main screen, started as the title bar's settings button starts it. */
	private static SettingsActivity main() {
		return open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
	}

	/**
	 * Compares by identity, since the adapter's items are the Preference objects themselves; a key
	 * missing from the list fails with "no row".
	 */
	private static int pos(PreferenceActivity a, String key) {
		ListAdapter ad = a.getListView().getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			if (ad.getItem(i) == a.findPreference(key)) return i;
		}
		throw new AssertionError("no row " + key);
	}

	private static View row(PreferenceActivity a, String key) {
		// Builds a fresh row view from the adapter instead of reading an on-screen child, so it
		// also works for rows that are not laid out.
		return a.getListView().getAdapter().getView(pos(a, key), null, a.getListView());
	}

	/** Taps the row of a preference, as the user does; returns the screen that it started. */
	private static Intent click(PreferenceActivity a, String key) {
		ListView l = a.getListView();
		// Idling the looper lets handlers posted to the main thread run before the started
		// activity is read; the result is null when the tap starts none.
		l.performItemClick(row(a, key), pos(a, key), 0);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivity();
	}

	private static boolean hasIcon(PreferenceActivity a, String key) {
		return ((ImageView) row(a, key).findViewById(R.id.icon)).getDrawable() != null;
	}

	private static void back(Activity a) {
		// Sends a back key-down event, which the tests expect to finish the screen.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void mainScreenListsItsPreferencesAndLeavesToARefreshedHome() throws Exception {
		DefaultActivity home = Robolectric.buildActivity(DefaultActivity.class).setup().get();
		// The adapter is kept to prove later that returning from settings replaces it.
		Object before = home.getListAdapter();
		home.findViewById(R.id.title_settings).performClick();
		// Settings is started for a result, so home can react when it comes back.
		ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		SettingsActivity s = open(started.intent);

		for (String k : new String[] { "facebook", "myapps", "preferered_store", "pushnotifications", "sharethisapp",
				"feedback", "follow", "team", "about", "hidemature" }) {
			assertTrue(k, hasIcon(s, k));
		}
		assertEquals(s.getString(R.string.Facebook_0), ((TextView) row(s, "facebook").findViewById(android.R.id.summary)).getText().toString());
		assertNull(s.findPreference("alljoyn_requests"));

		// The title bar's close button and back each finish the screen; the same intent opens a
		// second instance for the back check.
		s.findViewById(R.id.detail_view_bar_close).performClick();
		assertTrue(s.isFinishing());
		SettingsActivity again = open(started.intent);
		back(again);
		assertTrue(again.isFinishing());

		// Even a cancelled result makes home rebuild its list adapter.
		shadowOf(home).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertNotSame(before, home.getListAdapter());
	}

	@Test
	public void storePushAndMatureAreTheValuesTheOtherScreensRead() {
		SettingsActivity s = main();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(s);
		assertEquals("none", p.getString("preferered_store", "none"));
		// Picking item 2 in the store dialog and tapping both checkboxes must write the values
		// read later; both boxes start checked, since one tap leaves each false.
		click(s, "preferered_store");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getListView().performItemClick(null, 2, 2);
		click(s, "pushnotifications");
		click(s, "hidemature");

		assertEquals("amazon", p.getString("preferered_store", "none"));
		assertFalse(p.getBoolean("pushnotifications", true));
		assertFalse(p.getBoolean("hidemature", true));
	}

	@Test
	public void shareThisAppOpensTheChooserWithTheShareText() {
		SettingsActivity s = main();
		Intent chooser = click(s, "sharethisapp");
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the ACTION_SEND intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(s.getString(R.string.send_short)));
	}

	/**
	 * Depth-first search that returns the first WebView in the view tree, or null when there is
	 * none.
	 */
	private static WebView webView(View v) {
		if (v instanceof WebView) return (WebView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = webView(((ViewGroup) v).getChildAt(i));
				if (w != null) return w;
			}
		}
		return null;
	}

	@Test
	public void feedbackOpensTheWallOnItsForm() {
		SettingsActivity s = main();
		click(s, "feedback");
		Dialog wall = ShadowDialog.getLatestDialog();
		assertTrue(wall.isShowing());
		// The dialog's WebView must have loaded a URL that contains feedbackForm.
		assertTrue(shadowOf(webView(wall.getWindow().getDecorView())).getLastLoadedUrl().contains("feedbackForm"));
	}

	@Test
	public void followTeamAndAboutOpenTheirScreens() {
		SettingsActivity s = main();
		// Sub-screens are further SettingsActivity instances, so the intent a tap started is
		// opened to check them.
		SettingsActivity social = open(click(s, "follow"));
		assertTrue(hasIcon(social, "twitter_social"));
		assertEquals(Intent.ACTION_VIEW, click(social, "twitter_social").getAction());
		back(social);
		assertTrue(social.isFinishing());

		SettingsActivity team = open(click(s, "team"));
		assertTrue(hasIcon(team, "member16"));
		SettingsActivity about = open(click(s, "about"));
		assertEquals("1.0", about.findPreference("version").getSummary());
		about.findViewById(R.id.detail_view_bar_close).performClick();
		assertTrue(about.isFinishing());
		// Closing a sub-screen finishes only that screen, not the main screen it came from.
		assertFalse(s.isFinishing());
	}

	private static CheckBoxPreference box(PreferenceActivity a, String key) {
		return (CheckBoxPreference) a.findPreference(key);
	}

	private static String summary(PreferenceActivity a, String key) {
		return String.valueOf(a.findPreference(key).getSummary());
	}

	@Test
	public void facebookConnectSharingAndDisconnect() throws Exception {
		SettingsActivity s = main();
		// The same intent i is used for both results below, because only the result code is read
		// from the sub-screen.
		Intent i = click(s, "facebook");
		final SettingsActivity fb = open(i);
		assertEquals(s.getString(R.string.ConnecttoFB), fb.findPreference("FBButton").getTitle());
		// public_sharing stays disabled until connecting finishes; the poll below waits for that.
		assertFalse(box(fb, "public_sharing").isEnabled());

		click(fb, "FBButton");
		Host.until(() -> box(fb, "public_sharing").isEnabled());
		assertEquals("Local User", fb.findPreference("FBButton").getTitle());
		assertTrue(summary(fb, "FBButton").startsWith("http://profiles.example/"));
		assertTrue(box(fb, "public_sharing").isChecked());
		// The profile picture loads after the title, so the row icon is polled until it becomes a
		// BitmapDrawable.
		Host.until(() -> ((ImageView) row(fb, "FBButton").findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable);
		click(fb, "public_sharing");
		// Unchecking public_sharing must save publishToFBWall as "0" remotely, read back through
		// openPreferences.
		Host.until(() -> "0".equals(AFNorvinex.getAF(fb).openPreferences().getString("publishToFBWall")));
		back(fb);
		// The sub-screen's result code moves the main screen's summary to Facebook_1.
		shadowOf(s).receiveResult(i, shadowOf(fb).getResultCode(), null);
		assertEquals(s.getString(R.string.Facebook_1), summary(s, "facebook"));

		final SettingsActivity again = open(click(s, "facebook"));
		Host.until(() -> box(again, "buddy_notifs").isEnabled());
		// A fresh screen shows the saved choices: sharing off and buddy_notifs on.
		assertFalse(box(again, "public_sharing").isChecked());
		assertTrue(box(again, "buddy_notifs").isChecked());

		// Tapping the button while connected disconnects and finishes the screen, and its result
		// sets the summary back to Facebook_0.
		click(again, "FBButton");
		assertTrue(again.isFinishing());
		shadowOf(s).receiveResult(i, shadowOf(again).getResultCode(), null);
		assertEquals(s.getString(R.string.Facebook_0), summary(s, "facebook"));
	}

	private static void rename(SettingsActivity a, String name) {
		// The tap opens the EditTextPreference dialog; the text is set and the positive button
		// pressed, then idling runs the change handler.
		click(a, "username");
		((EditTextPreference) a.findPreference("username")).getEditText().setText(name);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void myAppsProfileRenamesTheAccount() throws Exception {
		SettingsActivity s = main();
		// Without an account, myapps starts nothing and shows the NeedFB toast.
		assertNull(click(s, "myapps"));
		assertEquals(s.getString(R.string.NeedFB), ShadowToast.getTextOfLatestToast());

		AFNorvinex af = AFNorvinex.getAF(s);
		// Sets up two accounts: fb-holder takes takenname, then fb-renamer becomes the current
		// one, so renaming to takenname collides.
		af.updateAFToken();
		af.getUserIDFromFacebook("fb-holder", "t1");
		af.setRemoteUsername("takenname");
		af.getUserIDFromFacebook("fb-renamer", "t2");

		SettingsActivity profile = open(click(s, "myapps"));
		rename(profile, "takenname");
		Host.until(() -> s.getString(R.string.AlreadyTaken).equals(ShadowToast.getTextOfLatestToast()));
		// the request leaves the UI thread at once and its reply comes back to it
		List<Runnable> background = new ArrayList<>();
		// Collecting tasks in a list instead of running them proves the toast stays unchanged
		// until the request runs.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		rename(profile, "newname_1");
		assertEquals(s.getString(R.string.AlreadyTaken), ShadowToast.getTextOfLatestToast());
		// The default executor is restored before the captured tasks run.
		ShadowPausedAsyncTask.reset();
		background.forEach(Runnable::run);
		Host.until(() -> "Username saved: newname_1".equals(ShadowToast.getTextOfLatestToast()));
		// The username summary becomes the profile URL for the new name, and it stays after the
		// screen is reopened.
		assertEquals("http://profiles.example/newname_1", summary(profile, "username"));
		back(profile);
		assertEquals("http://profiles.example/newname_1", summary(open(click(s, "myapps")), "username"));
	}

	/** Robolectric's test timeout only interrupts the test's thread, which a pattern match ignores, so the time is measured. */
	@Test
	public void usernameAndPreferencesFailPromptlyAsRejections() throws Exception {
		AFNorvinex af = AFNorvinex.getAF(RuntimeEnvironment.getApplication());
		long start = System.currentTimeMillis();
		// setRemoteUsername returns the message with a leading "-" for a rejection; a
		// 1561-character name ending in "!" must come back as AlphaNum within two seconds.
		assertEquals("-" + RuntimeEnvironment.getApplication().getString(R.string.AlphaNum),
				af.setRemoteUsername("abcdefghijklmnopqrstuvwxyz".repeat(60) + "!"));
		assertTrue(System.currentTimeMillis() - start < 2000);
		// Points the app at another address so requests fail; the username reply then reads as
		// AlreadyTaken, and openPreferences must throw JSONException.
		System.setProperty("norvinex.server", "http://127.0.0.1:9/");
		try {
			assertEquals("-" + RuntimeEnvironment.getApplication().getString(R.string.AlreadyTaken), af.setRemoteUsername("offline_1"));
			assertThrows(JSONException.class, af::openPreferences);
		} finally {
			// backend() resets norvinex.server to the running server, so later tests reach it
			// again.
			Host.backend();
		}
	}
}
