/*
 * Turns a server JSON payload into af_Notification objects and type limits. getNotifications walks
 * the "notifications" array and parses each entry with the private getNotification. It drops
 * entries whose packageName is already installed, recording event "7" for them through af_db, and
 * keeps each remaining entry's raw JSON as its metadata. That stored metadata is parsed again
 * later, because the public getNotification(Context) runs the same parser on this object itself.
 * getTypeLimits caches the last "setTypeLimits" array in default SharedPreferences, so the limits
 * survive responses that omit it.
 */
package com.norvinex.appbooster.jar.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norvinex.appbooster.jar.af_Config;
import com.norvinex.appbooster.jar.af_CustomFilterManager;
import com.norvinex.appbooster.jar.af_NotificationsManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class af_JSONNotifications extends JSONObject implements af_Config {
	private static final String TAG = "af_JSONNotifications";
	
	public af_JSONNotifications(String str) throws JSONException {
		super(str);
	}
	
	public af_Notification getNotification(Context c) throws JSONException {
		return getNotification(c, this);
	}
	
	/**
	 * Returns -1 when the payload has no "lastpoll" key, so a missing value can be told apart from
	 * a real one.
	 */
	public long getLastPoll() {
		return this.optLong("lastpoll", -1);
	}
	
	public af_List getNotifications(Context c, af_db dB) throws JSONException {   
		boolean log = af_NotificationsManager.isLoggingEnabled();
		af_List ns = new af_List();
		JSONArray notifications = this.getJSONArray("notifications");
		
		af_Notification n;
		for(int i = 0; i < notifications.length(); i++) {
			n = this.getNotification(c, notifications.getJSONObject(i));
			if(log) Log.e(TAG, " from network<" + n.type + "> " + n.id);
			if(n.packageName != null) {
				// getApplicationInfo throws NameNotFoundException when the package is absent,
				// which leaves ai null and keeps the entry. Only a package that is found reaches
				// the continue.
				ApplicationInfo ai = null;
				try {
					ai = c.getPackageManager().getApplicationInfo(n.packageName, 0);
					// already installed: record event "7" and skip it
					dB.setEvent(n, "7");
				} catch (PackageManager.NameNotFoundException e) {}
				if(ai != null) continue;
			}
			// Keeps the raw entry so af_db can store it and rebuild the same notification from it
			// later.
			n.metadata = notifications.getJSONObject(i).toString();
			
			ns.add(n);
		}
		
		return ns;
	}
	
	/**
	 * A fresh "setTypeLimits" array wins and overwrites the cached copy under "TypeLimits". With
	 * no fresh array the cached one is used, and with neither the list is empty. Each entry needs
	 * "id"; "min" defaults to 0 and "max" to -1.
	 */
	public af_ListTypeLimits getTypeLimits(Context c) throws JSONException {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		JSONArray limits = this.optJSONArray("setTypeLimits");
		
		if(limits != null || sp.getString("TypeLimits", null) != null) {
			
			if(limits == null && sp.getString("TypeLimits", null) != null) {
				limits = new JSONArray(sp.getString("TypeLimits", null));
			}
			
			if(limits != null) {
				SharedPreferences.Editor e = sp.edit();
				e.putString("TypeLimits", limits.toString());
				e.commit();
			}
			
			af_ListTypeLimits list = new af_ListTypeLimits();
			for(int i = 0; i < limits.length(); i++) {
				JSONObject o = limits.getJSONObject(i);
				list.add(list.new af_TypeLimits(o.getInt("id"), o.optInt("min", 0), o.optInt("max", -1)));
			}
			return list;
		}
		return new af_ListTypeLimits();
	}
	
	private af_Notification getNotification(Context c, JSONObject o) throws JSONException {
		af_Notification n = new af_Notification();
		
		// Missing keys fall back to defaults: priority 2, dropToBottom true, and release_date and
		// expiration_date 0 through optLong. "type", "id", "title" and "content" are required and
		// throw JSONException when absent.
		n.priority = o.optInt("priority", 2);
		n.type = o.getInt("type");
		n.id = o.getInt("id");
		n.title = o.getString("title");
		n.dropToBottom = o.optInt("dropToBottom", 1) == 1;
		n.content = o.getString("content");
		n.packageName = o.optString("packageName", null);
		
		n.iconurl = o.optString("icon_url", null);
		n.smalliconurl = o.optString("small_icon_url", null);
		n.action = o.optString("action", null);
		n.url = o.optString("url", null);
		n.release_date = o.optLong("release_date");
		n.expiration_date = o.optLong("expiration_date");
		n.target_appid = o.optString("target_appid", null);
		
		// bgcolor is a hex string without the leading '#', so "FF0000" becomes
		// Color.parseColor("#FF0000"). Without the key, bgcolor stays null.
		if(o.optString("bgcolor", null) != null)
			n.bgcolor = Color.parseColor("#" + o.optString("bgcolor", "FFFFFF"));
		else n.bgcolor = null;
		
		n.read = false;
		int _sponsored = o.optInt("sponsored", -1);
		// Without a "sponsored" key, types 6 and 7 count as sponsored. With the key, only values
		// above 1 do, so 1 gives false and 2 gives true.
		if(_sponsored == -1) n.sponsored = ( n.type == 6 || n.type == 7 );
		else n.sponsored = _sponsored > 1;
		
		// Absent labels and the type image fall back to localized strings from af_lang or a fixed
		// image URL.
		if(o.optString("sponsoredLabel", null) != null) n.sponsoredLabel = o.optString("sponsoredLabel");
		else n.sponsoredLabel = af_lang.getInstance(c).getLocalizedString("SPONSORED");
		
		int _more = o.optInt("more", -1);
		// Without a "more" key, goOut is true for types below 10 or whenever an action is set; for
		// example, type 12 with no action gives false. With the key, only values above 1 give
		// true.
		if(_more == -1) n.goOut = n.type < 10 || n.action != null;
		else n.goOut = _more > 1;
		
		if(o.optString("typeLabel", null) != null) n.moreLabel = o.optString("typeLabel");
		else n.moreLabel = af_lang.getInstance(c).getLocalizedString("MORE");
		
		if(o.optString("typeImage", null) != null) n.moreImage = o.getString("typeImage");
		else n.moreImage = "http://static.cdn.example/sdk/android/moreArrow.png";
		
		
		
		n.test = o.optBoolean("test", false);
		n.count = o.optInt("count", 1);
		n.maxRepeatCount = o.optInt("maxRepeatCount", 0);
		n.repeatInterval = o.optLong("repeatInterval", 0);
		n.inAppActionTrigger = o.optString("trigger", null);
		n.inAppActionArg = o.optString("vars", null);
		
		// Custom filters are read from the same entry by af_CustomFilterManager.
		n.filters = af_CustomFilterManager.getInstance().getFiltersFromJSON(o);
		return n;
	}
}
