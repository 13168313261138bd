/*
 * Receives Google Cloud Messaging callbacks for the sender id read from Config. Registration sends
 * the new id to the server through SendPushTokenAsyncTask off the main thread. Unregistration
 * sends an empty token, but only when GCMRegistrar records the device as registered on the server.
 * Incoming messages become notifications only when the pushnotifications preference is on, which
 * it is by default, and the extras carry a type.
 */
package com.norvinex.norvinex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norvinex.norvinex.tools.AFNotifications;
import com.norvinex.norvinex.tools.WebServices;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.net.URLDecoder;

/**
 * Receives messages from Google Cloud Messaging
 */
public final class GCMIntentService extends GCMBaseIntentService {
	
    private static final String TAG = "GCMIntentService";

    public GCMIntentService() {
        super(Config.getString("SENDER_ID"));
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);
        new SendPushTokenAsyncTask().execute(registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");
        if (GCMRegistrar.isRegisteredOnServer(context)) {
           new SendPushTokenAsyncTask().execute("");
        } else {
            Log.i(TAG, "Ignoring unregister callback");
        }
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Received message");
		Bundle in = intent.getExtras();
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Title, content, pname, cid and appid are URL-decoded when present and null otherwise; a
		// decoding error drops the whole message after logging it.
		if (in != null && prefs.getBoolean("pushnotifications", true)) {
			try {
				String type = (String)in.get("type");

				String title = in.get("title") == null ? null : URLDecoder.decode((String)in.get("title"));
				String data = in.get("content") == null ? null : URLDecoder.decode((String)in.get("content"));
				String pname = in.get("pname") == null ? null : URLDecoder.decode((String)in.get("pname"));
				String cid = in.get("cid") == null ? null : URLDecoder.decode((String)in.get("cid"));
				String appid = in.get("appid") == null ? null : URLDecoder.decode((String)in.get("appid"));
				
				if (type != null) {
					AFNotifications.displayNotification(context, type, title, data, pname, appid, cid, 0);
				}

			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Error while decoding string", e);
			}
		}
    }

    
    /**
     * Runs the network call on a background thread; params[0] is the registration id, or an empty
     * string on unregister.
     */
    private class SendPushTokenAsyncTask extends AsyncTask<String, Void, Void> {	
		@Override
		protected Void doInBackground(String... params) {
			WebServices.sendPushToken(getApplicationContext(), params[0]);
			return null;
		}
	}

}
