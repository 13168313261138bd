/*
 * Shows the main stream list, first behind a one-time splash with login and later buttons when no
 * splash flag is stored and Facebook is not authenticated. refresh builds a fresh StreamsAdapter
 * for the menu's current category. LoadingAsyncTask then fetches the stream sections and publishes
 * each on the UI thread, where visible non-local streams start a LoadStreamOneByOneAsyncTask to
 * fill their cells. A stream whose load fails or returns no items is removed. The inherited
 * MyAppsManager is either replaced and started or handed the new adapter, and is stopped in
 * onDestroy, while onClick and onActivityResult save configuration and call refresh again.
 */
package com.norvinex.norvinex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckedTextView;
import android.widget.Toast;

import com.androidquery.util.AQUtility;
import com.norvinex.appbooster.jar.af_NotificationsManager;
import com.norvinex.norvinex.adapter.StreamsAdapter;
import com.norvinex.norvinex.alljoyn.AllJoynServiceHelper;
import com.norvinex.norvinex.data.AFApp;
import com.norvinex.norvinex.data.AFDB;
import com.norvinex.norvinex.data.AFObject;
import com.norvinex.norvinex.data.AFStream;
import com.norvinex.norvinex.json.JSONStreams;
import com.norvinex.norvinex.tasks.MyAppsManager;
import com.norvinex.norvinex.tools.AFFacebook;
import com.norvinex.norvinex.tools.AFLocalytics;
import com.norvinex.norvinex.tools.Reflect;
import com.norvinex.norvinex.tools.StorageManager;
import com.norvinex.norvinex.tools.StreamsConfiguration;
import com.norvinex.norvinex.tools.WebServices;
import com.norvinex.norvinex.widgets.ConfigureButton;
import com.norvinex.norvinex.widgets.Menu;
import com.norvinex.norvinex.widgets.SdkButton;
import com.facebook.android.Facebook;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * Default activity
 */
public final class DefaultActivity extends ListActivityModel implements View.OnClickListener {

	/**
	 * Entry log tag.
	 */
	private static final String TAG = "DefaultActivity";

	/**
	 * Activity Intent request ID
	 */
	public static final int DELETE = 150;
	/**
	 * More request codes: onActivityResult branches on SETTINGS and DELETE, and TASKS is the code
	 * used to start TaskKill.
	 */
	public static final int SETTINGS = 88;
	public static final int CONFIG = 260;

	public static final int TASKS = 388;

	/**
	 * Internal preference key for showing splash screen
	 */
	private static final String PREF_SPLASH_KEY = "splashed";

	/**
	 * Footer of the list view, built around the menu and given each new adapter in refresh.
	 */
	private ConfigureButton			mConfigButton;
	private Menu 					mMenu;
	/**
	 * Null unless the splash was shown in onCreate; onClick uses that null to skip its splash
	 * guard, and getAndSet lets only the first splash button click through.
	 */
	private AtomicBoolean 			mSplashScreenVisible;

