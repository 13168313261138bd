/*
 * Shows the detail screen for one app out of a stream of apps: an icon gallery of the stream's
 * cells at the top, a gallery of the selected app's metadata items, and buttons to download, mark
 * as favorite or share it. The screen is built either from the application's current stream, or
 * from a data URI whose host is pname or getapps; for a URI, the named package is fetched in the
 * background and wrapped in a one-app stream that becomes the current stream before the views are
 * wired. Several handlers read the selected app back from the application's current stream at the
 * icon gallery's selected position, so that stream and the gallery selection are shared state that
 * must stay in step. Background tasks fetch metadata, a person's app list, favorite changes and
 * the click URL, and touch views only in their post-execute steps on the UI thread.
 */
package com.norvinex.norvinex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckedTextView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.norvinex.norvinex.adapter.AppsAdapterIcons;
import com.norvinex.norvinex.adapter.MetadatasAdapter;
import com.norvinex.norvinex.adapter.StreamsAdapter;
import com.norvinex.norvinex.alljoyn.AllJoynServiceHelper;
import com.norvinex.norvinex.data.AFApp;
import com.norvinex.norvinex.data.AFAppmix;
import com.norvinex.norvinex.data.AFObject;
import com.norvinex.norvinex.data.AFPerson;
import com.norvinex.norvinex.data.AFStream;
import com.norvinex.norvinex.json.JSONMetadatas;
import com.norvinex.norvinex.json.JSONStreams;
import com.norvinex.norvinex.tools.AFImages;
import com.norvinex.norvinex.tools.AFLocalytics;
import com.norvinex.norvinex.tools.Reflect;
import com.norvinex.norvinex.tools.SharingTool;
import com.norvinex.norvinex.tools.WebServices;
import com.norvinex.norvinex.widgets.IconGallery;
import com.norvinex.norvinex.widgets.OldPrice;
import com.norvinex.norvinex.widgets.RatingsBlock;
import com.norvinex.norvinex.widgets.StoreDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Acts as its own listener for icon gallery selection and clicks and for most button clicks;
 * onClick dispatches on the view id.
 */
