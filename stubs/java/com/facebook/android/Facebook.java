// Stand-in for the old Facebook Android SDK's Facebook class: a plain local sign-in, no network.
// authorize completes at once with a local identity kept in preferences; request("me") returns it;
// the feed dialog completes with a post id.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Random;

public class Facebook {
    private static final String PREFS = "facebook_standin";

    public interface DialogListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(DialogError e);
        void onCancel();
    }

    private final String mAppId;
    private String mUserId;
    private String mUserName;

    public Facebook(String appId) {
        mAppId = appId;
    }

    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mUserId = prefs.getString("id", null);
        if (mUserId == null) {
            mUserId = String.valueOf(100000000000L + new Random().nextInt(Integer.MAX_VALUE));
            prefs.edit().putString("id", mUserId).commit();
        }
        mUserName = prefs.getString("name", "Local User");
        Bundle values = new Bundle();
        values.putString("access_token", mAppId + "|" + mUserId);
        listener.onComplete(values);
    }

    /**
     * The body is empty here, whereas the SDK uses this call to finish a sign-in from the
     * activity's result; authorize has already completed by then.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public String request(String graphPath) throws MalformedURLException, IOException {
        if (mUserId == null || !"me".equals(graphPath)) {
            throw new IOException("not available: " + graphPath);
        }
        try {
            return new JSONObject().put("id", mUserId).put("name", mUserName).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * context and action are ignored, and no dialog is shown, unlike the SDK, which opens a web
     * dialog for the named action.
     */
    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        Bundle values = new Bundle();
        values.putString("post_id", parameters.getString("to") + "_" + System.currentTimeMillis());
        listener.onComplete(values);
    }
}
