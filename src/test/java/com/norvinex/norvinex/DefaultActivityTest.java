/*
 * Exercises the home screen, DefaultActivity, under Robolectric on a very tall screen so every row
 * of a tab is laid out at once. Each test resets the app's singletons, marks the splash as seen,
 * starts home and settles its background work before reading rows by their header titles. Helpers
 * install fake packages, answer dialogs, open long-press quick actions and return from started
 * activities in Android's order of calls. Tests cover the splash, backend streams and network
 * errors, each tab, the my-apps scan, taps into the detail, row reuse, the app of the day, the
 * Facebook row and invites, personalization and the SDK button.
 */
package com.norvinex.norvinex;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.norvinex.appbooster.jar.af_NotificationsManager;
import com.norvinex.norvinex.adapter.DragNDropAdapter;
import com.norvinex.norvinex.adapter.StreamsAdapter;
import com.norvinex.norvinex.data.AFDB;
import com.norvinex.norvinex.data.AFStream;
import com.norvinex.norvinex.tools.AFFacebook;
import com.norvinex.norvinex.tools.StorageManager;
import com.norvinex.norvinex.tools.WebServices;
import com.norvinex.norvinex.widgets.ConfigureButton;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // every row of a tab on screen
public class DefaultActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<DefaultActivity> controller;
	private DefaultActivity home;
	/**
	 * The ListView that rows, cell and cells read. The tap test points it at a SearchActivity's
	 * list instead.
	 */
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// Also serves the network-error test, which sets "norvinex.server" without restoring it.
		Host.backend();
		freshProcess();
		// Skips the first-run splash. The splash test clears preferences to see it again.
		prefs().putBoolean("splashed", true).commit();
	}

	/** The singletons the app keeps across screens start empty (the database stays open once home ran). */
	@After
	public void freshProcess() throws Exception {
		set(AFDB.class, null, "_this", null);
		set(AFDB.class, null, "count", 0);
		set(StorageManager.class, null, "sInstance", null);
		set(af_NotificationsManager.class, af_NotificationsManager.getInstance(), "mContext", null);
	}

	/**
	 * Writes a field by reflection, even a private or static one. Pass null as the object for a
	 * static field.
	 */
	private static void set(Class<?> c, Object o, String name, Object v) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, v);
	}

	private android.content.SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app).edit();
	}

	private void start() {
		// Builds home through create, start and resume. A later call replaces controller, home and
		// list, while preferences, the database and the singletons carry over, so a test can
		// restart the screen.
		controller = Robolectric.buildActivity(DefaultActivity.class, new Intent(app, DefaultActivity.class)).setup();
		home = controller.get();
		list = home.getListView();
	}

	private void startLoaded() throws Exception {
		start();
		settle();
	}

	/** Until the app's background tasks, and the tasks they queue in turn, are done. */
	private static ShadowLooper looper() {
		return shadowOf(Looper.getMainLooper());
	}

	/**
	 * Three rounds: queue a marker on AsyncTask's serial executor and wait for it, so every task
	 * queued before it has finished, then idle the main looper so their results post and may queue
	 * more. The three rounds reach tasks started two levels down, and a final second of looper
	 * time covers delayed posts.
	 */
	private static void settle() throws Exception {
		for (int i = 0; i < 3; i++) {
			AtomicBoolean done = new AtomicBoolean();
			AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
			Host.until(done::get);
			looper().idle();
		}
		looper().idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Polls the condition, advancing the main looper 100 ms before each check so delayed work
	 * moves on, then settles whatever the change set off.
	 */
	private static void waitFor(Callable<Boolean> c) throws Exception {
		Host.until(() -> {
			looper().idleFor(Duration.ofMillis(100));
			return c.call();
		});
		settle();
	}

	/** Back from a full-screen activity started for a result, in Android's order of calls. */
	private void back(Intent started, int result) throws Exception {
		// Pause, stop and restart happen before the result and resume after it, as when home
		// returns from an activity that covered it.
		controller.pause().stop().restart();
		shadowOf(home).receiveResult(started, result, null);
		controller.resume();
		settle();
	}

	/** The list's rows on screen by their title ("aotd" for the app of the day). */
	private Map<String, View> rows() {
		// LinkedHashMap keeps the on-screen order for titles(). Children with neither a header
		// title nor the app-of-the-day download button are left out.
		Map<String, View> rows = new LinkedHashMap<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.header_bar_title);
			if (t != null || list.getChildAt(i).findViewById(R.id.buttonaotd_download) != null)
				rows.put(t == null ? "aotd" : t.getText().toString(), list.getChildAt(i));
		}
		return rows;
	}

	private List<String> titles() {
		return new ArrayList<>(rows().keySet());
	}

	private View cell(String row, int i) {
		// Returns child i of the row's streamcontent, or null past the last one, which is where
		// cells() stops.
		return ((ViewGroup) rows().get(row).findViewById(R.id.streamcontent)).getChildAt(i);
	}

	private List<String> cells(String row) {
		List<String> t = new ArrayList<>();
		for (int i = 0; cell(row, i) != null; i++)
			t.add(((TextView) cell(row, i).findViewById(R.id.app_cell_title)).getText().toString());
		return t;
	}

	private boolean shown(int id) {
		return home.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void tab(int id) {
		home.findViewById(id).performClick();
		looper().idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Installs a fake package. movable gives INSTALL_LOCATION_AUTO, which the Movable to SD row
	 * counts, and time becomes firstInstallTime, which orders Last added.
	 */
	private void install(String pname, int vcode, long time, boolean movable) {
		PackageInfo p = new PackageInfo();
		p.packageName = pname;
		p.versionCode = vcode;
		p.firstInstallTime = time;
		p.installLocation = movable ? PackageInfo.INSTALL_LOCATION_AUTO : PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.sourceDir = "/data/app/" + pname + ".apk";
		shadowOf(app.getPackageManager()).installPackage(p);
	}

	private Intent next() throws Exception {
		// Waits with peek, which leaves the start queued, then takes it with get.
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		return shadowOf(home).getNextStartedActivity();
	}

	private static void dialogButton(int which) {
		// Runs the main looper after the click so the button handler's posts are processed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		looper().idle();
	}

	private void quickAction(String row, int i, int item) {
		// Long-presses a cell and clicks entry item in the popup's first child. In these tests 0
		// opens the store, 1 shares, 2 uninstalls and 3 opens app settings.
		cell(row, i).performLongClick();
		ViewGroup popup = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
		((ViewGroup) popup.getChildAt(0)).getChildAt(item).performClick();
	}

	@Test
	public void firstRunSplashIsLeftByLaterOrLogin() throws Exception {
		// Clearing preferences drops splashed, so the splash covers the container until Later or
		// Login. A later start does not show it again.
		prefs().clear().commit();
		start();
		assertFalse(shown(R.id.container));
		home.findViewById(R.id.buttonLater).performClick();
		waitFor(() -> !shown(R.id.splash));
		assertTrue(shown(R.id.container));
		start();
		assertFalse(shown(R.id.splash));

		// login once the home streams are in: it reloads them with the Facebook ones
		prefs().clear().commit();
		startLoaded();
		assertTrue(shown(R.id.splash));
		home.findViewById(R.id.buttonLogin).performClick();
		waitFor(() -> !shown(R.id.splash));
		assertTrue(AFFacebook.getInstance(home).isAuth());
		assertTrue(rows().containsKey("Friends' picks"));
	}

	@Test
	public void homeStreamsComeFromTheBackend() throws Exception {
		// Sky Racer installed at version 30 is expected to be missing from the Top free cells.
		install("com.pixelforge.skyracer", 30, 0, false);
		startLoaded();
		assertEquals(asList("Your friends", "aotd", "New this week", "Top free", "Top paid", "Games"), titles());
		assertEquals(asList("Dungeon Keys", "Tidewater Chess", "Sudoku Tide"), cells("Games"));
		assertFalse(cells("Top free").contains("Sky Racer"));

		// Moves every stored stream's time back by 7200 and deletes two top_free rows. The next
		// load counts those two apps as new, so the header shows the New string for 2.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(home.getDatabasePath("appsfirev3.db").getPath(), null, 0);
		db.execSQL("update streams set time = time - 7200");
		db.execSQL("delete from streams where id = 'top_free' and appid in ('1001', '1007')");
		db.close();
		startLoaded();
		assertEquals(home.getString(R.string.New, 2), ((TextView) rows().get("Top free").findViewById(R.id.header_bar_new_count)).getText().toString());

		// A fresh start against the redirected server shows the network-error toast. setUp's
		// Host.backend() runs before the next test.
		System.setProperty("norvinex.server", "http://127.0.0.1:9/");
		start();
		settle();
		assertEquals(home.getString(R.string.NetworkError), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachTabShowsItsStreams() throws Exception {
		startLoaded();
		tab(R.id.menu_country);
		// The country tab's label is replaced by the country name, and the tab holds only the two
		// country rows.
		assertEquals("United States", ((TextView) home.findViewById(R.id.menu_country)).getText().toString());
		assertEquals(asList("Popular in your country", "New in your country"), titles());
		tab(R.id.menu_people);
		assertEquals(asList("Featured people"), titles());
		tab(R.id.menu_myapps);
		// nothing installed and no recent apps reported: no row is left on "Loading…"
		assertEquals(asList(), titles());
		tab(R.id.menu_home);
		assertEquals(6, titles().size());
	}

	@Test
	public void myAppsAreScannedSyncedAndSorted() throws Exception {
		// Thirteen apps with install times 0 to 12000, the first two movable, plus Sky Racer at
		// version 20, which lands in Updates. app5 is reported as a recent task.
		for (int i = 0; i < 13; i++)
			install("org.example.app" + i, 1, 1000L * i, i < 2);
		install("com.pixelforge.skyracer", 20, 500, false);
		ActivityManager.RecentTaskInfo r = new ActivityManager.RecentTaskInfo();
		r.baseIntent = new Intent().setComponent(new ComponentName("org.example.app5", "A"));
		shadowOf(app.getSystemService(ActivityManager.class)).setRecentTasks(asList(r));
		startLoaded();
		tab(R.id.menu_myapps);
		assertEquals(asList("Last added", "Movable to SD (2)", "Recently used", "Updates", "Other apps"), titles());
		assertEquals(asList("Sky Racer"), cells("Updates"));
		assertEquals(asList("org.example.app2"), cells("Other apps"));
		// All 14 installed packages reach the backend's myapps list.
		assertEquals(14, WebServices.getStream(home, "myapps", "").getItemsContent(false, true).size());

		// The Movable row's button asks first. Confirming opens app settings for each movable
		// package in turn, the next only after the previous returns, and home then builds a new
		// list adapter.
		Object before = home.getListAdapter();
		rows().get("Movable to SD (2)").findViewById(R.id.header_bar_button).performClick();
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		for (String pname : new String[] { "org.example.app0", "org.example.app1" }) {
			Intent settings = shadowOf(home).getNextStartedActivity();
			assertEquals("package:" + pname, settings.getDataString());
			back(settings, 0);
		}
		// Nothing is left queued after the two settings screens.
		assertNull(shadowOf(home).getNextStartedActivity());
		assertNotSame(before, home.getListAdapter());
		assertEquals("Movable to SD (2)", titles().get(1));
	}

	@Test
	public void tapOpensTheDetailInTheCellsMode() throws Exception {
		startLoaded();
		cell("New this week", 1).performClick();
		Intent detail = next();
		// The detail intent carries the cell's mode and position, and the tapped row's stream
		// becomes the App's current stream.
		assertEquals(AFStream.MODE.APPS, detail.getSerializableExtra("type"));
		assertEquals(1, detail.getIntExtra("position", -1));
		assertEquals("New this week", ((App) app).getCurrentStream().title);
		back(detail, 0);

		tab(R.id.menu_people);
		cell("Featured people", 2).performClick();
		assertEquals(AFStream.MODE.PEOPLE, next().getSerializableExtra("type"));
		// For a person cell, that person's own stream becomes current.
		assertEquals("Lea Martin", ((App) app).getCurrentStream().title);

		// app mixes come only from a search (the title bar's search button)
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "puzzle")).setup().get();
		list = search.getListView();
		settle();
		// The search list titles its mix row with the count and the quoted query.
		cell("1 app mixes for \"puzzle\"", 0).performClick();
		waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
		assertEquals(AFStream.MODE.APPMIXES, shadowOf(search).getNextStartedActivity().getSerializableExtra("type"));
		assertEquals("Puzzle evenings", ((App) app).getCurrentStream().title);
	}

	@Test
	public void longPressOffersTheQuickActions() throws Exception {
		install("org.example.app0", 1, 1000, false);
		install("org.example.app1", 1, 2000, false);
		startLoaded();
		quickAction("Top free", 0, 0);
		assertEquals("http://play.google.com/store/apps/details?id=com.pixelforge.skyracer", next().getDataString());
		quickAction("Top free", 0, 1);
		assertTrue(next().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains("Sky Racer"));

		tab(R.id.menu_myapps);
		// Last added lists the newest first: app1 (time 2000) before app0 (1000).
		assertEquals(asList("org.example.app1", "org.example.app0"), cells("Last added"));
		quickAction("Last added", 0, 2);
		Intent delete = next();
		assertEquals(Intent.ACTION_DELETE + " package:org.example.app1", delete.getAction() + " " + delete.getDataString());
		// the uninstaller is a dialog: the home screen is only paused; a cancelled one keeps the app
		controller.pause();
		shadowOf(home).receiveResult(delete, 0, null);
		controller.resume();
		settle();
		assertEquals(asList("org.example.app1", "org.example.app0"), cells("Last added"));
		quickAction("Last added", 0, 2);
		delete = next();
		controller.pause();
		// Deleting the package before the result arrives makes the list drop app1 after resume,
		// where the cancelled run kept it.
		shadowOf(app.getPackageManager()).deletePackage("org.example.app1");
		shadowOf(home).receiveResult(delete, 0, null);
		controller.resume();
		settle();
		assertEquals(asList("org.example.app0"), cells("Last added"));

		Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:org.example.app0"));
		// The settings action resolves only once a ResolveInfo is registered for it. The quick
		// action's intent must then equal it under filterEquals.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, new ResolveInfo());
		quickAction("Last added", 0, 3);
		assertTrue(details.filterEquals(next()));
	}

	@Test
	public void aReusedRowShowsItsOwnStreamAndStreamsWithNoOrganisationComeLast() throws Exception {
		startLoaded();
		StreamsAdapter s = new StreamsAdapter(home);
		// A new adapter with three streams: none has a null orga, top is placed on home with the
		// real top_free cells, and mine is placed only on myapps.
		AFStream none = new AFStream("None", "none", null, "star", null, AFStream.MODE.APPS);
		none.orga = null;
		s.add(none);
		AFStream top = new AFStream("Top", "top", null, "star", home.mStreamsAdapter.getStream("top_free", null).cells, AFStream.MODE.APPS);
		top.orga.put("home", top.new stream_config(1, 0, null));
		s.add(top);
		AFStream mine = new AFStream("Mine", "mine", null, "star", null, AFStream.MODE.APPS);
		mine.orga.put("myapps", mine.new stream_config(1, 0, null));
		s.add(mine);
		s.setCategory("home");
		// On home, top is row 0 with no new cells, and its row fills streamcontent.
		assertEquals(0, s.getnbNew("home"));
		View row = s.getView(0, null, list);
		assertEquals("Top", ((TextView) row.findViewById(R.id.header_bar_title)).getText().toString());
		assertTrue(((ViewGroup) row.findViewById(R.id.streamcontent)).getChildCount() > 0);

		// the row is reused for a stream that is still loading
		s.setCategory("myapps");
		// Passing the old row as convertView must replace its title, clear its cells and show the
		// empty text for a stream whose cells are null.
		row = s.getView(0, row, list);
		assertEquals("Mine", ((TextView) row.findViewById(R.id.header_bar_title)).getText().toString());
		assertEquals(0, ((ViewGroup) row.findViewById(R.id.streamcontent)).getChildCount());
		assertEquals(View.VISIBLE, row.findViewById(R.id.stream_textViewEmpty).getVisibility());
	}

	@Test
	public void appOfTheDayDownloadsAndHides() throws Exception {
		startLoaded();
		rows().get("aotd").findViewById(R.id.buttonaotd_download).performClick();
		assertTrue(next().getDataString().startsWith("amzn://apps/android?asin="));
		rows().get("aotd").findViewById(R.id.imageViewaotd_close).performClick();
		dialogButton(AlertDialog.BUTTON_NEGATIVE);
		settle();
		assertFalse(rows().containsKey("aotd"));
		startLoaded();
		assertFalse(rows().containsKey("aotd"));

		// Removing hide_faad brings the row back, and the positive answer hides it too. The
		// restarted home then lists the rows without aotd.
		prefs().remove("hide_faad").commit();
		startLoaded();
		rows().get("aotd").findViewById(R.id.imageViewaotd_close).performClick();
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		settle();
		assertFalse(rows().containsKey("aotd"));
		startLoaded();
		assertEquals(asList("Your friends", "New this week", "Top free", "Top paid", "Games"), titles());
	}

	@Test
	public void facebookRowLaterHidesItAndConnectShowsPeople() throws Exception {
		startLoaded();
		// Cell 2 of the friends row hides the row, and it stays hidden after a restart.
		cell("Your friends", 2).performClick();
		settle();
		assertFalse(rows().containsKey("Your friends"));
		startLoaded();
		assertFalse(rows().containsKey("Your friends"));

		// Removing streams_config brings the row back. Clicking cells 0 then 1 connects, after
		// which the visible rows are Featured people and Friends' picks.
		prefs().remove("streams_config").commit();
		startLoaded();
		cell("Your friends", 0).performClick();
		cell("Your friends", 1).performClick();
		settle();
		assertEquals(asList("Featured people", "Friends' picks"), titles());
	}

	@Test
	public void friendWithoutAppsIsInvitedAndTheRowStillOpens() throws Exception {
		startLoaded();
		cell("Your friends", 0).performClick();
		cell("Your friends", 1).performClick();
		settle();
		tab(R.id.menu_people);
		View ines = cell("Friends' picks", 2);
		assertEquals("Ines Duval", ((TextView) ines.findViewById(R.id.people_cell_title)).getText().toString());
		// Tapping a friend with no apps sends an invite: the cell's action reads invited and the
		// database records id 100005. A friend with apps still opens the detail.
		ines.performClick();
		settle();
		assertEquals(home.getString(R.string.invited), ((TextView) ines.findViewById(R.id.people_action)).getText().toString());
		assertTrue(AFDB.getDBSync(home).getInvited().contains("100005"));
		AFDB.release();
		cell("Friends' picks", 0).performClick();
		assertEquals(AFDetailActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void personalizeHidesAndMovesStreams() throws Exception {
		startLoaded();
		home.findViewById(R.id.buttonPerso).performClick();
		Intent configure = next();
		assertEquals(1, configure.getIntExtra("category", 0));
		ConfigureActivity c = Robolectric.buildActivity(ConfigureActivity.class, configure).setup().get();
		DragNDropAdapter a = (DragNDropAdapter) c.getListAdapter();
		// Moves row 4 to 2 and unchecks row 5, then hands the configure screen's result back to
		// home. Home must show the new order without the hidden stream and keep it after a
		// restart.
		a.onDrop(4, 2);
		((CheckBox) a.getView(5, null, c.getListView()).findViewById(R.id.stream_config_check)).performClick();
		c.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		back(configure, shadowOf(c).getResultCode());
		List<String> shown = asList("Your friends", "aotd", "Top paid", "New this week", "Top free");
		assertEquals(shown, titles());
		startLoaded();
		assertEquals(shown, titles());

		// a button inflated from a layout has no Menu: the screen opens on its own default tab
		ConfigureButton inflated = new ConfigureButton(home, (AttributeSet) null);
		inflated.setAdapter(home.mStreamsAdapter);
		inflated.findViewById(R.id.buttonPerso).performClick();
		assertFalse(next().hasExtra("category"));
	}

	@Test
	public void sdkButtonShowsTheUnreadCountAndOpensTheWall() throws Exception {
		start();
		TextView button = home.findViewById(R.id.af_smalloverlay);
		// The overlay's text is polled until it reads 14. Clicking it then shows a dialog.
		waitFor(() -> "14".contentEquals(button.getText()));
		button.performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
