/*
 * One activity class serves several settings screens, chosen by the "xml" intent extra. With no
 * extra, or with "settings", it loads the main list; "social", "team", "facebook", "myapps" and
 * "about" load sub-screens whose close button reads Back. Most clicks land in onPreferenceClick,
 * which opens a web link, starts another instance of this activity with a different extra, or
 * calls into AFNorvinex and the AFFacebook singleton. The Facebook sub-screen is started for
 * result with code 42 and reports 0 or 1 through setResult, which onActivityResult turns into the
 * main screen's Facebook summary. FacebookSettingsAsyncTask loads the remote profile off the UI
 * thread and then fills in that screen.
 */
package com.norvinex.norvinex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.norvinex.appbooster.jar.af_NotificationsManager;
import com.norvinex.norvinex.alljoyn.AllJoynService;
import com.norvinex.norvinex.tools.AFNorvinex;
import com.norvinex.norvinex.tools.AFFacebook;
import com.norvinex.norvinex.tools.Reflect;
import com.norvinex.norvinex.widgets.FBPreference;
import com.norvinex.norvinex.widgets.IconCheckBoxPreference;
import com.norvinex.norvinex.widgets.IconListPreference;
import com.norvinex.norvinex.widgets.IconPreference;
import com.facebook.android.Facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	/**
	 * Set only when the main list is shown, so only that screen plays the slide-down exit in
	 * _finish; sub-screens close with the default transition.
	 */
	private boolean anim = false;
	
	@Override
	public void onStart() {
		super.onStart();
		((App) getApplication()).setLastClass(SettingsActivity.class);
	}
	
	@SuppressWarnings("deprecation")
  @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is added, so this comes before
        // setContentView; the bar from R.layout.settings stands in for the title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        ((TextView) findViewById(R.id.detail_view_bar_title)).setText(R.string.Settings);
        findViewById(R.id.detail_view_bar_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {_finish();}
        });
        
		// A null extra or "settings" takes the else branch to the main list; a value that matches
		// none of the five names below adds no preferences, leaving only the bar.
		if(getIntent() != null && getIntent().getStringExtra("xml") != null && !getIntent().getStringExtra("xml").equals("settings")) {
			if(getIntent().getStringExtra("xml").equals("social")) {
				((TextView) findViewById(R.id.detail_view_bar_close)).setText(R.string.Back);
				((TextView) findViewById(R.id.detail_view_bar_close)).setCompoundDrawables(null, null, null, null);
	            // Each of the three entries sends its click to onPreferenceClick, which opens its
	            // page with an ACTION_VIEW intent.
	            addPreferencesFromResource(R.xml.settings_socials);
				((IconPreference) findPreference("facebook_social")).SetIcon(this, R.drawable.app_facebook_small);
				((IconPreference) findPreference("twitter_social")).SetIcon(this, R.drawable.app_twitter_small);
				((IconPreference) findPreference("blog_social")).SetIcon(this, R.drawable.app_browser_small);
	            findPreference("facebook_social").setOnPreferenceClickListener(SettingsActivity.this);
	            findPreference("twitter_social").setOnPreferenceClickListener(SettingsActivity.this);
	            findPreference("blog_social").setOnPreferenceClickListener(SettingsActivity.this);
			} else if(getIntent().getStringExtra("xml").equals("team")) {
				((TextView) findViewById(R.id.detail_view_bar_close)).setText(R.string.Back);
				((TextView) findViewById(R.id.detail_view_bar_close)).setCompoundDrawables(null, null, null, null);
	            // The team entries only get icons and no click listener, so tapping them does
	            // nothing here.
	            addPreferencesFromResource(R.xml.settings_team);
				((IconPreference) findPreference("member1")).SetIcon(this, R.drawable.ylechelle);
				((IconPreference) findPreference("member2")).SetIcon(this, R.drawable.oohayon);
				((IconPreference) findPreference("member3")).SetIcon(this, R.drawable.padjiman);
				((IconPreference) findPreference("member4")).SetIcon(this, R.drawable.jlibov);
				((IconPreference) findPreference("member5")).SetIcon(this, R.drawable.vgermain);
				((IconPreference) findPreference("member6")).SetIcon(this, R.drawable.gnath);
				((IconPreference) findPreference("member7")).SetIcon(this, R.drawable.mtaeib);
				((IconPreference) findPreference("member8")).SetIcon(this, R.drawable.frobinet);
				((IconPreference) findPreference("member9")).SetIcon(this, R.drawable.njouannem);
				((IconPreference) findPreference("member10")).SetIcon(this, R.drawable.zbizeva);
				((IconPreference) findPreference("member11")).SetIcon(this, R.drawable.kzemer);
				((IconPreference) findPreference("member12")).SetIcon(this, R.drawable.dginiger);
				((IconPreference) findPreference("member13")).SetIcon(this, R.drawable.gmechling);
				((IconPreference) findPreference("member14")).SetIcon(this, R.drawable.akaragoz);
				((IconPreference) findPreference("member15")).SetIcon(this, R.drawable.amesureur);
				((IconPreference) findPreference("member16")).SetIcon(this, R.drawable.sdemello);
			} else if(getIntent().getStringExtra("xml").equals("facebook")) {
				((TextView) findViewById(R.id.detail_view_bar_close)).setText(R.string.Back);
				((TextView) findViewById(R.id.detail_view_bar_close)).setCompoundDrawables(null, null, null, null);
	            addPreferencesFromResource(R.xml.settings_facebook);
				// initFacebook looks up FBButton and the two check boxes, so it must run after
				// this XML has been added.
				initFacebook();
			} else if(getIntent().getStringExtra("xml").equals("myapps")) {
				((TextView) findViewById(R.id.detail_view_bar_close)).setText(R.string.Back);
				((TextView) findViewById(R.id.detail_view_bar_close)).setCompoundDrawables(null, null, null, null);
	            addPreferencesFromResource(R.xml.settings_myapps);
				// Held in a final local so both anonymous tasks below can reach the same helper.
				final AFNorvinex AP = AFNorvinex.getAF(SettingsActivity.this);
				// The token is refreshed off the UI thread, as FacebookSettingsAsyncTask does. A
				// rename runs after it on the same serial executor.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						AP.updateAFToken();
						return null;
					}
				}.execute();
				String username = AFNorvinex.getAF(SettingsActivity.this).getUsername();
	            ((EditTextPreference) findPreference("username")).setSummary("http://profiles.example/"+username);
	            ((EditTextPreference) findPreference("username")).setText(username);
	            ((EditTextPreference) findPreference("username")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()    {
	            	// Returning true lets the EditTextPreference keep the typed value at once; the
	            	// local username and summary change only in onPostExecute, and only if the
	            	// server accepts.
	            	public boolean onPreferenceChange(final Preference preference, Object newValue) {
	            		final String newuser = (String) newValue;
	            		// The request runs off the UI thread, and its reply is shown back on it.
	            		new AsyncTask<Void, Void, String>() {
	            			@Override
	            			protected String doInBackground(Void... params) {
	            				return AP.setRemoteUsername(newuser);
	            			}

	            			@Override
	            			protected void onPostExecute(String ret) {
	            				// The reply's first character is a status flag and the rest is the
	            				// message. For "+Saved" the name is stored and the toast reads
	            				// "Saved"; for a reply starting with any other character nothing
	            				// is stored and the toast shows the text after that character.
	            				if(ret.startsWith("+")){
	            					AP.setUsername(newuser);
	            					((EditTextPreference)preference).setSummary("http://profiles.example/"+newuser);
	            					((EditTextPreference)preference).setText(newuser);
	            				}
	            				Toast.makeText(SettingsActivity.this, ret.substring(1), Toast.LENGTH_SHORT).show();
	            			}
	            		}.execute();
	            		return true;
	            	}
	            });
	            
	            ((CheckBoxPreference) findPreference("public_profile")).setChecked((AFNorvinex.getAF(SettingsActivity.this).getSharedSelection() == null) ? false : true);
			} else if(getIntent().getStringExtra("xml").equals("about")) {
				((TextView) findViewById(R.id.detail_view_bar_close)).setText(R.string.Back);
				((TextView) findViewById(R.id.detail_view_bar_close)).setCompoundDrawables(null, null, null, null);
	            addPreferencesFromResource(R.xml.settings_about);
	            findPreference("website").setOnPreferenceClickListener(SettingsActivity.this);
	            findPreference("apps4kids").setOnPreferenceClickListener(SettingsActivity.this);
				((IconPreference) findPreference("website")).SetIcon(this, R.drawable.icon_at);
				((IconPreference) findPreference("apps4kids")).SetIcon(this, R.drawable.iconkids);
		            
	            // "??" stays as the summary when the package lookup fails.
	            String version = "??";
	
				try {version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e1) {}
	            findPreference("version").setSummary(version);
	        
			}
		} else {
			anim = true;
            addPreferencesFromResource(R.xml.settings);
			// The "connected" summary is set only when already authenticated; otherwise the
			// summary from the XML stays.
			if(AFFacebook.getInstance(this).isAuth()) ((IconPreference) findPreference("facebook")).setSummary(R.string.Facebook_1);
            findPreference("facebook").setOnPreferenceClickListener(SettingsActivity.this);
            findPreference("myapps").setOnPreferenceClickListener(SettingsActivity.this);
			((IconListPreference) findPreference("preferered_store")).SetIcon(this, R.drawable.icon_basket);
			((IconCheckBoxPreference) findPreference("pushnotifications")).SetIcon(this, R.drawable.icon_alarmclock);
			((IconPreference) findPreference("sharethisapp")).SetIcon(this, R.drawable.icon_sharing);
			((IconPreference) findPreference("facebook")).SetIcon(this, R.drawable.app_facebook_small);
			((IconPreference) findPreference("myapps")).SetIcon(this, R.drawable.icon_my_apps);
			((IconPreference) findPreference("feedback")).SetIcon(this, R.drawable.icon_sendfriend);
			((IconPreference) findPreference("follow")).SetIcon(this, R.drawable.icon_rss);
			((IconPreference) findPreference("team")).SetIcon(this, R.drawable.icon_group);
			((IconPreference) findPreference("about")).SetIcon(this, R.drawable.icon_help);
			((IconCheckBoxPreference) findPreference("hidemature")).SetIcon(this, R.drawable.icon_eighteen);
			((IconListPreference) findPreference("alljoyn_requests")).SetIcon(this, R.drawable.icon_group);
            findPreference("sharethisapp").setOnPreferenceClickListener(SettingsActivity.this);
            findPreference("follow").setOnPreferenceClickListener(SettingsActivity.this);
            findPreference("team").setOnPreferenceClickListener(SettingsActivity.this);
            findPreference("feedback").setOnPreferenceClickListener(SettingsActivity.this);
            findPreference("about").setOnPreferenceClickListener(SettingsActivity.this);
            
            
            // When AllJoynService reports the device incompatible, the entry is removed from the
            // cat_perso category, so it never shows.
            if (!AllJoynService.isDeviceCompatible())
            {
            	PreferenceCategory perso = (PreferenceCategory) findPreference("cat_perso");
            	Preference alljoynPref = findPreference("alljoyn_requests");
            	perso.removePreference(alljoynPref);
            }
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through _finish like the close button, so both exits play the same animation.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			_finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The transition is applied right after finish(), and only for the main list, pairing no_anim
	 * for the screen underneath with slide_down_out for this one.
	 */
	private void _finish() {
		finish();
		if(anim) Reflect.tryoverridePendingTransition(SettingsActivity.this, R.anim.no_anim, R.anim.slide_down_out); 
	}
	
	/**
	 * Keys are tested in order, and a key that matches none does nothing. A CheckBoxPreference has
	 * already toggled when this listener is called, so the public_sharing branch reads the new
	 * states. Returning false leaves the framework's own click handling in place.
	 */
	public boolean onPreferenceClick(Preference p) {
		if(p.getKey().equals("sharethisapp")) {
			// The share text is the localized prefix plus a link ending in Config's "getapps"
			// value, offered through a chooser so the user picks the sending app.
			final String message = getString(R.string.send_short)+" ExampleApp for Android http://get.example/"+Config.getString("getapps")+" (via @exampleapp)";
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(Intent.createChooser(emailIntent, getString(R.string.shareapp)));
		} else if(p.getKey().equals("twitter_social")) {
	        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/exampleapp")));
		} else if(p.getKey().equals("facebook_social")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://facebook.com/exampleapp")));
		} else if(p.getKey().equals("blog_social")) {
	        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.exampleapp.example/")));
		} else if(p.getKey().equals("website")) {
	        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://exampleapp.example/")));
		} else if(p.getKey().equals("apps4kids")) {
	        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://get.example/apps4kids")));
		} else if(p.getKey().equals("follow")) {
			Intent i = new Intent(this, SettingsActivity.class);
			i.putExtra("xml", "social");
			startActivity(i);
		} else if(p.getKey().equals("myapps")) {
			// The my-apps screen needs an AF user id; without one, only the NeedFB toast is shown
			// and no screen opens.
			if(AFNorvinex.getAF(this).getAFUID() == null) Toast.makeText(this, R.string.NeedFB, Toast.LENGTH_LONG).show();
			else {
				Intent i = new Intent(this, SettingsActivity.class);
				i.putExtra("xml", "myapps");
				startActivity(i);
			}
		} else if(p.getKey().equals("team")) {
			Intent i = new Intent(this, SettingsActivity.class);
			i.putExtra("xml", "team");
			startActivity(i);
		} else if(p.getKey().equals("facebook")) {
			Intent i = new Intent(this, SettingsActivity.class);
			i.putExtra("xml", "facebook");
			// Request code 42 matches the branch in onActivityResult that refreshes this entry's
			// summary when the Facebook screen closes.
			startActivityForResult(i, 42);
		} else if(p.getKey().equals("feedback")) {
			af_NotificationsManager.getInstance().show(this, true);
		} else if(p.getKey().equals("FBButton")) {
			// FBButton toggles the session. Logged out, it starts login with this activity, whose
			// reply arrives in onActivityResult. Logged in, it logs out, reports 0 and closes, so
			// the main list shows the disconnected summary.
			if(!AFFacebook.getInstance(this).isAuth()) {
				AFFacebook.getInstance(this).login(this);
			} else {
				AFFacebook.getInstance(this).logOut();
				setResult(0);
				finish();
			}
		} else if(p.getKey().equals("about")) {
			Intent i = new Intent(this, SettingsActivity.class);
			i.putExtra("xml", "about");
			startActivity(i);
		} else if(p.getKey().equals("public_sharing") || p.getKey().equals("buddy_notifs")) {
			// Either box sends both current states in one call, so the server always gets the pair
			// together.
			AFNorvinex.getAF(this).setpreferences(((CheckBoxPreference) findPreference("public_sharing")).isChecked(), ((CheckBoxPreference) findPreference("buddy_notifs")).isChecked());
		}
		return false;
	}
	
	/**
	 * Sets up the Facebook screen from the login state. Logged out, the button offers login and
	 * both sharing boxes are cleared and disabled. Logged in, the task below loads the profile and
	 * then enables the boxes.
	 */
	public void initFacebook() {
		FBPreference FB = (FBPreference) findPreference("FBButton");
		if(!AFFacebook.getInstance(this).isAuth()) {
			// Reports "not connected" by default, so leaving this screen without logging in makes
			// the caller show the disconnected summary.
			setResult(0);
			((FBPreference) findPreference("FBButton")).setIconUrl(null);
			FB.SetFB(this, R.drawable.login);
			FB.setTitle(R.string.ConnecttoFB);
			FB.setSummary(R.string.ConnecttoFB_);
			((CheckBoxPreference) findPreference("public_sharing")).setChecked(false);
			((CheckBoxPreference) findPreference("public_sharing")).setEnabled(false);
			((CheckBoxPreference) findPreference("buddy_notifs")).setChecked(false);
			((CheckBoxPreference) findPreference("buddy_notifs")).setEnabled(false);
		} else {
			new FacebookSettingsAsyncTask().execute((Void)null);
		}
		((FBPreference) findPreference("FBButton")).setOnPreferenceClickListener(this);
	}
	
	public class FacebookSettingsAsyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The string, array and helper fields are written in doInBackground and read in
		 * onPostExecute; AsyncTask makes those background writes visible on the UI thread.
		 */
		ProgressDialog dialog = null;
		String username = "", shared_selection = "", avatar = "";
		/**
		 * Both boxes default to checked. A value missing on the server also falls back to "1", and
		 * only the exact string "1" counts as on, so "0" or "true" leaves a box unchecked.
		 */
		boolean[] checks = {true,true};
		AFNorvinex af = null;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean ret = false;
				
			af = AFNorvinex.getAF(SettingsActivity.this);
			af.updateAFToken();
			
			try {
				// getString throws JSONException when a key is missing, which sets the error flag,
				// but values read before that point are already saved. For example, if "avatarURL"
				// is missing, the username and shared selection are kept and the screen still
				// shows the error path.
				JSONObject prefs = af.openPreferences();
				username = prefs.getString("username");
				af.setUsername(username);
				shared_selection = prefs.getString("shared_selection");
				af.setSharedSelection(shared_selection);
				avatar = prefs.getString("avatarURL");
				af.setAvatar(avatar);
				checks[0] = prefs.optString("publishToFBWall", "1").equals("1");
				checks[1] = prefs.optString("getBuddyNotifications", "1").equals("1");
			} catch (JSONException e) {
				e.printStackTrace();
				ret = true;
			}
			return ret;
		}
		
	    @Override
	    protected void onPreExecute() {
	    	// The indeterminate dialog is shown on the UI thread before the background work starts
	    	// and is closed in onPostExecute.
	    	dialog = ProgressDialog.show(SettingsActivity.this, "", SettingsActivity.this.getString(R.string.Loadingdddot), true);
	    }
	    
	    @Override
	    protected void onPostExecute(final Boolean error) {
	        // Dismissed only while still showing, so a dialog that is already closed is not
	        // dismissed twice.
	        if (dialog.isShowing())dialog.dismiss();
	        FBPreference FB = (FBPreference) findPreference("FBButton");
	        if (!error) {
	            FB.setTitle(AFFacebook.getInstance(SettingsActivity.this).getName());
	            FB.setSummary("http://profiles.example/"+username);
	            FB.SetFB(SettingsActivity.this, R.drawable.logout);
	            FB.setIconUrl(avatar);
	            ((CheckBoxPreference) findPreference("public_sharing")).setChecked(checks[0]);
	            ((CheckBoxPreference) findPreference("public_sharing")).setEnabled(true);
	            // Click listeners on the boxes are attached only after a successful load, so taps
	            // made while loading send no preferences.
	            findPreference("public_sharing").setOnPreferenceClickListener(SettingsActivity.this);
	            ((CheckBoxPreference) findPreference("buddy_notifs")).setChecked(checks[1]);
	            ((CheckBoxPreference) findPreference("buddy_notifs")).setEnabled(true);
	            findPreference("buddy_notifs").setOnPreferenceClickListener(SettingsActivity.this);
	            // Reports "connected" to the main list, which maps any result other than 0 to the
	            // connected summary.
	            setResult(1);
	        } else {
	        	// On error, the button shows login and the result set in initFacebook is left as
	        	// it was.
	        	FB.SetFB(SettingsActivity.this, R.drawable.login);
	        	Toast.makeText(SettingsActivity.this, R.string.NetworkError, Toast.LENGTH_LONG).show();
	        }
	    }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// result of the Facebook authorization
		if(requestCode == AFFacebook.FB_REQUEST_CODE) {
			// The Facebook object is built from Config's "APPID" when absent, so authorizeCallback
			// always has an instance to deliver the login reply to.
			if(AFFacebook.getInstance(this).facebook == null) AFFacebook.getInstance(this).facebook = new Facebook(Config.getString("APPID"));
			AFFacebook.getInstance(this).facebook.authorizeCallback(requestCode, resultCode, data);
		} else if(requestCode == 42) {
			// Result 0 gives the disconnected summary and any other value gives the connected one.
			// For example, the 1 set after a successful load gives Facebook_1, and the 0 set on
			// logout gives Facebook_0.
			findPreference("facebook").setSummary((resultCode == 0) ? R.string.Facebook_0 : R.string.Facebook_1);
		}
	}
}
