/*
 * Reads a stream JSON object through two cursors: posSection walks the "sections" array and
 * posItem walks the "items" array. Callers take sections with getNextSection and items with
 * getNextItem or getItemsContent, while getItemType peeks at the next item without moving the
 * cursor. Each section's organization defaults are overlaid with the user's saved configuration
 * from StreamsConfiguration, which is loaded at construction and again on reset. Items become
 * AFApp objects, or AFPerson objects that wrap one nested app, and apps are marked local when
 * their package is installed.
 */
package com.norvinex.norvinex.json;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.norvinex.norvinex.data.AFApp;
import com.norvinex.norvinex.data.AFConfigureStream;
import com.norvinex.norvinex.data.AFObject;
import com.norvinex.norvinex.data.AFPerson;
import com.norvinex.norvinex.data.AFStream;
import com.norvinex.norvinex.tools.StreamsConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper to read JSON data for stream
 */
public class JSONStreams extends JSONObject {

	final Context mContext;
	/**
	 * Index of the next section to return; getNextSection advances it.
	 */
	int posSection = 0;
	/**
	 * Index of the next item. getNextSection sets it back to 0 and getNextItem advances it.
	 */
	int posItem = 0;

	/**
	 * Current list of configured streams
	 */
	List<AFConfigureStream> cstreams;

	/**
	 *
	 * @param content
	 * @throws JSONException
	 */
	public JSONStreams(Context context, String content) throws JSONException {
		super(content);
		this.mContext = context;
		// Loaded here so that each getNextSection can match saved organization without reading the
		// configuration again; reset reloads it.
		cstreams = StreamsConfiguration.getList(context);
	}

	/**
	 * Reset position of stream to 0 and reset configuration
	 */
	public void reset() {
		posSection = 0;
		posItem = 0;
		cstreams = StreamsConfiguration.getList(mContext);
	}

	/**
	 * Get next section
	 * @return the next section, or null when there is none left
	 * @throws JSONException
	 */
	public AFStream getNextSection() throws JSONException {
		AFStream s = null;
		// getJSONArray throws if "sections" is missing, so such a stream fails here instead of
		// returning null.
		if (posSection < getJSONArray("sections").length()) {
			JSONObject section = getJSONArray("sections").getJSONObject(posSection++);
			posItem = 0;
			s = new AFStream(
				section.optString("title"),
				section.optString("id"),
				section.optString("param", null),
				section.optString("img", "star"),
				null,
				null);

			s.local = section.optString("mode", "remote").equals("local");
			// Sections count as filtered unless they say otherwise. local is true only for mode
			// "local", and a missing mode counts as remote.
			s.filtered = section.optBoolean("filtered", true);

			JSONObject orga = section.optJSONObject("organization");
			if (orga != null) {
				for (int i = 0; i < orga.length(); i++) {
					JSONObject config = orga.getJSONObject(orga.names().getString(i));
					// Each organization key gets its own defaults, with default 0 and position 99
					// when those fields are absent.
					AFConfigureStream.stream_config sc = s.new stream_config(
						config.optInt("default", 0),
						config.optInt("position", 99),
						config.optString("constraint", null));
					/**
					 * load the default value into map
					 */
					s.orga.put(orga.names().getString(i), sc);
				}
			}
			/**
			 * load the current configuration, if we have some
			 */
			Map<String, AFConfigureStream.stream_config> org = StreamsConfiguration.getOrga(s.id, s.param, cstreams);
			// The saved configuration replaces the defaults only when it has the same number of
			// entries, so otherwise the server defaults stay. Example: three server keys and two
			// saved entries keep the server map.
			if (org != null && org.size() == s.orga.size())
				s.orga = org;
		}

		return s;
	}

	/**
	 * Extract a new title for the stream after the first filter
	 * @return
	 */
	public String getNewTitle() {
		return optString("title", null);
	}

	/**
	 * Get all items content
	 * @param filtered
	 * @param myapps
	 * @return the list of apps
	 * @throws JSONException
	 */
	public ArrayList<AFObject> getItemsContent(boolean filtered, boolean myapps) throws JSONException {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                final boolean hidemature = preferences.getBoolean("hidemature", true);
                final String ASIN = preferences.getString("hide_faad", "");
		ArrayList<AFObject> os = new ArrayList<AFObject>();

		AFObject o = null;
		// Drains items from the current posItem onward, so a second call without reset or a new
		// section returns nothing.
		while ((o = getNextItem(myapps)) != null) {
			// filter base on mature || installed || FAAD pref.
			if ((o.mature && hidemature) || (filtered && o.local))
				continue;
			// stop at the hidden FAAD app
			if ((o instanceof AFApp) && ASIN.equals(((AFApp)o).ASIN))
				break;
			// Items reaching here passed both filters. Mature items are skipped while hidemature
			// is on, and installed ones only when filtered is true. Reaching the app whose ASIN
			// matches the hide_faad preference ends the loop, so that app and every item after it
			// are left out.
			os.add(o);
		}

		return os;
	}

