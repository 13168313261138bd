/*
 * Collects, per notification id, the event code of each row shown on the wall, and save writes
 * them to the database as events. sendEvents separately uploads all stored events. The
 * LinkedHashMap keeps first-shown order, while a later add for the same id overwrites its code.
 */
package com.norvinex.appbooster.jar.tools;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rows shown on the wall, one event code per notification id (3: shown unread, 14: shown read).
 */
public class af_Printables {
	private static final String TAG = "af_Printables";
	
	private final Map<Integer, Integer> mPrinted = new LinkedHashMap<Integer, Integer>();
	
	public synchronized void add(Integer id, Integer code) {
		mPrinted.put(id, code);
	}
	
	/**
	 * Records each shown row as an event and empties the list.
	 */
	public synchronized void save(Context c) {
		af_db DB = af_db.getDBSync(c);
		try {
			for(Map.Entry<Integer, Integer> e : mPrinted.entrySet()) {
				af_Notification n = new af_Notification();
				n.id = e.getKey();
				// Only the id is filled in; setEvent receives the code as a string.
				DB.setEvent(n, e.getValue().toString());
			}
			mPrinted.clear();
		} finally {
			af_db.release();
		}
	}
	
	/**
	 * Posts the recorded events (did, events as a JSON array) and clears them once the server
	 * has answered. Runs off the UI thread.
	 */
	public static void sendEvents(Context c, String url) {
		String did = af_Network.getDeviceID(c);
		if(did == null) return;
		af_db DB = af_db.getDBSync(c);
		try {
			List<af_db.af_event> events = DB.getEvents();
			// With nothing recorded, no request is made.
			if(events.isEmpty()) return;
			JSONArray a = new JSONArray();
			for(af_db.af_event e : events) {
				JSONObject o = new JSONObject();
				o.put("id", e.id);
				o.put("event", e.event);
				o.put("date", e.timestamp);
				o.put("target_appid", e.target_appid);
				a.put(o);
			}
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("did", did));
			params.add(new BasicNameValuePair("events", a.toString()));
			// Events are cleared only after a 2xx reply, so a failed upload sends them again next
			// time.
			if(af_Network.postRequest(url, params) != null) {
				DB.clearEvents();
			}
		} catch (JSONException e) {
			Log.e(TAG, "", e);
		} finally {
			af_db.release();
		}
	}
}
