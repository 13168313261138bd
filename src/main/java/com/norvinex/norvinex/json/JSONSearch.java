/*
 * Reads a search-result JSON object into lists for display: apps, app mixes and top search
 * strings. getApps and getAppmixes both build their apps through _getApps, so mixes get the same
 * filtering. That filtering drops apps already installed on the device. It also drops apps flagged
 * mature while the hidemature preference is on.
 */
package com.norvinex.norvinex.json;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.norvinex.norvinex.data.AFApp;
import com.norvinex.norvinex.data.AFAppmix;
import com.norvinex.norvinex.data.AFObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper to read JSON Search data
 */
public class JSONSearch extends JSONObject {

	/**
	 * Used for the shared preferences and the package manager while apps are built.
	 */
	final Context mContext;

	public JSONSearch(Context context, String json) throws JSONException {
		super(json);
		mContext = context;
	}

	/**
	 * Get a list of @link AFApp in the search from the JSON data.
	 * @return the list of apps
	 */
	public List<AFObject> getApps() {
		// A missing "apps" array yields an empty list.
		return _getApps(optJSONArray("apps"));
	}

	private List<AFObject> _getApps(JSONArray japps) {

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                // Mature apps are hidden unless the user has turned this preference off.
                final boolean hidemature = preferences.getBoolean("hidemature", true);

		List<AFObject> apps = new ArrayList<AFObject>();

		if (japps != null) {
			for (int i = 0; i < japps.length(); i++) {
				JSONObject japp = japps.optJSONObject(i);

				AFApp app = new AFApp();

				app.title = japp.optString("title");
				app.id = japp.optString("id");
				// A JSON null in these fields comes back as the text "null". Only creator and
				// category below convert that text to null.
				app.ASIN = japp.optString("asin", null);
				app.downloadurl = japp.optString("downloadurl", null);
				app.pname = japp.optString("packageName", null);
				app.rating = (float) japp.optDouble("rating", -1);
				app.icon_url = japp.optString("img", null);
				app.favorite = japp.optString("favorite","0") != null && japp.optString("favorite","0").equals("1");
				app.price = japp.optString("price", null);

				// The "null" fallback sends a missing key and a JSON null through the same test
				// below, and both end as null.
				app.creator = japp.optString("creator", "null");
				if (app.creator.equals("null")) app.creator = null;

				app.versionName = japp.optString("version", "");

				app.oldprice = japp.optString("oldprice", null);

				app.category = japp.optString("category", "null");
				// Any nonzero mature value marks the app mature.
				app.mature = (japp.optInt("mature", 0) == 0 ? false : true);
				if (app.category.equals("null")) app.category = null;

				ApplicationInfo info = null;
				try {
					// Throws NameNotFoundException when the package is not installed, which here
					// only means local becomes false.
					info = mContext.getPackageManager().getApplicationInfo(app.pname, 0);
				} catch (PackageManager.NameNotFoundException e) {
					info = null;
				}

				// local is true only for installed apps. With the test below, an app is kept when
				// it is not installed and is either not mature or mature apps are shown. Example:
				// an installed app is always dropped, and a mature app is dropped only while
				// hidemature is true.
				app.local = (info != null);

				// don't add apps installed
				if ((!app.mature || !hidemature) && app.local == false) apps.add(app);
			}
		}

		return apps;
	}

	/**
	 * Get the @link List<AFAppmix> from the search.
	 * Fill title, id, img, source, cid, apps for each @link AFAppmix.
	 * @return a list of AFAppmix
	 */
	public List<AFObject> getAppmixes() {
		List<AFObject> appmixes = new ArrayList<AFObject>();

		JSONArray jappmixes = optJSONArray("appmixes");

		if (jappmixes != null) {
			for (int i = 0; i < jappmixes.length(); i++) {
				JSONObject jappmix = jappmixes.optJSONObject(i);

				AFAppmix appmix = null;

		    	// Each mix gets its own app list from its nested "apps" array, filtered the same
		    	// way as getApps. The last constructor argument is passed as null.
		    	appmix = new AFAppmix(
		    		jappmix.optString("title"),
		    		jappmix.optString("id"),
		    		jappmix.optString("img", ""),
		    		_getApps(jappmix.optJSONArray("apps")),
		    		jappmix.optString("source", null),
		    		jappmix.optString("cid", null),
                                null);

		    	appmixes.add(appmix);
			}
		}
		return appmixes;
	}

	/**
	 * Get top searches from the JSON data.
	 * @return the list of top searches
	 */
	public List<String> getTopSearches() {
		List<String> topsearches = new ArrayList<String>();

		JSONArray jsearches = optJSONArray("top_searches");

		if (jsearches != null) {
			for (int i = 0; i < jsearches.length(); i++) {
				// Each array element adds one entry converted to text, so the list length matches
				// the array.
				topsearches.add(jsearches.optString(i, ""));
			}
		}
		return topsearches;
	}


}
