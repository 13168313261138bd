/*
 * Answers setting lookups from a static map filled once at class load, except ws_ keys and
 * iconlib, which are composed from the server base on each call. setObject can add or replace map
 * entries at run time but cannot change those computed keys.
 */
package com.norvinex.norvinex;

import android.net.Uri;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's settings. The web-service URLs and iconlib are built on the system property
 * norvinex.server (a base URL), read at each call.
 */
public final class Config {
	private static final Map<String, Object> sValues = Collections.synchronizedMap(new HashMap<String, Object>());

	static {
		sValues.put("appid", "1");
		sValues.put("DefaultCid", "0");
		sValues.put("clickandInstall", "norvinex");
		sValues.put("PREFS_NAME", "NorvinexPrefs");
		sValues.put("PUSH_ID", "push_id");
		sValues.put("SENDER_ID", "468213504175");
		sValues.put("intent_scheme", "norvinex");
		sValues.put("iconn", Integer.valueOf(R.drawable.iconn));
		sValues.put("LOCALYTICS_APP_KEY", "norvinex-android");
		sValues.put("APPID", "180539128716471");
		sValues.put("PERMS", new String[] { "email", "publish_stream", "offline_access" });
		sValues.put("getapps", "norvinex");
		sValues.put("FBLINK", "http://get.example/norvinex");
		sValues.put("Blacklist", Arrays.asList("com.norvinex.norvinex"));
		sValues.put("Whitelist", Arrays.asList("com.android.chrome"));
		sValues.put("suggestionsURI", Uri.parse("content://com.norvinex.norvinex.suggestions"));
	}

	private Config() {
	}

	private static String getServer() {
		String server = System.getProperty("norvinex.server", "http://127.0.0.1:8089/");
		// A base without a trailing slash gets one, so the paths appended below join with a single
		// slash.
		return server.endsWith("/") ? server : server + "/";
	}

	/**
	 * A "ws_<name>" key gives the URL of the web service <name>.
	 */
	public static Object getObject(String key) {
		if (key.startsWith("ws_")) {
			// E.g. ws_streams gives the base followed by api/streams; the prefix is tested before
			// the map, so a stored ws_ key is never returned.
			return getServer() + "api/" + key.substring(3);
		}
		if (key.equals("iconlib")) {
			return getServer() + "iconlib/";
		}
		return sValues.get(key);
	}

	public static String getString(String key) {
		Object o = getObject(key);
		// Non-null values go through toString, so a stored Uri or Integer comes back as its text.
		return o == null ? null : o.toString();
	}

	public static int getInteger(String key) {
		// Throws ClassCastException for a non-Integer value and NullPointerException for a missing
		// key.
		return ((Integer) getObject(key)).intValue();
	}

	public static void setObject(String key, Object value) {
		sValues.put(key, value);
	}
}