	/**
	 * OnCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The splash is shown only when the stored flag is false and Facebook is not
		// authenticated; the flag is written true once either splash button is handled.
		boolean splashed = preferences.getBoolean(PREF_SPLASH_KEY, false);
		if (!splashed && !AFFacebook.getInstance(this).isAuth()) {
			mSplashScreenVisible = new AtomicBoolean(false);
			// Hiding the container keeps the list off screen until a splash button makes it
			// visible again.
			findViewById(R.id.container).setVisibility(View.GONE);
			findViewById(R.id.splash).setVisibility(View.VISIBLE);
			findViewById(R.id.buttonLogin).setOnClickListener(this);
			findViewById(R.id.buttonLater).setOnClickListener(this);
		}

		mMenu = (Menu)findViewById(R.id.menu);
		mMenu.setMetaOnClickListener(this);
		
		// The tasks menu entry is hidden on SDK levels below ECLAIR.
		if (Reflect.tryGetSDK() < Build.VERSION_CODES.ECLAIR) {
			mMenu.findViewById(R.id.menu_tasks).setVisibility(View.GONE);
		}
		
		mConfigButton = new ConfigureButton(this, mMenu);
		
		findViewById(R.id.menu_tasks).setOnClickListener(this);

		// Started here and again in every onResume; onPause pauses it.
		af_NotificationsManager.start();
		af_NotificationsManager.getInstance().setSmallOverlay(this, (CheckedTextView) findViewById(R.id.af_smalloverlay), true);
		((SdkButton)findViewById(R.id.af_smalloverlay)).setBadge(af_NotificationsManager.getInstance().getDrawableCount(20, 0));

		// Replaces the empty view set by ListActivityModel.onCreate with the streams-specific one.
		getListView().setEmptyView(findViewById(R.id.streams_empty));
		getListView().addFooterView(mConfigButton);

		// Paired with the helper's onDestroy call at the end of onDestroy.
		AllJoynServiceHelper.getInstance(this).onCreate();
	}

	/**
	 * Starts new activity context
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Reloads when there is no adapter, when it is empty, or when App last recorded this
		// activity; setLastClass below records it for the next start. Example: on first start the
		// adapter is null, so refresh(false) creates and starts the manager; a later start with 5
		// streams loaded and this class recorded calls refresh(true), which keeps the manager.
		if (this.mStreamsAdapter == null || this.mStreamsAdapter.getCount() == 0 || ((App)getApplication()).getLastClass() == DefaultActivity.class)
		{
			refresh(this.mStreamsAdapter != null && this.mStreamsAdapter.getCount() > 0);
		}

		((App)getApplication()).setLastClass(DefaultActivity.class);
	}
	
	

	/**
	 * Resumes notifications
	 */
	@Override
	public void onResume() {
		super.onResume();
		af_NotificationsManager.start();
	}

	/**
	 * Pauses notifications
	 */
	@Override
	public void onPause() {
		af_NotificationsManager.pause();
		super.onPause();
	}

	/**
	 * Always replaces the adapter, so streams already shown are dropped and reloaded from the
	 * network. nolocal is also passed to LoadingAsyncTask, whose onPostExecute calls buildStreams
	 * when it is true and the manager is not running.
	 */
	private void refresh(boolean nolocal)
	{
		this.mStreamsAdapter = new StreamsAdapter(this);
		this.mStreamsAdapter.setCategory(mMenu.getCurrentCategory());
		mConfigButton.setAdapter(this.mStreamsAdapter);
		setListAdapter(this.mStreamsAdapter);

		if (nolocal)
		{
			// mManager must already exist here. The first onStart has mStreamsAdapter null, so that first call
			// always takes the branch that creates it.
			this.mManager.setNewAdapter(this.mStreamsAdapter);
		}
		else
		{
			// A manager started by an earlier call is stopped before it is replaced.
			if (this.mManager != null)
				this.mManager.stop(this);
			this.mManager = new MyAppsManager(this.mStreamsAdapter);
			this.mManager.start(this);
		}

		new LoadingAsyncTask().execute(nolocal);
	}