	/**
	 * Get next item in the stream.
	 *
	 * @return the next item, or null when there is none left
	 * @throws JSONException
	 */
	public AFObject getNextItem(boolean myapps) throws JSONException {
	        AFObject o = null;
	        if (posItem < getJSONArray("items").length()) {
	                JSONObject item = getJSONArray("items").getJSONObject(posItem++);
	                String nature = item.optString("nature", null);
	                // A missing nature counts as an app, the same rule getItemType uses, and any
	                // other nature is read as a person.
	                if (nature == null || nature.equals("app") || nature.equals("aotd")) {
	                        o = buildApp(item, myapps);
	                }
	                else {
	                        o = buildPerson(item);
	                }
	        }
		return o;
	}

	private AFApp buildApp(JSONObject japp, boolean myapps) throws JSONException {
		AFApp app = new AFApp();

		app.title = japp.optString("title");
		app.id = japp.optString("id");
		app.ASIN = japp.optString("asin", null);
		app.downloadurl = japp.optString("downloadurl", null);
		app.pname = japp.optString("packageName", null);
		app.rating = (float) japp.optDouble("rating", -1);
		// no icon url for MyApps
		if (myapps){
			app.icon_url = null;
		} else {
			app.icon_url = japp.optString("img", null);
		}
		app.favorite = japp.optString("favorite","0") != null && japp.optString("favorite","0").equals("1");
		app.price = japp.optString("price", null);
		
		app.creator = japp.optString("creator", "null");
		if (app.creator.equals("null")) app.creator = null;
		
		app.versionName = japp.optString("version", "");
		// vcode is -1 when absent.
		app.serverVersionCode = japp.optInt("vcode", -1);
		
		app.oldprice = japp.optString("oldprice", null);
		
		app.category = japp.optString("category", "null");
		app.mature = (japp.optInt("mature", 0) == 0 ? false : true);
		if (app.category.equals("null")) app.category = null;

		ApplicationInfo info = null;
		try {
			info = mContext.getPackageManager().getApplicationInfo(app.pname, 0);
		} catch (PackageManager.NameNotFoundException e) {
			info = null;
		}
		// Installed state comes from the package manager, and a missing package gives false.
		app.local = info == null ? false : true;

		return app;
	}

	private AFPerson buildPerson(JSONObject japp) throws JSONException {

		// getJSONObject throws if a person item has no nested "app" object, and that aborts
		// getNextItem.
		JSONObject ja = japp.getJSONObject("app");
		AFApp a = buildApp(ja, false);
		List<AFObject> apps = new ArrayList<AFObject>();
		apps.add(a);

		AFPerson p = new AFPerson(
			japp.optString("title", null),
			japp.optString("id", null),
			japp.optString("img"),
			apps,
			null);
		p.cid = japp.optString("cid");
		p.twitter = japp.optString("twitter", null);
		p.facebookid = japp.optString("fbid", null);
		p.param = p.cid;
		// action defaults to "OWN" when absent.
		p.action = japp.optString("action", "OWN");

		return p;
	}

	/**
	 * Peeks at the item at posItem without advancing and maps its nature to a mode. It returns
	 * null once the items are used up, and also when "items" is missing, because the JSONException
	 * is swallowed. Example: with natures app and then friend, it gives APPS, and after one
	 * getNextItem it gives PEOPLE.
	 */
	public AFStream.MODE getItemType() {
		AFStream.MODE ret = null;
		try {
			if (posItem < getJSONArray("items").length()) {
	                	JSONObject item = getJSONArray("items").getJSONObject(posItem);
	                	String nature = item.optString("nature", null);
				if (nature != null) {
					if (nature.equals("app")) {
						ret = AFStream.MODE.APPS;
					}
					else if (nature.equals("aotd")) {
						ret = AFStream.MODE.AOTD;
					}
					else {
						ret = AFStream.MODE.PEOPLE;
					}
				}
				else {
					ret = AFStream.MODE.APPS;
				}
	        	}
		} catch (JSONException e) {
		}
		return ret;
	}

	public String getCountryName() {
		return optString("country_name", null);
	}
}
