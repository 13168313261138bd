/*
 * Shows search results as a list of streams, driven by search intents and by three price filter
 * buttons. Both handleIntent and onClick show the loading state, pass the current price to the
 * search bar, cancel any running search task and start a new LoadingSearchAsyncTask. That task
 * stores the query in the local search history on a background thread and fetches results from the
 * web service with the current price. It then adds app and appmix streams to the adapter and fills
 * the two footer keyword boxes. Intent data holding ":::" first opens the detail screen for an app
 * from a cached stream, which stays at the top of the list.
 */
package com.norvinex.norvinex;

import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.norvinex.norvinex.adapter.StreamsAdapter;
import com.norvinex.norvinex.data.AFDB;
import com.norvinex.norvinex.data.AFObject;
import com.norvinex.norvinex.data.AFStream;
import com.norvinex.norvinex.json.JSONSearch;
import com.norvinex.norvinex.tools.Reflect;
import com.norvinex.norvinex.tools.WebServices;
import com.norvinex.norvinex.widgets.SearchBar;
import com.norvinex.norvinex.widgets.SearchesBoxes;

import java.util.List;

import org.json.JSONException;

public final class SearchActivity extends ListActivityModel implements
		View.OnClickListener {
	private String mQuery;
	private SearchBar mSearchBar;
	private SearchesBoxes mTopSearches, mPreviousSearches;
	/**
	 * Price filter set by onClick: 0 is all, 1 is paid, 2 is free. The default of 0 means the
	 * first search is not filtered.
	 */
	private int mPrice = 0;

	@Override
	public void onStart() {
		super.onStart();
		((App) getApplication()).setLastClass(SearchActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSearchBar = (SearchBar) findViewById(R.id.searchbar);
		findViewById(R.id.af_smalloverlay).setVisibility(View.GONE);
		mSearchBar.setVisibility(View.VISIBLE);
		findViewById(R.id.menu).setVisibility(View.GONE);

		mTopSearches = new SearchesBoxes(this, R.string.TopSearchesToday);
		mPreviousSearches = new SearchesBoxes(this, R.string.YourpreviousSearch);
		getListView().addFooterView(mTopSearches);
		getListView().addFooterView(mPreviousSearches);
		getListView().setEmptyView(findViewById(R.id.streams_empty));
		// Runs after the search bar and footers are set, because handleIntent and the task's
		// onPostExecute use them.
		handleIntent(getIntent());

		findViewById(R.id.search_filter_free).setOnClickListener(this);
		findViewById(R.id.search_filter_paid).setOnClickListener(this);
		findViewById(R.id.search_filter_all).setOnClickListener(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes later getIntent calls return this intent rather than the one that created the
		// activity.
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Holds the last started search so that a newer search can cancel it while it is still
	 * running.
	 */
	private AsyncTask<Void, AFStream, JSONSearch> mSearchTask = null;

	private void handleIntent(Intent intent) {
		((TextView) findViewById(R.id.textViewEmpty))
				.setText(R.string.Loadingdddot);
		findViewById(R.id.progressBarEmpty).setVisibility(View.VISIBLE);
		if (mSearchBar != null) {
			mSearchBar.setPrice(mPrice);
		}
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			mQuery = intent.getStringExtra(SearchManager.QUERY);

			boolean erase = true;
			// Data of the form "<selected app id>:::<query>" opens the selected app's details
			if (intent.getData() != null && intent.getData().toString().contains(":::")) {
				// Throws NumberFormatException if the part before ":::" is not an integer. For
				// example, "42:::maps" gives selectedID 42 and the query "maps".
				int selectedID = Integer.parseInt(intent.getData().toString().split(":::", 2)[0]);
				
				AFStream s = (AFStream)Config.getObject("searchStream");
				
				// Because erase is false, onPreExecute keeps this adapter, so the search adds only
				// its appmix stream below the cached stream.
				mStreamsAdapter = new StreamsAdapter(this);
				setListAdapter(mStreamsAdapter);
				mStreamsAdapter.add(s);
				mStreamsAdapter.notifyDataSetChanged();
				// p counts the cells before the first match. For cell ids 7, 42, 9 and selectedID
				// 42, p is 1. With no match, p ends at the cell count; with a null stream, p stays
				// 0.
				int p = 0;
				if(s != null)for(AFObject cell : s.cells){
						if(Integer.parseInt(cell.id) == selectedID){
							break;
						}
						p++;
				}
				erase = false;
				
				// The split limit of 2 keeps any further ":::" inside the query.
				mQuery = intent.getData().toString().split(":::", 2)[1];
				((App) getApplicationContext()).setCurrentStream(s, null);
				
				Intent i = new Intent(this, AFDetailActivity.class);
				i.putExtra("position", p);
				startActivityForResult(i, AFDetailActivity.POSITION);
				Reflect.tryoverridePendingTransition(this, R.anim.slide_up_in, R.anim.no_anim);
			} else if (intent.getData() != null) {
				mQuery = intent.getData().toString();
			} else if (mQuery == null) {
				mQuery = "Top free Apps";
			}

			// As in onClick: an older search still running must not add its results to this one.
			if (mSearchTask != null
					&& mSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
				mSearchTask.cancel(true);
			}
			mSearchTask = new LoadingSearchAsyncTask(erase).execute();
		} else if (intent.getBooleanExtra("SEARCH", false)) {
			// Opens the system search UI with mQuery preselected, which may still be null here.
			startSearch(mQuery, true, null, false);
		}
		
	}
	
	@Override
	public void onClick(View v) {
		((TextView) findViewById(R.id.textViewEmpty))
				.setText(R.string.Loadingdddot);
		findViewById(R.id.progressBarEmpty).setVisibility(View.VISIBLE);
		// Any other id leaves mPrice unchanged but still reruns the search.
		switch (v.getId()) {
		case R.id.search_filter_free:
			mPrice = 2;
			break;
		case R.id.search_filter_paid:
			mPrice = 1;
			break;
		case R.id.search_filter_all:
			mPrice = 0;
			break;
		}
		if (mSearchBar != null) {
			mSearchBar.setPrice(mPrice);
		}
		if (mSearchTask != null
				&& mSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
			mSearchTask.cancel(true);
		}
		mSearchTask = new LoadingSearchAsyncTask(true).execute();

	}

	public final class LoadingSearchAsyncTask extends
			AsyncTask<Void, AFStream, JSONSearch> {
		/**
		 * When true, the task uses a fresh adapter and adds the apps stream. When false, it keeps
		 * the existing adapter and adds only appmixes.
		 */
		private final Boolean erase;
		/**
		 * Read before the current query is stored, so this holds the history as it was before this
		 * search.
		 */
		private List<String> _prevs;

		public LoadingSearchAsyncTask(Boolean erase) {
			this.erase = erase;
		}

		@Override
		protected void onPreExecute() {
			if (mStreamsAdapter == null || erase) {
				mStreamsAdapter = new StreamsAdapter(SearchActivity.this);
				setListAdapter(mStreamsAdapter);
			}
		}

		@Override
		protected JSONSearch doInBackground(Void... params) {
			AFDB db = AFDB.getDBSync(SearchActivity.this);

			_prevs = db.getSearches();
			db.AddSearch(mQuery);
			AFDB.release();

			JSONSearch js = null;
			try {
				js = WebServices.getSearch(SearchActivity.this, mQuery, "full",
						mPrice);
			} catch (JSONException e) {
				// js stays null, so onPostExecute only shows the no-results message.
				Log.e(ListActivityModel.class.getName(),
						"can't get JSON Search " + e.getMessage());
			}
			return js;
		}

		@Override
		protected void onPostExecute(JSONSearch js) {
			((TextView) findViewById(R.id.textViewEmpty)).setText(getString(
					R.string.nosearchresults, mQuery));
			findViewById(R.id.progressBarEmpty).setVisibility(View.GONE);
			// A null result leaves the list and both keyword boxes unchanged.
			if (js != null) {
				mPreviousSearches.setKeywords(_prevs);
				mTopSearches.setKeywords(js.getTopSearches());
				if (erase) {
					List<AFObject> apps = js.getApps();
					// The title format is filled with the count and then the query, for example 12
					// results for "maps".
					if (apps != null && apps.size() > 0)
						mStreamsAdapter.add(new AFStream(String.format(
								getString(R.string.search_Apps), apps.size(),
								mQuery), "search_apps", null, "search", apps,
								AFStream.MODE.APPS));
				}
				List<AFObject> appmixes = js.getAppmixes();
				if (appmixes != null && appmixes.size() > 0) {
					mStreamsAdapter.add(new AFStream(String.format(
							getString(R.string.search_Appmixes),
							appmixes.size(), mQuery), "search_appmixes", null,
							"search", appmixes, AFStream.MODE.APPMIXES));
				}
				mStreamsAdapter.notifyDataSetChanged();
			}
		}
	}
}