	/**
	 * Handles clicks from the splash buttons, menu, footer and dialogs. The first switch applies
	 * only while the splash is up; a click not returned early then reaches the second switch,
	 * whose default case cross-fades the list and applies the menu's current category.
	 */
	@Override
	public void onClick(View v) {
		if (this.mSplashScreenVisible != null) {
			switch (v.getId()) {
				case R.id.buttonLogin:
				case R.id.buttonLater:
					// A second splash button click, such as a tap on later after login, returns
					// here so the login and the slide-out run once.
					if (this.mSplashScreenVisible.getAndSet(true) == true)
						return;
					findViewById(R.id.container).setVisibility(View.VISIBLE);
					break;
			}
		}

		switch (v.getId()) {
			// Sets the Facebook prompt's default for the current category to 0 and saves the
			// configuration before reloading.
			case R.drawable.later:
			{
				AFStream cta = mStreamsAdapter.getStream("cta-facebook", null); // FACEBOOK
				if (cta != null && cta.orga.containsKey(mMenu.getCurrentCategory())) {
					cta.orga.get(mMenu.getCurrentCategory()).def = 0;
					StreamsConfiguration.saveConfig(this, mStreamsAdapter);
				}
				refresh(true);
				break;
			}

			case R.id.imageViewaotd_close:
			{
				// The negative button stores the first app's ASIN under hide_faad; the positive
				// button hides the stream on every tab through hideAlltabs and saves. Both end
				// with refresh(true).
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AFStream aotd = mStreamsAdapter.getStream("aotd", null);
						if (which == DialogInterface.BUTTON_NEGATIVE) {
							// Hide for today: remember the current app
							SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(DefaultActivity.this);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("hide_faad", ((AFApp) aotd.cells.get(0)).ASIN);
							editor.commit();
						} else if (which == DialogInterface.BUTTON_POSITIVE && aotd != null && !aotd.cells.isEmpty()
								&& aotd.orga.containsKey(mMenu.getCurrentCategory())) {
							StreamsConfiguration.hideAlltabs(aotd.orga);
							StreamsConfiguration.saveConfig(DefaultActivity.this, mStreamsAdapter);
						}
						refresh(true);
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.aotd);
				builder.setMessage(R.string.amazon_question);
				builder.setPositiveButton(R.string.always_hide, listener);
				builder.setNegativeButton(R.string.hide_today, listener);
				builder.show();
				break;
			}

			case R.id.buttonLogin:
				// No break: a login falls through to also store the splash flag and slide the
				// splash out.
				AFFacebook.getInstance(this).login(this, false);
			case R.id.buttonLater:
			{
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(PREF_SPLASH_KEY, true);
				editor.commit();

				// The splash is set GONE only when the slide-out ends, so it stays visible while
				// the animation runs.
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
				anim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						findViewById(R.id.splash).setVisibility(View.GONE);
					}
				});
				findViewById(R.id.splash).startAnimation(anim);
				break;
			}

			case R.id.menu_tasks:
			{
				Intent in = new Intent(this, TaskKill.class);
				in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// The result is handled in onActivityResult under TASKS; the menu is reset to the
				// first tab at launch.
				startActivityForResult(in, DefaultActivity.TASKS);
				mMenu.setCurrentTab(0);
				break;
			}

			default:
			{
				// Fades the list from opaque to transparent in 200 ms and back in another 200 ms.
				// The category switch happens in onAnimationRepeat, while the list is fully
				// transparent, and onAnimationEnd tags the filter screen.
				AlphaAnimation animation = new AlphaAnimation(1, 0.0f);
				animation.setDuration(200);
				animation.setRepeatCount(1);
				animation.setRepeatMode(Animation.REVERSE);
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						mStreamsAdapter.setCategory(mMenu.getCurrentCategory());
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						System.gc();
						AFLocalytics.tagScreen("/filter/"+mMenu.getCurrentCategory());
					}
				});
				getListView().startAnimation(animation);
			}
			break;
		}

	}

	/**
	 * Refresh Facebook content
	 */
	public void initFacebook(final String fbuid, boolean changeTab) {
		// Does nothing when the adapter has no cta-facebook stream or Facebook is not
		// authenticated; otherwise reloads with refresh(true) and, when changeTab is set, taps the
		// people menu entry. fbuid is not read.
		AFStream s = mStreamsAdapter.getStream("cta-facebook", null); // FACEBOOK
		if (s == null)
			return;
		if (AFFacebook.getInstance(this).isAuth())
		{
			refresh(true);
			if (changeTab)
				mMenu.onClick(findViewById(R.id.menu_people));
		}
	}

	/**
	 * Before branching on requestCode, a current stream flagged needRefresh makes the favorites
	 * stream reload, creating it when missing, and then clears the flag.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (((App)getApplication()).getCurrentStream() != null &&
			((App)getApplication()).getCurrentStream().needRefresh)
		{
			AFStream stream = mStreamsAdapter.getStream("favorites", null);
			if (stream == null)
			{
				stream = new AFStream(getString(R.string.Favorites), "favorites", null, "star", null, AFStream.MODE.APPS);
				// The myapps key also makes LoadStreamOneByOneAsyncTask skip the database filter
				// for this stream.
				stream.orga.put("myapps", stream.new stream_config(1, 0, null));
				mStreamsAdapter.add(stream);
			}
			
			new LoadStreamOneByOneAsyncTask().execute(stream);
			((App)getApplication()).getCurrentStream().needRefresh = false;
		}
		
		// After settings, refresh(true) runs whether or not Facebook is authenticated, except when
		// it is authenticated and no cta-facebook stream exists, where nothing is reloaded.
		if (requestCode == SETTINGS) {
			if (AFFacebook.getInstance(this).isAuth()) {
				AFStream s = mStreamsAdapter.getStream("cta-facebook", null); // FACEBOOK
				if (s == null) {
					return;
				} else {
					refresh(true);
				}
			} else {
				// Facebook isn't auth anymore, reload app list
				refresh(true);
			}
		} else if (requestCode == 4221) {
			// refresh(false) stops and replaces the manager, unlike the refresh(true) calls
			// elsewhere.
			if (StorageManager.getStorageManager(this).launchSettings(this)) {
				refresh(false);
			}
		} else if (requestCode == DELETE) {
			// Back from the uninstaller: an installed app that is gone leaves its stream, and one
			// whose uninstall was cancelled stays.
			for (int i = 0; i < mStreamsAdapter.getFullCount(); i++) {
				final List<? extends AFObject> cells = mStreamsAdapter.getFullItem(i).cells;
				// Walks each cell list from its end so remove(j) does not shift cells not yet
				// visited; a null list starts j at -1 and is skipped. Only AFApp cells with no
				// icon_url are checked against the package manager.
				for (int j = cells == null ? -1 : cells.size() - 1; j >= 0; j--) {
					try {
						if (cells.get(j) instanceof AFApp && cells.get(j).icon_url == null)
							getPackageManager().getApplicationInfo(((AFApp) cells.get(j)).pname, 0);
					} catch (PackageManager.NameNotFoundException e) {
						cells.remove(j);
					}
				}
			}
			mStreamsAdapter.notifyDataSetChanged();
		} else if (requestCode == TASKS) {
			// RESULT_OK from TaskKill closes this activity; any other result code is taken as the
			// menu tab index to show.
			if (resultCode == Activity.RESULT_OK) {
				finish();
			} else {
				mMenu.setCurrentTab(resultCode);
				mStreamsAdapter.setCategory(mMenu.getCurrentCategory());
			}
		} else if (requestCode == AFFacebook.FB_REQUEST_CODE) {
			// The Facebook object is created with the configured APPID when absent, so
			// authorizeCallback has an instance to work on.
			if( AFFacebook.getInstance(this).facebook == null ){
				AFFacebook.getInstance(this).facebook = new Facebook( Config.getString("APPID") );
			}
			AFFacebook.getInstance(this).facebook.authorizeCallback( requestCode, resultCode, data );
		}

	}

	/**
	 * Stops the apps manager and trims the cache
	 */
	@Override
	public void onDestroy() {
		// The manager is stopped before super.onDestroy runs.
		if (this.mManager != null)
			this.mManager.stop(this);
		super.onDestroy();
		// Runs only when this activity is the root of its task; once the cache passes the trigger
		// of 7,000,000 it is trimmed toward 4,000,000.
		if (this.isTaskRoot()) {
			AQUtility.cleanCacheAsync(this, 7000000L, 4000000L /* trigger size, target size */);
		}

		// AllJoyn
		AllJoynServiceHelper.getInstance(this).onDestroy();
	}

	/**
	 * Loads the cells of one stream in the background. error starts TRUE, so a network failure, a
	 * JSON error or an empty item list all make onPostExecute remove the stream; only a full parse
	 * sets it FALSE.
	 */
	private final class LoadStreamOneByOneAsyncTask extends AsyncTask<AFStream, Object, Boolean> {
		private AFStream row;
		private JSONStreams js = null;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(final AFStream... params) {
			AFDB db = AFDB.getDBSync(DefaultActivity.this);
			Boolean error = Boolean.TRUE;

			row = params[0];

			try {
				js = WebServices.getStream(DefaultActivity.this, row.id, row.param);
			} catch (JSONException e) {
				Log.e(TAG, "can't get JSON Stream " + e.getMessage());
			}

			if (js != null) {
				try {
					row.mode = js.getItemType();
					List<AFObject> items = js.getItemsContent(this.row.filtered, false);
					if (items == null || items.isEmpty())
						return Boolean.TRUE;
					// Apps streams go through db.filter unless their orga has a myapps entry, as
					// the favorites stream built in onActivityResult does.
					if (row.mode == AFStream.MODE.APPS &&
						row.orga.containsKey("myapps") == false)
						db.filter(items);
					
					// The badge key is the id joined with the param, or the id alone when param is
					// null: id top with param 42 gives top42.
					row.nb_news = db.addNewBadges((params[0].id + (params[0].param == null ? "" : params[0].param)), items);

					row.cells = items;
					
					// The server may rename the stream; a null title keeps the old one.
					if (js.getNewTitle() != null)
						row.title = js.getNewTitle();
					
					error = Boolean.FALSE;
				} catch (JSONException e1) {
					error = Boolean.TRUE;
				}
			}
			
			return error;
		}

		@Override
		protected void onPostExecute(Boolean error) {
			if (error)
				mStreamsAdapter.removeStream(row);
			mStreamsAdapter.notifyDataSetChanged();
			System.gc();
		}
	}

	/**
	 * Fetches the stream list in the background and hands each section to onProgressUpdate on the
	 * UI thread. It returns FALSE once the list was fetched, even if a section fails to parse
	 * midway, and TRUE only when no list came back, which shows a network error toast unless the
	 * task was cancelled.
	 */
	private final class LoadingAsyncTask extends AsyncTask<Boolean, AFStream, Boolean> {
		private JSONStreams js = null;
		private String country_name;
		private boolean refresh;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(final Boolean... p) {
			refresh = p[0];
			Log.e(TAG, "REFRESH " + (refresh ? "1" : "0"));

			try {
				js = WebServices.getStreams(DefaultActivity.this);
			} catch (JSONException e) {
				Log.e(TAG, "can't get JSON Streams " + e.getMessage());
			}

			if (js != null) { // Here the sections of the streams are published
				country_name = this.js.getCountryName();

				AFStream s = null;
				try {
					while ((s = this.js.getNextSection()) != null) {
						this.publishProgress(s);
					}
				} catch (JSONException e) {
					Log.e(TAG, "JSONException", e);
				}
				return Boolean.FALSE;
			} else {
				return Boolean.TRUE;
			}
		}

		@Override
		protected void onProgressUpdate(final AFStream... p) {
			AFStream s = p[0];

			// Set for every section, using the value read once in doInBackground.
			mMenu.setcountry_name(country_name);
			if (s.id.equals("cta-facebook")) { // FACEBOOK
				// The Facebook call-to-action stream gets placeholder cells instead of a network
				// load and is added only if the adapter lacks it.
				s.mode = AFStream.MODE.FACEBOOK;
				s.cells = AFFacebook.getFakeStreamContent();
				
				if (mStreamsAdapter.getStream("cta-facebook", null) == null)
					mStreamsAdapter.add(s);
				
			}
			else {
				try {
					// Facebook-related ids get the user's Facebook id as param before the
					// duplicate check, so the lookup matches on id and param. The stream is loaded
					// only when its config is visible and it is not local.
					if (s.id.contains("facebook") || s.id.contains("-fb-")) // FACEBOOK
						s.param = AFFacebook.getInstance(DefaultActivity.this).getFBUID();
					boolean visible = StreamsConfiguration.isVisible(s.orga);
					if (mStreamsAdapter.getStream(s.id, s.param) == null)
						mStreamsAdapter.add(s);
                    if (visible && s.local == false) {
                    	new LoadStreamOneByOneAsyncTask().execute(s);
                    }
				} catch (RejectedExecutionException e) {
					// A rejected submission is logged; the stream stays in the adapter with its
					// cells not loaded.
					Log.e(TAG, "RejectedExecutionException", e);
				}
			}
		}

		@Override
		protected void onPostExecute(final Boolean error) {
			if (error && isCancelled() == false) {
				Toast.makeText(DefaultActivity.this, R.string.NetworkError, Toast.LENGTH_LONG).show();
			}
			// Only when refresh was requested, that is nolocal was true, does the manager build
			// its streams, and only if it is not already running; mManager is set by the first
			// refresh(false).
			if (refresh && !mManager.isRunning())
				mManager.buildStreams();
		}
	}

}
