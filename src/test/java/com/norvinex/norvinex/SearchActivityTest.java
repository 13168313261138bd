/*
 * Exercises SearchActivity against the BackendServer. Results arrive as StreamsAdapter rows of
 * apps and app mixes, and a filter click or a new intent reruns the query. Two list footers show
 * top and previous searches, a picked suggestion opens its detail first, and tapped cells start
 * detail screens. Tests that must see the loading state pause AsyncTask work on a
 * PausedExecutorService and release it with runAll; shown() then waits until the progress view is
 * gone before it reads the adapter.
 */
package com.norvinex.norvinex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norvinex.norvinex.adapter.StreamsAdapter;
import com.norvinex.norvinex.data.AFStream;
import com.norvinex.norvinex.widgets.SearchesBoxes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	/**
	 * Kept for the whole test so newIntent can deliver later searches to the same activity
	 * instance.
	 */
	private ActivityController<SearchActivity> controller;
	private SearchActivity activity;

	@Before
	public void setUp() throws Exception {
		Host.backend();
	}

	private static Intent searchIntent(String query) {
		return new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), SearchActivity.class)
				.putExtra(SearchManager.QUERY, query);
	}

	private void start(Intent search) {
		// setup() runs the activity through create, start and resume, so the first search begins
		// at once.
		controller = Robolectric.buildActivity(SearchActivity.class, search).setup();
		activity = controller.get();
	}

	/** The rows shown, "title: cell, cell" each, or the empty view's text. */
	private String shown() throws Exception {
		// The progress view becoming GONE is taken as the search being done, both for results and
		// for the empty case.
		Host.until(() -> activity.findViewById(R.id.progressBarEmpty).getVisibility() == View.GONE);
		StreamsAdapter s = (StreamsAdapter) activity.getListAdapter();
		// An empty adapter means the empty view's text is the result, for example No results for
		// "zombie".
		if (s.getCount() == 0)
			return ((TextView) activity.findViewById(R.id.textViewEmpty)).getText().toString();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < s.getCount(); i++) {
			AFStream row = s.getFullItem(i);
			List<String> cells = new ArrayList<String>();
			for (int c = 0; c < row.cells.size(); c++)
				cells.add(row.cells.get(c).title);
			rows.add(row.title + ": " + String.join(", ", cells));
		}
		return String.join("\n", rows);
	}

	/** The keyword boxes of footer 0 (top searches) or 1 (previous searches); null when hidden. */
	private List<TextView> keywords(int footer) {
		ListView lv = activity.getListView();
		// The two footers are the last two list positions: footer 0 at getCount() - 2 and footer 1
		// at getCount() - 1.
		SearchesBoxes box = (SearchesBoxes) lv.getAdapter().getView(lv.getCount() - 2 + footer, null, lv);
		if (box.getVisibility() != View.VISIBLE)
			return null;
		// Each child of the keywords container is one keyword TextView, in display order.
		ViewGroup li = (ViewGroup) box.findViewById(R.id.searches_boxes_keywords);
		List<TextView> k = new ArrayList<TextView>();
		for (int i = 0; i < li.getChildCount(); i++)
			k.add((TextView) li.getChildAt(i));
		return k;
	}

	private static String text(List<TextView> views) {
		List<String> s = new ArrayList<String>();
		for (TextView v : views)
			s.add(v.getText().toString());
		// List.toString gives the "[leaf, tide]" form that the tests compare.
		return s.toString();
	}

	@Test
	public void queryShowsLoadingThenMatchingAppsWithoutInstalledOrMatureOnes() throws Exception {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.pixelforge.skyracer";
		// The installed package must not appear among the results, even though the query matches
		// it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
		PausedExecutorService background = new PausedExecutorService();
		// Pausing AsyncTask work keeps the search from running until runAll, so the loading text
		// can be checked first.
		ShadowPausedAsyncTask.overrideExecutor(background);

		start(searchIntent("pixelforge"));
		assertEquals("Loading…", ((TextView) activity.findViewById(R.id.textViewEmpty)).getText().toString());
		background.runAll();
		assertEquals("1 apps for \"pixelforge\": Dungeon Keys\n"
				+ "1 app mixes for \"pixelforge\": Puzzle evenings", shown());

		// A new intent reruns the search on the same activity; with no matches, shown() returns
		// the empty view's text.
		controller.newIntent(searchIntent("zombie"));
		background.runAll();
		assertEquals("No results for \"zombie\"", shown());
	}

	@Test
	public void filtersRerunTheSearchAndCancelTheRunningOne() throws Exception {
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		start(searchIntent("leaf"));

		// Each filter click starts a fresh search whose task waits on the paused executor until
		// runAll.
		activity.findViewById(R.id.search_filter_paid).performClick();
		background.runAll();
		assertEquals("2 apps for \"leaf\": Leaf Tasks, Pocket Budget\n"
				+ "1 app mixes for \"leaf\": Get things done", shown());

		activity.findViewById(R.id.search_filter_free).performClick();
		background.runAll();
		assertTrue(shown().startsWith("1 apps for \"leaf\": Leaf Notes\n"));

		// a new search while one is still running replaces it
		controller.newIntent(searchIntent("pocket"));
		// Both intents queue their tasks before runAll, yet only the second one's results may
		// appear, so the pocket search must be dropped.
		controller.newIntent(searchIntent("tide"));
		background.runAll();
		assertEquals("2 apps for \"tide\": Tidewater Chess, Lowtide Radio\n"
				+ "2 app mixes for \"tide\": Puzzle evenings, On the road", shown());
	}

	@Test
	public void footersShowTopAndPreviousSearchesAndAKeywordSearchesIt() throws Exception {
		// No executor is overridden here, so searches run on the default background executor and
		// shown() polls for them.
		start(searchIntent("tide"));
		shown();
		// After the first search footer 1 is hidden, because there is no earlier search; after the
		// second search it lists tide.
		assertNull(keywords(1));
		controller.newIntent(searchIntent("leaf"));
		shown();
		assertEquals("[tide]", text(keywords(1)));

		// Tapping a top-search keyword starts an ACTION_SEARCH intent rather than searching in
		// place, so the test feeds that intent back with newIntent.
		TextView top = keywords(0).get(0);
		String keyword = top.getText().toString();
		top.performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, next.getAction());
		controller.newIntent(next);
		assertTrue(shown().contains("\"" + keyword + "\""));
		// The current query is not listed and earlier ones run newest first, so after tide, leaf
		// and the keyword the list is [leaf, tide].
		assertEquals("[leaf, tide]", text(keywords(1)));
	}

	@Test
	public void pickedSuggestionOpensItsDetailWithTheResultsBelow() throws Exception {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://com.norvinex.norvinex.suggestions/search_suggest_query/leaf?limit=50"), null, null, null, null);
		c.moveToPosition(1);
		start(new Intent(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_ACTION)))
				.setClass(RuntimeEnvironment.getApplication(), SearchActivity.class)
				.setData(Uri.parse(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA))))
				.putExtra(SearchManager.QUERY, c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY))));

		// With suggestion data, the activity starts the detail for a result with request code 42
		// before it shows the results.
		ShadowActivity.IntentForResult detail = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(42, detail.requestCode);
		// the provider writes each suggestion's icon file for the search dialog
		File icon = new File(RuntimeEnvironment.getApplication().getCacheDir(), "suggest_1001.png");
		// The icon file is written asynchronously, so the test polls until it has a nonzero
		// length.
		Host.until(() -> icon.length() > 0);
		Activity shownDetail = Robolectric.buildActivity(AFDetailActivity.class, detail.intent).setup().get();
		assertEquals("Leaf Tasks", ((TextView) shownDetail.findViewById(R.id.detail_view_title)).getText().toString());

		// Returning a result from the detail makes the full leaf results show below it.
		shadowOf(activity).receiveResult(detail.intent, 1, null);
		assertEquals("3 apps for \"leaf\": Leaf Notes, Leaf Tasks, Pocket Budget\n"
				+ "1 app mixes for \"leaf\": Get things done", shown());
	}

	@Test
	public void tappedResultsOpenTheirDetail() throws Exception {
		start(searchIntent("leaf"));
		shown();
		// Both rows (apps, then app mixes) must be laid out as list children before their cells
		// can be tapped.
		Host.until(() -> activity.getListView().getChildCount() == 2);

		// Cell 2 of the apps row is Pocket Budget; the detail intent carries the stream type and
		// the cell position, and the stream itself is passed through App.getCurrentStream.
		open(0, 2);
		Intent app = shadowOf(activity).getNextStartedActivity();
		assertEquals(AFStream.MODE.APPS, app.getSerializableExtra("type"));
		assertEquals(2, app.getIntExtra("position", -1));
		assertEquals("Pocket Budget", ((App) activity.getApplication()).getCurrentStream().cells.get(2).title);

		shadowOf(activity).receiveResult(app, 2, null);
		// Tapping a cell of the mix row makes its whole mix the current stream, with type
		// APPMIXES.
		open(1, 0);
		Intent mix = shadowOf(activity).getNextStartedActivity();
		assertEquals(AFStream.MODE.APPMIXES, mix.getSerializableExtra("type"));
		assertEquals("Get things done", ((App) activity.getApplication()).getCurrentStream().title);
	}

	/** Taps cell c of row r and lets its fly-to-top animation end. */
	private void open(int r, int c) throws Exception {
		ViewGroup cells = (ViewGroup) activity.getListView().getChildAt(r).findViewById(R.id.streamcontent);
		cells.getChildAt(c).performClick();
		// The start comes only after the animation ends, hence the polling;
		// peekNextStartedActivity leaves the intent queued for the caller to take.
		Host.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
	}
}
