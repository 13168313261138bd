package com.norvinex.norvinex.tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.TextUtils;
import android.util.Log;

import com.norvinex.appbooster.jar.tools.af_Network;
import com.norvinex.norvinex.Config;
import com.norvinex.norvinex.data.AFApp;
import com.norvinex.norvinex.data.AFDB;
import com.norvinex.norvinex.json.JSONMetadatas;
import com.norvinex.norvinex.json.JSONSearch;
import com.norvinex.norvinex.json.JSONStreams;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Web Service class
 */
public final class WebServices {
	private static final String TAG = WebServices.class.getSimpleName();
	/**
	 * Day precision is enough for the once-a-day check. The format uses the default time zone, so
	 * the day boundary is the device's local midnight.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Preference key holding the last day, in yyyy-MM-dd form, on which the Snapdragon event was
	 * sent.
	 */
	private static final String LAST_SAVED_SNAPDRAGON = "lastSnapdragon";

	/**
	 * returns the deviceID of the device
	 * @param ctx
	 * @return
	 */
	public static String getDeviceID(Context ctx) {
		return af_Network.getDeviceID(ctx);
	}

	/**
	 * Sets a click on a view
	 * @param ctx
	 * @param aid application id
	 * @param cid category id
	 * @param pname
	 */
	public static void setView(Context ctx, String aid, String cid, String pname) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("deviceid", getDeviceID(ctx)));
		params.add(new BasicNameValuePair("cid", cid));
		params.add(new BasicNameValuePair("id", aid));
		params.add(new BasicNameValuePair("pname", pname));

		NetworkTools.postRequest(Config.getString("ws_click"), params, null);
	}

	/**
	 * Sets a click and/or an install
	 * @param ctx
	 * @param aid application id
	 * @param cid category id
	 * @param pname
	 */
	public static void setClick(Context ctx, String aid, String cid, String pname) {
		// A null or empty cid falls back to the configured default, so cid is always sent.
		if (cid == null || cid.length() == 0) {
			cid = Config.getString("DefaultCid");
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("deviceid", getDeviceID(ctx)));
		params.add(new BasicNameValuePair("cid", cid));

		// The package name takes precedence. The app id is sent only when pname is null or empty.
		if (pname != null && pname.length() > 0) {
			params.add(new BasicNameValuePair("pname", pname));
		} else {
			params.add(new BasicNameValuePair("id", aid));
		}

		NetworkTools.postRequest(Config.getString("ws_click"), params, null);
	}
	
	/**
	 * Sets a click on a link
	 * @param ctx
	 * @param aid application id
	 * @param cid category id
	 * @return the final URL reached, or null on error
	 */
	public static String doClick(Context ctx, String aid, String cid) {
		String strURL = null;

		HttpClient httpclient = NetworkTools.getNewHttpClient();
		try
		{

			HttpContext localContext = new BasicHttpContext();
			// The aid, the cid and the device ID are placed in the path in that order. An empty
			// cid leaves an empty path segment.
			HttpUriRequest httpget = new HttpGet("http://getap.ps/+" + aid + "/+/+"+cid+"/" + getDeviceID(ctx));
			httpclient.execute(httpget, localContext);
			HttpHost currentHost = (HttpHost) localContext.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
			HttpUriRequest currentReq = (HttpUriRequest) localContext.getAttribute(ExecutionContext.HTTP_REQUEST);
			strURL = "" + currentHost.toString() + currentReq.getURI().toString();

			return strURL;
		} catch (ClientProtocolException e) {
			Log.e(TAG, "", e);
		} catch (IllegalStateException e) {
			Log.e(TAG, "", e);
		} catch (IOException e) {
			Log.e(TAG, "", e);
		} finally {
			// The client is created for this call only, so shutting its connection manager here
			// releases connections after success and after every caught failure alike.
			httpclient.getConnectionManager().shutdown();
		}
		// Reached only after one of the caught exceptions.
		return null;
	}

	/**
	 * Sets an install that comes from a click
	 * @param ctx
	 * @param pname package name
	 */
	public static void installedAndClicked(Context ctx, String pname) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("deviceid", getDeviceID(ctx)));
		params.add(new BasicNameValuePair("pname", pname));
		params.add(new BasicNameValuePair("source", Config.getString("clickandInstall")));
		NetworkTools.postRequest(Config.getString("ws_installandclick"), params, null);
	}

	/**
	 * Indicates that an application was recommended to a friend
	 * @param ctx
	 * @param aid application id
	 */
	public static void addAppToShare(Context ctx, String aid) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("deviceid", getDeviceID(ctx)));
		params.add(new BasicNameValuePair("appid", aid));
		NetworkTools.postRequest(Config.getString("ws_appshare"), params, null);
	}

	/**
	 * Send a push token to our server
	 * @param ctx
	 * @param gcmKey push token
	 */
	public static String sendPushToken(Context ctx, String gcmKey) {
		String deviceID = null;
		String ret = null;
		// Waits up to 40 polls of 250 ms, so this call can block for about 10 s.
		deviceID = waitForDeviceID(ctx, 40);
		Log.d(TAG,"Send push token: "+deviceID);
		// With no device ID nothing is posted and null is returned.
		if (!TextUtils.isEmpty(deviceID))
		{

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("id", deviceID));
			params.add(new BasicNameValuePair("appID", Config.getString("appid")));
			params.add(new BasicNameValuePair("device", URLEncoder.encode(android.os.Build.MODEL)));
			params.add(new BasicNameValuePair("os", URLEncoder.encode(android.os.Build.VERSION.RELEASE)));
			params.add(new BasicNameValuePair("sdk", ""+Reflect.tryGetSDK()));
			params.add(new BasicNameValuePair("push", gcmKey));
			String appVersion = "";
			try {
				appVersion = URLEncoder.encode(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
			} catch (NameNotFoundException e) {
				// "??" stands in for an unresolvable version so the appversion field is always
				// present.
				appVersion = "??";
				Log.e(TAG, "Name not found for appVersion", e);
			}
			params.add(new BasicNameValuePair("appversion", appVersion));
			// The raw server response is handed back to the caller unchanged.
			ret =NetworkTools.postRequest(Config.getString("ws_pushtoken"), params, null);
		}
		return ret;
	}

	/**
	 * Send device information and application id to our server
	 * @param ctx
	 */
	public static void registerDevice(Context ctx) {
		String deviceID = null;
		// Same 10 s wait as sendPushToken. Registration is skipped entirely if no ID arrives.
		deviceID = waitForDeviceID(ctx, 40);
		Log.d(TAG,"Register device: "+deviceID);
		if (!TextUtils.isEmpty(deviceID))
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("id", deviceID));
			params.add(new BasicNameValuePair("appID", Config.getString("appid")));
			params.add(new BasicNameValuePair("device", URLEncoder.encode(android.os.Build.MODEL)));
			params.add(new BasicNameValuePair("os", URLEncoder.encode(android.os.Build.VERSION.RELEASE)));
			params.add(new BasicNameValuePair("sdk", ""+Reflect.tryGetSDK()));
			String appVersion = "";
			try {
				appVersion = URLEncoder.encode(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
			} catch (NameNotFoundException e) {
				appVersion = "??";
				Log.e(TAG, "Name not found for appVersion", e);
			}
			params.add(new BasicNameValuePair("appversion", appVersion));
			NetworkTools.postRequest(Config.getString("ws_register"), params, null);
		}
	}

	/**
	 * Return the searched apps accordingly to the term given
	 * @param ctx
	 * @param term search term
	 * @param mode search mode
	 * @param price price filter
	 * @return
	 * @throws JSONException in case the JSON is not valid
	 */
	public static JSONSearch getSearch(Context ctx, String term, String mode, int price) throws JSONException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("term", URLEncoder.encode(term)));
		params.add(new BasicNameValuePair("os", "2"));
		params.add(new BasicNameValuePair("mode", mode));
		params.add(new BasicNameValuePair("price", "" + price));

		String json = NetworkTools.postRequest(Config.getString("ws_search"), params, null);

		// A missing response is turned into a JSONException, so callers handle transport failure
		// and unparsable JSON in one catch.
		if (json == null) {
			throw new JSONException((String) null);
		}

		return new JSONSearch(ctx, json);
	}

	/**
	 * Get streams and a comeback message
	 * @param ctx
	 * @return
	 * @throws JSONException in case the JSON is not valid
	 */
	public static JSONStreams getStreams(Activity ctx) throws JSONException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("deviceid", getDeviceID(ctx)));
		params.add(new BasicNameValuePair("appid", Config.getString("appid")));
		params.add(new BasicNameValuePair("os", "2"));
		params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage().toLowerCase()));
		params.add(new BasicNameValuePair("fbuid", AFFacebook.getInstance(ctx).getFBUID()));
		PackageInfo info;
		try {
			info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			// The own package's versionCode is sent. "??" is used if the lookup of this app's own
			// package fails.
			params.add(new BasicNameValuePair("vcode", "" +  info.versionCode));
		} catch (NameNotFoundException e) {
			params.add(new BasicNameValuePair("vcode", "??"));
		}
		try {
			// forceaotd=1 is added only when the com.amazon.venezia package is installed.
			// Otherwise the lookup throws NameNotFoundException, which is swallowed, and the
			// parameter is simply omitted.
			ApplicationInfo info2 = ctx.getPackageManager().getApplicationInfo("com.amazon.venezia", 0);
			if (info2!=null) {
				params.add(new BasicNameValuePair("forceaotd", "1"));
			}
		} catch(NameNotFoundException e) {}
		// The chipset type is sent only on Snapdragon devices.
		if(SnapdragonTool.hasSnapdragonChipset()) {
			params.add(new BasicNameValuePair("snapdragon", SnapdragonTool.getSnapdragonType().toString()));
		}
		// Runs on every streams request, but the event itself is sent at most once per calendar
		// day.
		tagSnapdragonEvent(ctx);

		String json = NetworkTools.postRequest(Config.getString("ws_streams"), params, null);

		if (json == null) {
			throw new JSONException((String) null);
		}

		return new JSONStreams(ctx, json);
	}

	/**
	 * Get a specific stream
	 * @param ctx
	 * @param id stream id
	 * @return
	 * @throws JSONException in case the JSON is not valid
	 */
	public static JSONStreams getStream(Context ctx, String id, String param) throws JSONException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("deviceid", getDeviceID(ctx)));
		params.add(new BasicNameValuePair("id", id));
		params.add(new BasicNameValuePair("os", "2"));
		// A null param is left out rather than sent as an empty value.
		if (param != null) {
			params.add(new BasicNameValuePair("param", param));
		}
		PackageInfo info;
		try {
			info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			params.add(new BasicNameValuePair("vcode", "" +  info.versionCode));
		} catch (NameNotFoundException e) {
			params.add(new BasicNameValuePair("vcode", "??"));
		}

		String json = NetworkTools.postRequest(Config.getString("ws_stream"), params, null);

		if (json == null) {
			throw new JSONException((String) null);
		}

		return new JSONStreams(ctx, json);
	}

	/**
	 * Get metadatas
	 * @param ctx
	 * @return
	 * @throws JSONException in case the JSON is not valid
	 */
	public static JSONMetadatas getMetadatas(Activity ctx, String project_id) throws JSONException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("deviceid", getDeviceID(ctx)));
		params.add(new BasicNameValuePair("id", URLEncoder.encode(project_id)));
		params.add(new BasicNameValuePair("os", "2"));
		String json = NetworkTools.postRequest(Config.getString("ws_metadatas"), params, null);

		if (json == null) {
			throw new JSONException((String) null);
		}

		return new JSONMetadatas(ctx, json);
	}

	/**
	 * Sets the favorite flag of an item
	 * @param ctx
	 */
	public static void setFavoriteFlag(Context ctx, String nature, String itemid, boolean flag) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("deviceid", getDeviceID(ctx)));
		params.add(new BasicNameValuePair("flag", "" + (flag ? 1 : 0) ));
		params.add(new BasicNameValuePair("os", "2"));
		params.add(new BasicNameValuePair("nature", nature));
		params.add(new BasicNameValuePair("itemid", itemid));
		params.add(new BasicNameValuePair("afid", AFNorvinex.getAF(ctx).getAFUID()));


		String ret = NetworkTools.postRequest(Config.getString("ws_setfav"), params, null);
		// Anything other than exactly "ACK", including null, is only logged. The flag change is
		// not retried here.
		if (ret == null || ret.compareTo("ACK")!= 0) {
			Log.e(TAG, "Set favorite flag failed");
		}
	}

	/**
	 * Informs the backend that the application has been installed
	 * @param ctx
	 * @param referer install referer
	 */
	public static void setInstalled(Context ctx, String referer) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("deviceid", getDeviceID(ctx)));
		params.add(new BasicNameValuePair("appid", Config.getString("appid")));
		params.add(new BasicNameValuePair("referer", referer));

		NetworkTools.postRequest(Config.getString("ws_install"), params, null);
	}

	/**
	 * Synchronize marketplace apps with backend
	 * @param ctx
	 * @param apps apps to synchronize
	 * @param db database to update once the backend acknowledged
	 */
	public static void sync(Context ctx, List<AFApp> apps, AFDB db) {
		Log.d(TAG, "Synchronization in progress");
		if (apps != null && !apps.isEmpty()) {
			JSONArray jso = JSONTool.buildJSONArray(apps);
			// An empty or unbuildable JSON array skips the request, and the database is not
			// touched.
			if (jso != null && jso.length() > 0) {
				Log.d(TAG, "No error");
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("deviceid", getDeviceID(ctx)));
				params.add(new BasicNameValuePair("json", jso.toString()));
				params.add(new BasicNameValuePair("afid", AFNorvinex.getAF(ctx).getAFUID()));

				Log.d(TAG, "<< " + jso.toString());
				String res = NetworkTools.postRequest(Config.getString("ws_sync"), params, null);
				Log.d(TAG, ">> " + res);
				// Rows are reset via setToNormal only on an exact "ACK". On any other reply or
				// null they are left as they were.
				if (res != null && res.equals("ACK")) {
					db.setToNormal(apps);
				}
			} else {
				Log.d(TAG, "NO apps to sync");
			}
		}
	}

	/**
	 * Waits for a loop timeout for the deviceID to be available
	 * @param ctx
	 * @param loopTimeout
	 * @return
	 */
	public static String waitForDeviceID(Context ctx, int loopTimeout) {
		// Returns the first usable ID. If none arrives in time it returns whatever the last read
		// gave. With loopTimeout 40 the wait is at most 40 × 250 ms = 10 s, and any loopTimeout
		// above 480 still stops at 120 s. The sleep blocks the calling thread.
		String deviceID = null;
		// each iteration waits 250 ms, capped at 480 iterations
		for (int i = 0; i < loopTimeout && i < 480; ++i) {
			deviceID = getDeviceID(ctx);
			// The literal text "null" counts as not yet available, so it is polled again just like
			// a real null.
			if (deviceID != null && !deviceID.equals("null")) {
				break;
			}
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
			}
		}
		return deviceID;
	}

	/**
	 * Record an snapdragon event.
	 * Sent at most once a day.
	 *
	 * @param ctx
	 */
	private static void tagSnapdragonEvent(Context ctx) {
		String today = DATE_FORMAT.format(new Date());
		SharedPreferences prefs = ctx.getSharedPreferences(Config.getString("PREFS_NAME"), Context.MODE_PRIVATE);
		String lastTimeSaved = prefs.getString(LAST_SAVED_SNAPDRAGON, null);

		// Any stored day that differs from today triggers a send, including an earlier day seen
		// after a clock change.
		if (lastTimeSaved == null || !today.equals(lastTimeSaved)) {
			String snapdragonType = SnapdragonTool.getSnapdragonType().toString();
			Log.i(TAG, "Snapdragon type: " + snapdragonType);

			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put("chipset", snapdragonType);

			AFLocalytics.tagEvent("app/snapdragon", attributes);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(LAST_SAVED_SNAPDRAGON, today);
			// commit writes synchronously before returning, so a later call on the same day reads
			// the saved date and skips the event.
			editor.commit();
		}
	}
}
