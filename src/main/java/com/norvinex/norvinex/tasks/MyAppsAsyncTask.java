/*
 * Fetches the myapps stream in the background, stores its items in the database, then has
 * MyAppsManager build streams and releases the database. The result is true on failure, but
 * onPostExecute builds streams either way.
 */
package com.norvinex.norvinex.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.norvinex.norvinex.data.AFDB;
import com.norvinex.norvinex.data.AFObject;
import com.norvinex.norvinex.json.JSONStreams;
import com.norvinex.norvinex.tools.WebServices;

import java.util.List;

import org.json.JSONException;

public final class MyAppsAsyncTask extends AsyncTask<MyAppsManager, Object, Boolean> {
	private static final String TAG = "MyAppsAsyncTask";
	private MyAppsManager m;
	private JSONStreams js = null;

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Boolean doInBackground(MyAppsManager... params) {
		Log.i(TAG, "MyAppsAsyncTask started");
		m = params[0];
		boolean ret = false;
		try {
			js = WebServices.getStream(m.c,"myapps","");
		} catch (JSONException e) {
			Log.e(TAG, "can't get JSON MyApps "+ e.getMessage());
		}
		if (js != null ) {
			try {
				// Unfiltered, so installed apps are kept, and myapps=true leaves icon URLs null.
				List<AFObject> items = js.getItemsContent(false,true);
				m.DB.syncMyApps(items);
			} catch (JSONException e) {
				ret = true;
			}
		} else {
			ret=true;
		}
		return ret;
	}

	@Override
	protected void onPostExecute(Boolean error) {
		Log.i(TAG, "buildStreams");
		m.buildStreams();
		AFDB.release();
	}
}
