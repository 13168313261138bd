/*
 * Drives AFDetailActivity under Robolectric against the test backend. Each test opens the activity
 * in one of two ways: as a stream cell tap does, with the stream set as the App's current stream
 * plus "position" and "type" extras, or through a VIEW deep link that must resolve to the
 * activity. Helpers build streams from WebServices, wait with Host.until for the metadata Gallery
 * to fill, and take started intents from the activity's shadow. The tests cover the app fields and
 * the download button, icon gallery swipes and closing, the description, screenshot and video
 * gallery, and store choice. They also cover view recording, favourites reaching home, sharing,
 * the appmix and people bars, and deep links.
 */
package com.norvinex.norvinex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvinex.norvinex.data.AFApp;
import com.norvinex.norvinex.data.AFDB;
import com.norvinex.norvinex.data.AFObject;
import com.norvinex.norvinex.data.AFStream;
import com.norvinex.norvinex.tools.WebServices;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AFDetailActivityTest {

	private Context c;
	/**
	 * The activity under test. Every open call replaces it, and text, metadatas, started and
	 * hasImage read from whichever activity was opened last.
	 */
	private AFDetailActivity a;

	@Before
	public void setUp() throws Exception {
		// Runs before each test. Tests that point "norvinex.server" elsewhere end with the same
		// call in a finally block.
		Host.backend();
		c = RuntimeEnvironment.getApplication();
	}

	/**
	 * Builds an AFStream whose id and title are both the given id, filled with the items
	 * WebServices fetches for that id. Both content flags are false here; the myapps sync in the
	 * first test passes true as the second.
	 */
	private AFStream stream(String id, String param, AFStream.MODE mode) throws Exception {
		return new AFStream(id, id, null, "star", WebServices.getStream(c, id, param).getItemsContent(false, false), mode);
	}

	/**
	 * Returns the position of the first cell with that title, or -1 when no cell has it.
	 */
	private static int indexOf(AFStream s, String title) {
		return titles(s.cells).indexOf(title);
	}

	/** A tap on a cell, as MetaStreamBuilder does it. */
	private void open(AFStream s, int position, AFStream.MODE type) throws Exception {
		((App) c).setCurrentStream(s, null);
		// The intent carries only a position and a mode, so the stream has to be set on the App
		// before the activity is built.
		a = Robolectric.buildActivity(AFDetailActivity.class, new Intent(c, AFDetailActivity.class)
				.putExtra("position", position).putExtra("type", type)).setup().get();
		// The details load after setup returns. A non-empty metadata Gallery is the sign they are
		// in.
		Host.until(() -> metadatas().getAdapter().getCount() > 0);
	}

	private void open(String uri) throws Exception {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// Checks that the link resolves to AFDetailActivity before the activity is built, so the
		// intent filter is tested as well.
		assertEquals(AFDetailActivity.class.getName(), c.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		a = Robolectric.buildActivity(AFDetailActivity.class, link).setup().get();
		// For a link, the Gallery or its adapter may not exist yet, so both are checked before
		// reading the count.
		Host.until(() -> a.findViewById(R.id.detail_metadatas) != null && metadatas().getAdapter() != null
				&& metadatas().getAdapter().getCount() > 0);
	}

	private Gallery metadatas() {
		return (Gallery) a.findViewById(R.id.detail_metadatas);
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Takes the next activity start the shadow recorded. Each call consumes one, so consecutive
	 * calls see different intents, and it returns null when none is queued.
	 */
	private Intent started() {
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Advances the main looper's clock so delayed posts, such as the full-screen show and hide,
	 * get to run.
	 */
	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void appInfoAndDownloadButton() throws Exception {
		AFStream paid = stream("top_paid", null, AFStream.MODE.APPS);
		open(paid, indexOf(paid, "Leaf Tasks"), AFStream.MODE.APPS);
		assertEquals("Leaf Tasks", text(R.id.detail_view_title));
		assertEquals("Productivity", text(R.id.detail_view_category));
		assertEquals("By: Brightleaf Labs", text(R.id.detail_view_creator));
		assertTrue(text(R.id.detail_view_version).endsWith("1.4"));
		assertEquals("$1.99", text(R.id.detail_view_dl));
		assertEquals("$3.99", text(R.id.detail_view_old_price));
		// With a lower current price than an earlier one, both prices show and the old-price block
		// is visible.
		assertEquals(View.VISIBLE, a.findViewById(R.id.detail_view_ll_old_price).getVisibility());

		List<AFApp> mine = new ArrayList<AFApp>();
		// Installs two packages with set version codes in the shadow PackageManager and wraps each
		// as an AFApp read back from it. With these installs the button reads Update for Sky Racer
		// and Review for Leaf Notes instead of a price.
		for (String[] p : new String[][] { { "com.pixelforge.skyracer", "25" }, { "com.brightleaf.notes", "21" } }) {
			PackageInfo pi = new PackageInfo();
			pi.packageName = p[0];
			pi.versionCode = Integer.parseInt(p[1]);
			pi.applicationInfo = new ApplicationInfo();
			pi.applicationInfo.sourceDir = "/none.apk";
			shadowOf(c.getPackageManager()).installPackage(pi);
			mine.add(new AFApp(c, c.getPackageManager().getPackageInfo(p[0], 0)));
		}
		// Stores the apps, syncs them with the backend and loads the backend's myapps list into
		// the database before reading last added. AFDB.release pairs with getDBSync.
		AFDB db = AFDB.getDBSync(c);
		db.insertOrUpdateApps(mine);
		WebServices.sync(c, mine, db);
		db.syncMyApps(WebServices.getStream(c, "myapps", "").getItemsContent(false, true));
		// The last-added stream comes from the database rather than the backend, so its cells
		// carry the installed state.
		AFStream last = new AFStream("last", "last_added", null, "star", db.getLastAdded(c, null), AFStream.MODE.APPS);
		AFDB.release();
		open(last, indexOf(last, "Sky Racer"), AFStream.MODE.APPS);
		assertEquals(c.getString(R.string.Update), text(R.id.detail_view_dl));
		open(last, indexOf(last, "Leaf Notes"), AFStream.MODE.APPS);
		assertEquals(c.getString(R.string.Review), text(R.id.detail_view_dl));
	}

	@Test
	public void iconGalleryMovesThroughTheStreamAndCloses() throws Exception {
		AFStream games = stream("cat-games", null, AFStream.MODE.APPS);
		open(games, 0, AFStream.MODE.APPS);
		assertEquals(games.cells.get(0).title, text(R.id.detail_view_title));
		Gallery icons = (Gallery) a.findViewById(R.id.detail_view_icongallery);
		View ratings = a.findViewById(R.id.detail_view_ratings);
		// Drawing the ratings view once clears its dirty flag. isDirty after the move then shows
		// that the activity invalidated it for the new app.
		ratings.draw(new Canvas(Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888)));
		icons.setSelection(1, false); // where a swipe ends (the Gallery's fling animation cannot run here), then the lift
		long t = SystemClock.uptimeMillis();
		// An UP with no DOWN before it is delivered at the new selection. The title is then
		// expected to switch to the second cell's.
		icons.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
		Host.until(() -> text(R.id.detail_view_title).equals(games.cells.get(1).title));
		assertTrue(ratings.isDirty());

		View selected = icons.getSelectedView();
		// A tap at the centre of the selected icon, DOWN then UP 50 ms later, is a click on the
		// current app, which finishes the activity.
		float x = selected.getLeft() + selected.getWidth() / 2f, y = selected.getHeight() / 2f;
		icons.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		icons.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		assertTrue(a.isFinishing());
		// Each way of closing is checked on a fresh activity: the icon tap above, the close bar
		// button, then the Back key.
		open(games, 0, AFStream.MODE.APPS);
		a.findViewById(R.id.detail_view_bar_close).performClick();
		assertTrue(a.isFinishing());
		open(games, 0, AFStream.MODE.APPS);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}

	/**
	 * Maps an adapter position to its on-screen child. Gallery children are numbered from the
	 * first visible position, so position 2 with first visible 0 is child 2; a position off screen
	 * gives null.
	 */
	private View metadataView(int position) {
		return metadatas().getChildAt(position - metadatas().getFirstVisiblePosition());
	}

	@Test
	public void metadataGalleryShowsDescriptionScreenshotsAndVideo() throws Exception {
		AFStream s = stream("top_free", null, AFStream.MODE.APPS);
		open(s, indexOf(s, "Leaf Notes"), AFStream.MODE.APPS);
		// Five items, with the video at 0, the description at 1 and screenshots from 2 on. The
		// gallery opens on the description, not the video.
		assertEquals(5, metadatas().getCount());
		assertEquals(1, metadatas().getSelectedItemPosition());
		assertTrue(((TextView) metadataView(1).findViewById(R.id.details_description)).getText().toString().startsWith("Quick notes"));
		ImageView shot = (ImageView) metadataView(2).findViewById(R.id.details_image);
		// Screenshots load in the background, so the test waits until the image view holds a
		// bitmap.
		Host.until(() -> shot.getDrawable() instanceof BitmapDrawable);
		assertEquals(View.VISIBLE, metadataView(0).findViewById(R.id.details_play).getVisibility());

		metadatas().performItemClick(metadataView(0), 0, 0);
		// The video item starts a VIEW of the video page under the backend's base URL.
		assertEquals(Host.backend().baseUrl() + "www.youtube.com/watch?v=Lf2Nt0aXk1", started().getDataString());

		// A screenshot click goes full screen and hides the header and the icon gallery after a
		// delay, hence the 500 ms idle. Clicking the full-screen image brings them back.
		metadatas().performItemClick(metadataView(2), 2, 2);
		idle(500);
		assertEquals(View.GONE, a.findViewById(R.id.detail_view_header).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.detail_view_icongallery_layout).getVisibility());
		a.findViewById(R.id.imageViewFullScreen).performClick();
		idle(500);
		assertEquals(View.VISIBLE, a.findViewById(R.id.detail_view_header).getVisibility());
	}

	/**
	 * Polls until an activity start is recorded, for starts that happen after a background lookup.
	 * The one-element array lets the lambda hand the intent out.
	 */
	private String waitStarted() throws Exception {
		Intent[] i = new Intent[1];
		Host.until(() -> (i[0] = started()) != null);
		return i[0].getDataString();
	}

	@Test
	public void downloadFollowsThePreferredStore() throws Exception {
		AFStream games = stream("cat-games", null, AFStream.MODE.APPS);
		open(games, indexOf(games, "Dungeon Keys"), AFStream.MODE.APPS);
		View dl = a.findViewById(R.id.detail_view_dl);
		// With no store saved, the click opens a store dialog. Ticking store_check before picking
		// a store saves the choice.
		dl.performClick();
		((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.store_check)).setChecked(true);
		ShadowDialog.getLatestDialog().findViewById(R.id.store_amazon).performClick();
		assertEquals("amzn://apps/android?asin=B0076H8R3Q", started().getDataString());
		assertEquals("amazon", PreferenceManager.getDefaultSharedPreferences(c).getString("preferered_store", null));
		// Once the choice is saved, a second click goes straight to the same store with no dialog.
		dl.performClick();
		assertEquals("amzn://apps/android?asin=B0076H8R3Q", started().getDataString());

		// With "market" preferred, the link comes from a background lookup, so waitStarted polls
		// for it. The backend answers with a Play web page.
		PreferenceManager.getDefaultSharedPreferences(c).edit().putString("preferered_store", "market").commit();
		dl.performClick();
		assertEquals("http://play.google.com/store/apps/details?id=com.pixelforge.dungeonkeys", waitStarted());
		System.setProperty("norvinex.server", "http://127.0.0.1:9/");
		try {
			dl.performClick();
			assertEquals("market://details?id=com.pixelforge.dungeonkeys&referrer=utm_source%3Dgetapps%26utm_medium%3D%26utm_campaign%3Ddirect", waitStarted());
		} finally {
			Host.backend();
		}
	}

	@Test
	public void viewIsRecordedWithItsApp() throws Exception {
		// Records a view for app 1003 from cell c1, then reads the backend's last event for this
		// device. The regex needs a click with id=1003 as a whole value, preceded by a brace or
		// space and followed by a comma or brace, so id=10030 would not match.
		WebServices.setView(c, "1003", "c1", "com.pixelforge.skyracer");
		List<String> events = Host.backend().events(WebServices.getDeviceID(c));
		String view = events.get(events.size() - 1);
		assertTrue(view, view.matches("click .*[{ ]id=1003[,}].*") && view.contains("pname=com.pixelforge.skyracer"));
	}

	private static List<String> titles(List<? extends AFObject> cells) {
		List<String> titles = new ArrayList<String>();
		// A null cell list gives an empty list, so Host.until conditions can call this before a
		// stream has loaded.
		for (AFObject o : cells == null ? new ArrayList<AFObject>() : cells) titles.add(o.title);
		return titles;
	}

	@Test
	public void favouriteIsSetOnTheBackendAndShownOnHome() throws Exception {
		DefaultActivity home = Robolectric.buildActivity(DefaultActivity.class).setup().get();
		// The detail is opened from this very stream, so the test waits until home has it with
		// cells.
		Host.until(() -> home.mStreamsAdapter.getStream("top_free", null) != null && home.mStreamsAdapter.getStream("top_free", null).cells != null);
		AFStream top = home.mStreamsAdapter.getStream("top_free", null);
		((App) c).setCurrentStream(top, null);
		// Started from home for a result (request code 42) and then built from the recorded
		// intent, so home can later receive the detail's result.
		home.startActivityForResult(new Intent(home, AFDetailActivity.class)
				.putExtra("position", indexOf(top, "Sky Racer")).putExtra("type", top.mode), 42);
		a = Robolectric.buildActivity(AFDetailActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		CheckedTextView fav = (CheckedTextView) a.findViewById(R.id.detail_view_favorite);
		Host.until(() -> metadatas().getCount() > 0);
		assertFalse(fav.isChecked());
		fav.performClick();
		assertTrue(fav.isChecked());
		// The favourite is sent in the background, so the test polls the backend's favorites
		// stream until Sky Racer appears.
		Host.until(() -> titles(WebServices.getStream(c, "favorites", null).getItemsContent(false, false)).contains("Sky Racer"));

		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back finishes the detail, and its result code is handed to home through the shadow. Home
		// must then reload so its favorites stream lists Sky Racer.
		shadowOf(home).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), null);
		Host.until(() -> home.mStreamsAdapter.getStream("favorites", null) != null
				&& titles(home.mStreamsAdapter.getStream("favorites", null).cells).contains("Sky Racer"));
	}

	/**
	 * Email and More go through a chooser. This checks the started intent is ACTION_CHOOSER and
	 * returns the wrapped EXTRA_INTENT.
	 */
	private Intent chosen() {
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void shareToFacebookTwitterEmailAndMore() throws Exception {
		AFStream s = stream("top_free", null, AFStream.MODE.APPS);
		open(s, indexOf(s, "Sky Racer"), AFStream.MODE.APPS);
		// The Google button stays hidden. Facebook opens a sharer URL, and Twitter's URL carries
		// the title encoded with %20 for the space.
		assertEquals(View.GONE, a.findViewById(R.id.detail_view_google).getVisibility());
		a.findViewById(R.id.detail_view_facebook).performClick();
		assertTrue(started().getDataString().startsWith("https://www.facebook.com/sharer/sharer.php?u="));
		a.findViewById(R.id.detail_view_twitter).performClick();
		assertTrue(started().getDataString().contains("Sky%20Racer"));
		a.findViewById(R.id.detail_view_email).performClick();
		Intent mail = chosen();
		// Email targets mailto: with the title in EXTRA_TEXT, while More sends ACTION_SEND with
		// the same text.
		assertEquals("mailto:", mail.getDataString());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Sky Racer"));
		a.findViewById(R.id.detail_view_more).performClick();
		Intent more = chosen();
		assertEquals(Intent.ACTION_SEND, more.getAction());
		assertTrue(more.getStringExtra(Intent.EXTRA_TEXT).contains("Sky Racer"));
	}

	private boolean hasImage(int id) {
		return ((ImageView) a.findViewById(id)).getDrawable() != null;
	}

	@Test
	public void appmixAndPeopleBars() throws Exception {
		// A mix comes only from a full search. Opened in APPMIXES mode, it shows the appmix bar
		// with its title and source URL, and its icons load later, hence the wait.
		AFStream mix = (AFStream) WebServices.getSearch(c, "brightleaf labs", "full", 0).getAppmixes().get(0);
		open(mix, 0, AFStream.MODE.APPMIXES);
		assertEquals(View.VISIBLE, a.findViewById(R.id.appmix).getVisibility());
		assertEquals("Get things done", text(R.id.appmix_bar_title));
		assertEquals(Host.backend().baseUrl() + "mix/m2", text(R.id.appmix_bar_source));
		assertEquals("Leaf Notes", text(R.id.detail_view_title));
		Host.until(() -> hasImage(R.id.appmix_bar_icon) && hasImage(R.id.appmix_bar_favicon));
		a.findViewById(R.id.appmix).performClick();
		assertEquals(Host.backend().baseUrl() + "mix/m2", started().getDataString());

		// The first featured person opens in PEOPLE mode. The "3 Apps" line and the icon fill in
		// asynchronously, so the test waits for both.
		AFStream nadia = (AFStream) WebServices.getStream(c, "vips", null).getItemsContent(false, false).get(0);
		open(nadia, 0, AFStream.MODE.PEOPLE);
		assertEquals(View.VISIBLE, a.findViewById(R.id.people).getVisibility());
		assertEquals("Nadia Perez", text(R.id.people_bar_title));
		Host.until(() -> text(R.id.people_bar_source).equals("3 Apps") && hasImage(R.id.people_bar_icon));
		a.findViewById(R.id.people_bar_twitter).performClick();
		assertEquals("http://www.twitter.com/nadiaplays", started().getDataString());
		a.findViewById(R.id.people_bar_facebook).performClick();
		assertEquals("http://www.facebook.com/100001", started().getDataString());
	}

	@Test
	public void deepLinksOpenTheAppFromTheBackend() throws Exception {
		// A pname link only shows the app with 3 metadata items. A getapps link also starts the
		// app's store page.
		open("norvinex://pname/com.brightleaf.tasks/push1");
		assertEquals("Leaf Tasks", text(R.id.detail_view_title));
		assertEquals(3, metadatas().getCount());

		open("norvinex://getapps/com.pixelforge.skyracer/1003/push2");
		assertEquals("http://play.google.com/store/apps/details?id=com.pixelforge.skyracer", waitStarted());
		assertEquals("Sky Racer", text(R.id.detail_view_title));
		assertEquals(6, metadatas().getCount());

		// the click host is down and the app is not loaded yet: the link names the store page's app
		List<Runnable> tasks = new ArrayList<>();
		// Background tasks are queued in the list instead of run, so the activity is built before
		// any lookup. reset restores the normal executor, and the first task is then run by hand
		// with the server redirected.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		a = Robolectric.buildActivity(AFDetailActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("norvinex://getapps/com.pixelforge.skyracer/1003/push3"))).setup().get();
		ShadowPausedAsyncTask.reset();
		System.setProperty("norvinex.server", "http://127.0.0.1:9/");
		try {
			tasks.get(0).run();
		} finally {
			Host.backend();
		}
		// The medium is the link's last segment, push3, where the download button leaves it empty.
		assertEquals("market://details?id=com.pixelforge.skyracer&referrer=utm_source%3Dgetapps%26utm_medium%3Dpush3%26utm_campaign%3Ddirect", waitStarted());
	}
}
