/*
 * Wraps one metadata JSON object and turns it into AFApp data. buildApp creates a new app from the
 * top-level fields, while getMetadatas fills an existing app with a video link, a description and
 * screenshot entries. Both methods read the same object, and the Activity is used only to look up
 * the fallback description text.
 */
package com.norvinex.norvinex.json;

import android.app.Activity;

import com.norvinex.norvinex.R;
import com.norvinex.norvinex.data.AFApp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper to read JSON @link AFApp metadatas data
 */
public final class JSONMetadatas extends JSONObject {
	/**
	 * Used only in getMetadatas, to fetch the text shown when no description is present.
	 */
	private final Activity mContext;

	public JSONMetadatas(Activity context, String content) throws JSONException {
		super(content);
		mContext = context;
	}

	/**
	 * Create a @link AFApp from metadatas JSON information
	 * @param myapps
	 * @return full @link AFApp with metadatas information
	 * @throws JSONException
	 */
	public AFApp buildApp(boolean myapps) throws JSONException {

		AFApp app = new AFApp();

		app.title = optString("title");
		app.id = optString("id");
		app.ASIN = optNullString("asin");
		app.downloadurl = optNullString("downloadurl");
		app.pname = optNullString("packageName");
		// A missing or non-numeric rating becomes -1.
		app.rating = (float) optDouble("rating", -1);
		// no icon url for MyApps
		if (myapps){
			app.icon_url = null;
		} else {
			app.icon_url = optNullString("img");
		}
		// Only the string "1" marks a favorite. A missing key reads as "0", so the app is not a
		// favorite.
		app.favorite = optString("favorite","0") != null && optString("favorite","0").equals("1");
		app.price = optNullString("price");
		app.creator = optNullString("creator");

		// A missing or null version gives an empty name rather than null.
		String s = optNullString("version");
		if (s == null) {
			app.versionName = "";
		}
		else {
			app.versionName = s;
		}

		app.oldprice = optNullString("oldprice");
		app.category = optNullString("category");

		return app;
	}

	/**
	 * Fetch metadatas, update existing @link AFApp
	 * @param app
	 * @throws JSONException
	 */
	public void getMetadatas(AFApp app)
			throws JSONException {
		ArrayList<AFApp.AFMetadatas> metal = new ArrayList<AFApp.AFMetadatas>();

		// Only a link in YouTube watch form becomes a video entry, and that entry is then first in
		// the list.
		if (optString("video","").contains("www.youtube.com/watch?v=")) {
                    	metal.add(new AFApp.AFMetadatas(AFApp.AFMetadatas.TYPE_VIDEO, optString("video")));
		}

		String description = optNullString("description");
		if (description == null) {
			metal.add(new AFApp.AFMetadatas(AFApp.AFMetadatas.TYPE_DESC, mContext.getString(R.string.noinfos)));
			app.exists = false;
		}
		else {
			metal.add(new AFApp.AFMetadatas(AFApp.AFMetadatas.TYPE_DESC, description));
		}
		// descPos is the index of the description entry: 0 without a video and 1 with one. Screens
		// are appended after it, so they never shift it.
		app.descPos = metal.size() - 1;

		app.favorite = optString("favorite","0") != null && optString("favorite","0").equals("1");

		JSONArray jscreens = optJSONArray("screens");

		if (jscreens != null) {
			for (int i = 0; i < jscreens.length(); i++) {
		   		metal.add(new AFApp.AFMetadatas(AFApp.AFMetadatas.TYPE_SCREEN, jscreens.getString(i)));
			}
		}

		if (metal.size() > 0) {
			app.metadatas = metal;
		}
	}

	/**
	 * Returns null both for a missing key and for a JSON null, which org.json's optString turns
	 * into the text "null".
	 */
	private String optNullString(String key) {
		String ret =  optString(key, null);
		if (ret != null && ret.equals("null")) ret = null;
		return ret;
	}
}
