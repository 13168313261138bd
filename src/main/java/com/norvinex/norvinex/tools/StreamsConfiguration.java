/*
 * Saves and reads the stream layout as one JSON string under streams_config in the default
 * preferences, and Gson turns it back into AFConfigureStream objects. getOrga picks a stream's
 * per-tab map by both id and param, and hideAlltabs and isVisible set or read each tab's def.
 */
package com.norvinex.norvinex.tools;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.norvinex.norvinex.adapter.IStreamsAdapter;
import com.norvinex.norvinex.data.AFConfigureStream;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

/**
 * The user's per-tab stream layout, kept in the preferences as the JSON list of
 * AFConfigureStream that an IStreamsAdapter builds.
 */
public final class StreamsConfiguration {

	private static final String PREF_KEY = "streams_config";

	private StreamsConfiguration() { }

	/**
	 * An adapter whose layout is not valid leaves the saved one unchanged.
	 */
	public static void saveConfig(Context c, IStreamsAdapter a) {
		if (a.is_valid()) {
			// commit writes synchronously, so a getList that follows sees the new JSON.
			PreferenceManager.getDefaultSharedPreferences(c).edit()
				.putString(PREF_KEY, a.build_streams_config()).commit();
		}
	}

	/**
	 * @return the saved streams, or null when nothing was saved yet
	 */
	public static List<AFConfigureStream> getList(Context c) {
		String json = PreferenceManager.getDefaultSharedPreferences(c).getString(PREF_KEY, null);
		if (json == null)
			return null;
		// The anonymous TypeToken keeps the generic element type, so Gson builds AFConfigureStream
		// objects rather than maps.
		return new Gson().fromJson(json, new TypeToken<List<AFConfigureStream>>() {}.getType());
	}

	/**
	 * @return the saved organization of the stream with this id and param, or null
	 */
	public static Map<String, AFConfigureStream.stream_config> getOrga(String id, String param, List<AFConfigureStream> saved) {
		if (saved != null) {
			for (AFConfigureStream s : saved) {
				// TextUtils.equals treats two nulls as equal, so a stream saved without a param
				// matches a null param.
				if (TextUtils.equals(s.id, id) && TextUtils.equals(s.param, param))
					return s.orga;
			}
		}
		return null;
	}

	/**
	 * Hides the stream in every tab.
	 */
	public static void hideAlltabs(Map<String, AFConfigureStream.stream_config> orga) {
		for (AFConfigureStream.stream_config sc : orga.values()) {
			// The stream_config objects are changed in place; the preferences change only when
			// saveConfig runs.
			sc.def = 0;
		}
	}

	/**
	 * A stream with no organization shows everywhere; otherwise it must be shown in one tab.
	 */
	public static boolean isVisible(Map<String, AFConfigureStream.stream_config> orga) {
		if (orga == null || orga.isEmpty())
			return true;
		for (AFConfigureStream.stream_config sc : orga.values()) {
			// A def above 0 in any tab makes the stream visible; all zeros, as hideAlltabs leaves
			// it, means hidden.
			if (sc.def > 0)
				return true;
		}
		return false;
	}
}