public final class AFDetailActivity
	extends Activity
    implements
		OnItemSelectedListener,
    	OnClickListener,
		android.widget.AdapterView.OnItemClickListener
{
	private static final String TAG = "AFDetailActivity";
    public static final int POSITION = 42;
	
	/**
	 * Icon gallery over the stream's cells; its selected position is the index used to find the
	 * app the screen is acting on.
	 */
	private IconGallery      mIconsGallery;
	private AppsAdapterIcons mIconsAdapter;
	/**
	 * Recycled and cleared in onDestroy; stays null when the views were never wired.
	 */
	private MetadatasAdapter mMetadataAdapter;
	private Gallery          mMetadataGallery;

	/**
	 * One AQuery instance, shared by the adapters and the icon loads in this activity.
	 */
	private AQuery mAq;

	/**
	 * Extra path segment from the launching URI, passed to WebServices.doClick and into the store
	 * referrer; it stays empty when the URI has none or the screen was opened from a stream.
	 */
	private String mCid = "";

	private Intent mIntent;

	@Override
	public void onStart() {
		super.onStart();
		((App)getApplication()).setLastClass(AFDetailActivity.class);
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mAq = new AQuery(this);
		
		setContentView(R.layout.detail_view);
		
		mIntent = getIntent();
		
		// A data URI means a deep link. Otherwise the screen relies on the stream the caller left
		// in the application object, and finishes at once when that stream or its cells are
		// missing, since the galleries and handlers index into them.
		if (getIntent().getData() != null)
		{
			initAppFromFilter();
		}
		else
		{
			final AFStream stream = ((App)getApplication()).getCurrentStream();
			if (stream == null || stream.cells == null)
			{
				finish();
				return;
			}
			else		
				initGraphics(stream);
		}
		
        // In the deep-link branch the views are still unwired at this point; InitAppFromFilter
        // wires them later, once the app has loaded.
        AllJoynServiceHelper.getInstance(AFDetailActivity.this).onCreate();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Null when graphics were never set up, for example when onCreate finished early or a deep
		// link did not load.
		if (mMetadataAdapter != null)
		{
			mMetadataAdapter.recycle();
			mMetadataAdapter = null;
		}
		
		
        AllJoynServiceHelper.getInstance(AFDetailActivity.this).onDestroy();
	}
	
	/**
	 * For host pname, the first path segment is the package name and an optional second segment
	 * goes into mCid; for example, /com.example.app/77 gives pname com.example.app and mCid 77.
	 * With no segments the activity finishes. For host getapps the path carries pname/id with an
	 * optional mCid, and the click request and the metadata load start side by side. Any other
	 * host starts nothing.
	 */
	private final String initAppFromFilter()
	{
		final Uri params = getIntent().getData();
		if (params.getHost().equals("pname"))
		{
			String pname = null;
			
			final List<String> segments = params.getPathSegments();
			if (segments != null)
			{
				if (segments != null && segments.size() > 0)
				{
					pname = segments.get(0);
					if (segments.size() > 1)
					{
						mCid = segments.get(1);
					}
				}	
			}
			
			if (pname == null)
			{
				finish();
			}
			else
			{
				new InitAppFromFilter(pname).execute((AFApp)null);
			}
		}
		else if (params.getHost().equals("getapps"))
		{
			// substring(1) drops the leading slash. indexOf('/') > 1 needs a slash after at least
			// two characters, so /ab/1 passes, while /a/1 or a path with no slash starts nothing.
			final String path = params.getPath().substring(1);
			if (path.indexOf('/') > 1)
			{
				String data[] = path.split("/");
				
				// Only an exact three-part path sets mCid; two parts, or more than three, leave it
				// empty.
				if (data.length == 3)
					mCid = data[2];
				
				final AFApp app = new AFApp();
				app.pname = data[0];
				app.id = data[1];
				
				
				// The two tasks run independently; the click task needs only the id and mCid set
				// above.
				new doClickAsyncTask().execute(app.id);
				new InitAppFromFilter(app.pname).execute((AFApp)null);
			}
		}
		
		return null;
	}

	/**
	 * Wires both galleries and the buttons to the given stream, then fills the header according to
	 * the type extra: appmix, people, or a plain stream. Callers pass either the application's
	 * current stream or a one-app stream that buildMonoStream has just stored as current, so the
	 * handlers that read the current stream see the same cells.
	 */
	public void initGraphics(final AFStream stream)
	{
		mIconsGallery = (IconGallery) findViewById(R.id.detail_view_icongallery);
		mIconsAdapter = new AppsAdapterIcons(this, mAq, stream.cells);
		mIconsGallery.setHost(this);
		mIconsGallery.setAdapter(mIconsAdapter);
		
		// Selection reporting is attached only when there are cells to select.
		if (stream.cells != null)
			mIconsGallery.setOnItemSelectedListener(this);
		
		mIconsGallery.setOnItemClickListener(this);

		mMetadataGallery = (Gallery) findViewById(R.id.detail_metadatas);
		mMetadataAdapter = new MetadatasAdapter(this, mAq);
		mMetadataGallery.setAdapter(mMetadataAdapter);
		mMetadataGallery.setEmptyView(findViewById(R.id.llempty));
		mMetadataGallery.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				final AFStream stream = ((App)getApplication()).getCurrentStream();
				// Looks up the app at the icon gallery's selection. A missing metadata list, or a
				// position at or past its end, makes the click do nothing.
				final List<AFApp.AFMetadatas> metadatas = ((AFApp)stream.cells.get(mIconsGallery.getSelectedItemPosition())).metadatas;
				if (metadatas == null || position >= metadatas.size())
					return ;
				
				final AFApp.AFMetadatas m = metadatas.get(position);
				switch (m.type)
				{
					// opens the metadata link externally
					case AFApp.AFMetadatas.TYPE_VIDEO:
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(m.data)));
						break;						
					}
					// switches the full screen mode
					case AFApp.AFMetadatas.TYPE_SCREEN:
					{
						// Full screen is toggled from a screenshot tap only when the layout has an
						// email button; that button is also looked up with a null check below, so
						// not every layout has it.
						if (findViewById(R.id.detail_view_email) != null)
							toggleFullScreen();
						
						break;
					}
				}
			}
		});
		
		
		final View imageViewFullScreen = findViewById(R.id.imageViewFullScreen);
		if (imageViewFullScreen != null)
			imageViewFullScreen.setOnClickListener(this);
		
		findViewById(R.id.detail_view_bar_close).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				_finish();
			}
		});
		
		
		findViewById(R.id.detail_view_favorite).setOnClickListener(this);

		final View detailViewEmail = findViewById(R.id.detail_view_email);
		if (detailViewEmail != null)
			detailViewEmail.setOnClickListener(this);
		
		findViewById(R.id.detail_view_more).setOnClickListener(this);

		findViewById(R.id.detail_view_facebook).setOnClickListener(this);
		findViewById(R.id.detail_view_twitter).setOnClickListener(this);
		
		final View detailViewGoogle = findViewById(R.id.detail_view_google);
		if (detailViewGoogle != null)
        {
			if (SharingTool.hasApp(this, SharingTool.shortType.GP))
				detailViewGoogle.setOnClickListener(this);
			else
				detailViewGoogle.setVisibility(View.GONE);
        }
        		
		findViewById(R.id.detail_view_dl).setOnClickListener(this);

		// The result code starts as the incoming position extra, or 0 when absent, so the caller
		// gets the start position back even if nothing is selected; onItemSelected can overwrite
		// it later.
		setResult(mIntent.getIntExtra("position", 0));
		

		// The type extra is compared by reference, which matches enum constants. A missing extra
		// falls through to the plain-stream branch.
		if (mIntent.getSerializableExtra("type") == AFStream.MODE.APPMIXES)
		{
			mIconsGallery.setSelection(getIntent().getIntExtra("position", 0));

			((TextView)findViewById(R.id.detail_view_bar_title)).setText(getString(R.string.Appmix));
			AFImages.loadIcon(this, mAq, "army", (ImageView) findViewById(R.id.detail_view_bar_icon), false);

			((TextView)findViewById(R.id.appmix_bar_title)).setText(stream.title);

			if (findViewById(R.id.appmix_bar_source) != null)
				((TextView)findViewById(R.id.appmix_bar_source)).setText(((AFAppmix)stream).source);

			AFImages.loadIcon(this, mAq, stream.icon_url, (ImageView) findViewById(R.id.appmix_bar_icon), false);
			
			final View appMix = findViewById(R.id.appmix);
			appMix.setVisibility(View.VISIBLE);
			
            try
            {
                    String favicon_url = String.format("%s/favicon.ico", ((AFAppmix)stream).source.substring(0, ((AFAppmix)stream).source.indexOf('/', 8)));
                    mAq.id(R.id.appmix_bar_favicon).image(favicon_url);
            }
            catch (StringIndexOutOfBoundsException e)
            {}			
			
			appMix.setOnClickListener(this);

			if (stream != null && stream.cells != null)
				initAppInfo((AFApp)stream.cells.get(0));
		}
		else if (mIntent.getSerializableExtra("type") == AFStream.MODE.PEOPLE)
		{
			((TextView)findViewById(R.id.detail_view_bar_title)).setText(getString(R.string.People));
			AFImages.loadIcon(this, mAq, "army", (ImageView) findViewById(R.id.detail_view_bar_icon), false);

			((TextView)findViewById(R.id.people_bar_title)).setText(stream.title);
			final View peopleBarSource = findViewById(R.id.people_bar_source);

			if (peopleBarSource != null)
				((TextView)peopleBarSource).setText(((AFPerson)stream).nb_apps);

			mAq.id(R.id.people_bar_icon).image(stream.icon_url);
			
			findViewById(R.id.people).setVisibility(View.VISIBLE);

			if (((AFPerson)stream).twitter != null)
			{
				final View peopleBarTwitter = findViewById(R.id.people_bar_twitter);
				peopleBarTwitter.setVisibility(View.VISIBLE);
				peopleBarTwitter.setOnClickListener(this);
			}

			if (((AFPerson)stream).facebookid != null)
			{
				final View peopleBarFacebook = findViewById(R.id.people_bar_facebook);
				peopleBarFacebook.setVisibility(View.VISIBLE);
				peopleBarFacebook.setOnClickListener(this);
			}

			if (stream != null && stream.cells != null)
				initAppInfo((AFApp)stream.cells.get(0));

			
			// Refetches this person's app list; the result replaces both the current stream's
			// cells and the icon adapter's list.
			new LoadCID().execute((Void)null);
		}
		else
		{
			// initAppInfo(null) reads the app at the gallery selection, so the selection must be
			// set first.
			mIconsGallery.setSelection(getIntent().getIntExtra("position", 0));
			initAppInfo(null);

			((TextView)findViewById(R.id.detail_view_bar_title)).setText(stream.title);
			
			final ImageView icon = (ImageView) findViewById(R.id.detail_view_bar_icon);
			AFImages.loadIcon(this, mAq, stream.icon_url, icon, false);
			StreamsAdapter.enlargeSnapdragonIcon(this, icon, stream, true);
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

		// Back goes through _finish, so it gets the same slide-down exit as the close bar.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			_finish();
			result = true;
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}

		return (result);
	}

	/**
	 * Fills the detail fields for one app: the given one, or, when null, the app at the icon
	 * gallery's selection in the current stream. If the app's metadata is not loaded yet, it
	 * starts MetadatasLoading, which fills the metadata gallery later. Otherwise the gallery, and
	 * the visibility of the full-screen and sharing controls, are updated right away from
	 * app.exists.
	 */
	public void initAppInfo(final AFApp app)
	{
		final AFApp finalApp;

		if (app == null)
		{
			final AFStream stream = ((App)getApplication()).getCurrentStream();
			finalApp = (AFApp)stream.cells.get(mIconsGallery.getSelectedItemPosition());
		}
		else
		{
			finalApp = app;
		}
		
		AFLocalytics.tagEvent("app/view", finalApp);

		final TextView detailViewTitle = ((TextView)findViewById(R.id.detail_view_title));
		detailViewTitle.setText(finalApp.title);
		detailViewTitle.setSelected(true);
		((TextView)findViewById(R.id.detail_view_category)).setText((finalApp.category == null) ? "" : finalApp.category);

		((RatingsBlock)findViewById(R.id.detail_view_ratings)).setRating(finalApp.rating);

		final TextView detailViewDl = ((TextView)findViewById(R.id.detail_view_dl));
		// An app with icon_local reads Update only when both version codes are positive and the
		// local one is lower, for example 3 against 5, and Review otherwise, including when either
		// code is 0. Other apps show FREE for price "0", the price text for any other price, or
		// Download when the price is null.
		if (finalApp.icon_local != null)
		{
			if (finalApp.versionCode > 0 && finalApp.serverVersionCode > 0 && finalApp.versionCode < finalApp.serverVersionCode)			
				detailViewDl.setText(R.string.Update);
			else
				detailViewDl.setText(R.string.Review);
		}
		else if (finalApp.price != null)
		{
			if (finalApp.price.equals("0"))
				detailViewDl.setText(R.string.FREE);
			else
				detailViewDl.setText(finalApp.price);
		}
		else
		{
			detailViewDl.setText(R.string.Download);
		}

		if (finalApp.creator != null)
			((TextView)findViewById(R.id.detail_view_creator)).setText(String.format("%s %s", getString(R.string.Byddots), finalApp.creator));
		else
			((TextView)findViewById(R.id.detail_view_creator)).setText("");

		// A versionName equal to the text null, in any case, counts as empty; then the version
		// field is left as it was, not cleared.
		if (!TextUtils.isEmpty(finalApp.versionName) && !finalApp.versionName.equalsIgnoreCase("null"))
			((TextView)findViewById(R.id.detail_view_version)).setText(String.format("%s %s", getString(R.string.versionddots), finalApp.versionName));

		
		((CheckedTextView)findViewById(R.id.detail_view_favorite)).setChecked(finalApp.favorite);
		
		if (!TextUtils.isEmpty(finalApp.oldprice))
		{
			((OldPrice)findViewById(R.id.detail_view_old_price)).setText(finalApp.oldprice);
			findViewById(R.id.detail_view_ll_old_price).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.detail_view_ll_old_price).setVisibility(View.GONE);
		}
		

		// No metadata yet: fetch it in the background, with the full-screen button hidden
		// meanwhile.
		if (finalApp.metadatas == null)
		{
			new MetadatasLoading().execute(finalApp);
		}
		else
		{
			View imageViewFullScreen = findViewById(R.id.imageViewFullScreen);
			if(imageViewFullScreen!=null){
				imageViewFullScreen.setVisibility(finalApp.exists ? View.VISIBLE : View.GONE);
			}
			findViewById(R.id.detail_view_ll_sharing).setVisibility(finalApp.exists ? View.VISIBLE : View.GONE);

			if (mMetadataAdapter != null)
				mMetadataAdapter.setMetadatas(finalApp.metadatas);

			if (mMetadataGallery != null)
				mMetadataGallery.setSelection(finalApp.descPos);

			((CheckedTextView)AFDetailActivity.this.findViewById(R.id.detail_view_favorite)).setChecked(finalApp.favorite);
		}

	}

	public void onItemSelected(AdapterView<?> parent, View view, final int position, long id)
	{
		// While the appmix header is shown, the result stays at the start position; in the other
		// modes each gallery selection becomes the result code.
		if (findViewById(R.id.appmix).getVisibility() != View.VISIBLE)
			setResult(position);
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}


	/**
	 * The close bar, the back key and a tap on the selected icon all leave through here, so the
	 * slide-down transition is applied after finish().
	 */
	private void _finish()
	{
		finish();
		Reflect.tryoverridePendingTransition(this, R.anim.no_anim, R.anim.slide_down_out);
	}

	/**
	 * Wraps one app in an APPS-mode stream with empty strings, and stores it as the application's
	 * current stream, because the handlers read the selected app from there rather than from the
	 * returned object.
	 */
	private AFStream buildMonoStream(final AFApp app)
	{
		final List<AFApp> as = new ArrayList<AFApp>();
		as.add(app);
		final AFStream s = new AFStream("", "", null, "", as, AFStream.MODE.APPS);

		((App)getApplication()).setCurrentStream(s, null);
		return (s);
	}

	public void onItemClick(final AdapterView<?> parent, View view, int position,
			long id) {
		// A tap on the already selected icon closes the screen; taps on other icons are not
		// handled here.
		if (mIconsGallery == parent && position == mIconsGallery.getSelectedItemPosition())
			_finish();
	}



	public void onClick(final View v) {
		// The selected app is read before the switch, so every click, including the appmix and
		// people links, needs a current stream with cells and a valid gallery selection.
		final AFApp app = ((AFApp)((App)getApplication()).getCurrentStream().cells.get(mIconsGallery.getSelectedItemPosition()));

		switch (v.getId())
		{
			case R.id.appmix:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(((AFAppmix)((App)getApplication()).getCurrentStream()).source)));
				break ;
			case R.id.people_bar_facebook:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/" + ((AFPerson)((App)getApplication()).getCurrentStream()).facebookid)));
				break ;
			case R.id.people_bar_twitter:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.twitter.com/" + ((AFPerson)((App)getApplication()).getCurrentStream()).twitter)));
				break ;
			case R.id.detail_view_dl:
				{
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					// The preferered_store setting picks the route. market, or an app with no
					// ASIN, goes through the click task; amazon with an ASIN opens downloadurl
					// directly; any other value, including the default none, opens StoreDialog
					// with this listener, and this method has cases for the store_market and
					// store_amazon ids.
					String store = prefs.getString("preferered_store", "none");
					if (app.ASIN == null || store.equals("market"))
					{
						AFLocalytics.tagEvent("app/market", app);
						new doClickAsyncTask().execute(app.id);
					}
					else if (app.ASIN != null && store.equals("amazon"))
					{
						AFLocalytics.tagEvent("app/amazon", app);
						Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.downloadurl));
						myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(myIntent);
					}
					else
					{
						AFLocalytics.tagEvent("app/choose_store", app);
						StoreDialog d = new StoreDialog(AFDetailActivity.this);
						d.setSuperClickListener(this);
						d.show();
					}
				}
				break ;

			case R.id.store_market:
				AFLocalytics.tagEvent("app/market", app);
				new doClickAsyncTask().execute(app.id);
				break ;
				
			case R.id.store_amazon:
				// With no downloadurl this button does nothing.
				if (app.downloadurl != null)
				{		
					AFLocalytics.tagEvent("app/amazon", app);
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.downloadurl));
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(myIntent);
				}
				break ;
		
			case R.id.detail_view_facebook:
				startActivity(SharingTool.getIntent(this, SharingTool.shortType.FB, app, null));
				break ;

			case R.id.detail_view_google:
				startActivity(SharingTool.getIntent(this, SharingTool.shortType.GP, app, null));
				break ;

			case R.id.detail_view_twitter:
				startActivity(SharingTool.getIntent(this, SharingTool.shortType.TW, app, null));
				break ;

			case R.id.detail_view_email:				
				// For email and others the returned intent is not started here; the clicked view
				// is passed in instead.
				SharingTool.getIntent(this, SharingTool.shortType.EMAIL, app, v);
				break ;
				
			case R.id.detail_view_more:				
				SharingTool.getIntent(this, SharingTool.shortType.OTHERS, app, v);
				break ;
				
			case R.id.detail_view_favorite:
				// The flag is flipped and shown at once, then SetFavoriteAsyncTask sends the new
				// value; nothing here reverts the local change if that request does not succeed.
				app.favorite = !app.favorite;
				AFLocalytics.tagEvent("app/favorite", app);
				((CheckedTextView)v).setChecked(app.favorite);
				new SetFavoriteAsyncTask().execute(app);
				break ;

			case R.id.imageViewFullScreen:
				toggleFullScreen();
				break;
		}
	}

	/**
	 * Fades the metadata gallery out over 200 ms and back in through one reversed repeat. The
	 * layout swap happens in onAnimationRepeat, when the gallery is fully transparent, so the jump
	 * is hidden. Each call flips the header, icon gallery and sharing row between hidden and
	 * shown, based on the header's current visibility, and switches the metadata adapter's own
	 * full-screen mode.
	 */
	private void toggleFullScreen() {
		final AlphaAnimation fadeAnimation = new AlphaAnimation(1f, 0.0f);
		fadeAnimation.setDuration(200);
		fadeAnimation.setRepeatCount(1);
		fadeAnimation.setRepeatMode(Animation.REVERSE);
		fadeAnimation.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
				final View detailViewHeader = findViewById(R.id.detail_view_header);
				final View imageViewFullScreen = findViewById(R.id.imageViewFullScreen);

				if (detailViewHeader.getVisibility() == View.VISIBLE)
				{
					detailViewHeader.setVisibility(View.GONE);
					findViewById(R.id.detail_view_icongallery_layout).setVisibility(View.GONE);
					findViewById(R.id.detail_view_rl_sharing).setVisibility(View.GONE);
					if (imageViewFullScreen != null)
						((ImageView)imageViewFullScreen).setImageResource(R.drawable.zoomactive);
					
				}
				else
				{
					detailViewHeader.setVisibility(View.VISIBLE);
					findViewById(R.id.detail_view_icongallery_layout).setVisibility(View.VISIBLE);
					findViewById(R.id.detail_view_rl_sharing).setVisibility(View.VISIBLE);
					if (imageViewFullScreen != null)
						((ImageView)imageViewFullScreen).setImageResource(R.drawable.zoominactive);
				}

				// notifyDataSetChanged redraws the items so the adapter's switched mode shows.
				mMetadataAdapter.fullScreenSwitch();
				mMetadataAdapter.notifyDataSetChanged();
			}

			public void onAnimationEnd(Animation animation) {
			}
		});
		mMetadataGallery.startAnimation(fadeAnimation);
	}


	/**
	 * Loads an app by package name for a deep link, then builds the whole screen around it.
	 */
	private final class InitAppFromFilter
		extends AsyncTask<AFApp, Void, AFApp>
	{
		private final String mPname;
		
		public InitAppFromFilter(String pname)
		{
			mPname = pname;
		}
		
		@Override
		protected AFApp doInBackground(AFApp... apps)
		{
			AFApp app;

			try
			{
				final JSONMetadatas jmd = WebServices.getMetadatas(AFDetailActivity.this, mPname);
				app = jmd.buildApp(false);
				if (app.id != null)
				{
					jmd.getMetadatas(app);
				}
			}
			catch (JSONException e)
			{
				Log.e(TAG, "can't get JSON init app", e);
				app = apps[0];
			}
			
			return app;
		}

		@Override
		protected void onPostExecute(final AFApp app)
		{
			if (app != null)
			{
				initGraphics(buildMonoStream(app));
                initAppInfo(app);

				// initAppInfo has already filled the metadata gallery or started MetadatasLoading;
				// this repeats the fill when the metadata came with the app.
				if (app.metadatas != null)
				{
					findViewById(R.id.detail_view_ll_sharing).setVisibility(app.exists ? View.VISIBLE : View.GONE);
					mMetadataAdapter.setMetadatas(app.metadatas);
					mMetadataGallery.setSelection(app.descPos);
					((CheckedTextView)findViewById(R.id.detail_view_favorite)).setChecked(app.favorite);
				}

			}
		}
	}
	
	/**
	 * Refreshes a person's app list: it fetches a fixed stream key with the current stream's param
	 * and, on success, replaces the current stream's cells with its items on the worker thread.
	 */
	private final class LoadCID
		extends AsyncTask<Void, Object, Boolean>
	{
		private JSONStreams mJsonStream = null;
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... unused)
		{
			try
			{
				mJsonStream = WebServices.getStream(AFDetailActivity.this, "vipsapplist", ((App)getApplication()).getCurrentStream().param);
			}
			catch (JSONException e)
			{
				Log.e(TAG, "can't get JSON Stream", e);
			}
			
			if (mJsonStream != null)
			{
				try
				{
					final List<AFObject> items = mJsonStream.getItemsContent(true, false);
					((App)getApplication()).getCurrentStream().cells = items;
					// Returns false on success and true on error.
					return false;
				}
				catch (JSONException e)
				{
					return true;
				}
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean error) {
			// The error flag is not read: the icons are refreshed either way, from the old cells
			// when loading failed. The label reads %d Apps with the cell count; for example, 12
			// cells give 12 Apps.
			mIconsAdapter.setApps((List)((App)getApplication()).getCurrentStream().cells);
			if (findViewById(R.id.people_bar_source) != null)
				((TextView)findViewById(R.id.people_bar_source)).setText(String.format("%d Apps", ((App)getApplication()).getCurrentStream().cells.size()));
		}
	}

	/**
	 * Fetches metadata for an app that arrived without it. The full-screen button found in
	 * onPreExecute is hidden while loading, and shown again only if metadata arrives and the app
	 * exists.
	 */
	private final class MetadatasLoading
	extends AsyncTask<AFApp, Void, AFApp>
	{
		private View imageViewFullScreen;
		
		@Override
		protected void onPreExecute() {
			imageViewFullScreen = findViewById(R.id.imageViewFullScreen);
			if(imageViewFullScreen!=null)
				imageViewFullScreen.setVisibility(View.GONE);
		}

		@Override
		protected AFApp doInBackground(final AFApp... app)
		{
			if (app[0] != null && app[0].pname != null)
			{
				try
				{
					final JSONMetadatas jmd = WebServices.getMetadatas(AFDetailActivity.this, app[0].pname);
					// The passed app itself is returned; onPostExecute goes on only if its
					// metadatas is no longer null, so a failed fetch leaves the button hidden.
					jmd.getMetadatas(app[0]);
				}
				catch (JSONException e)
				{
					Log.e(TAG, "Can't get JSON Metadatas", e);
				}
			}
			
			return app[0];
		}

		@Override
		protected void onPostExecute(final AFApp app)
		{
			if (app != null)
			{				
				if (app.metadatas != null)
				{
					if(imageViewFullScreen!=null)
						imageViewFullScreen.setVisibility(app.exists ? View.VISIBLE : View.GONE);

					findViewById(R.id.detail_view_ll_sharing).setVisibility(app.exists ? View.VISIBLE : View.GONE);
					if (mMetadataAdapter != null)
						mMetadataAdapter.setMetadatas(app.metadatas);

					if (mMetadataGallery != null)
						mMetadataGallery.setSelection(app.descPos);

					((CheckedTextView)AFDetailActivity.this.findViewById(R.id.detail_view_favorite)).setChecked(app.favorite);
				}
			}
		}
	}
	
	/**
	 * Sends one app's favorite flag in the background, with its id as text; the call's result is
	 * not read.
	 */
	private final class SetFavoriteAsyncTask
		extends AsyncTask<AFApp, Void, Void>
	{
		@Override
		protected Void doInBackground(AFApp... app)
		{
			// refresh needed
			((App)getApplication()).getCurrentStream().needRefresh = true;
			WebServices.setFavoriteFlag(AFDetailActivity.this, "app", String.valueOf(app[0].id), app[0].favorite);
			return null;
		}
	}

	/**
	 * Asks WebServices.doClick for an outbound URL for the app id and mCid, with a cancelable
	 * progress dialog shown meanwhile. A returned URL is opened; null falls back to a store
	 * details link for the package, with a referrer that carries mCid.
	 */
	private final class doClickAsyncTask
		extends AsyncTask<String, Void, String>
	{
		private ProgressDialog pd = null;

		@Override
		protected void onPreExecute()
		{
			pd = ProgressDialog.show(AFDetailActivity.this, "", getString(R.string.Loadingdddot), true);
			pd.setCancelable(true);
		}

		@Override
		protected String doInBackground(String... appId)
		{
			return WebServices.doClick(AFDetailActivity.this, appId[0], mCid);
		}

		@Override
		protected void onPostExecute(final String url)
		{
			// If the dialog was already dismissed, for example with the back key while it showed,
			// the result is dropped and nothing opens.
			if (pd.isShowing())
			{
				pd.dismiss();
				
				if (url != null)
				{					
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(myIntent);
				}
				else
				{
					// A getapps link runs this before its app is loaded, so the gallery may not exist
					// yet and the link's first path segment names the app.
					final String pname = mIconsGallery == null ? getIntent().getData().getPathSegments().get(0)
							: ((AFApp)((App)getApplication()).getCurrentStream().cells.get(mIconsGallery.getSelectedItemPosition())).pname;

					// %% produces literal percent signs, so the referrer value stays URL-encoded:
					// with pname com.example.app and mCid 77 the referrer reads
					// utm_source%3Dgetapps%26utm_medium%3D77%26utm_campaign%3Ddirect.
					String ggpUrl = String.format("market://details?id=%s&referrer=utm_source%%3Dgetapps%%26utm_medium%%3D%s%%26utm_campaign%%3Ddirect", pname, mCid);

					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ggpUrl));
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(myIntent);
				}
			}
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			// Dismisses the dialog when the task is cancelled, so it does not stay on screen.
			pd.dismiss();
		}
	}

}
