// Stand-in for the Localytics analytics SDK's LocalyticsSession: records what it is given in the
// log (tag "LocalyticsSession"); sends nothing.
package com.localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class LocalyticsSession {
    private static final String TAG = "LocalyticsSession";

    /**
     * The context is not used, and appKey is only written to the log.
     */
    public LocalyticsSession(Context context, String appKey) {
        Log.i(TAG, "session " + appKey);
    }

    public void open() {
        Log.i(TAG, "open");
    }

    public void close() {
        Log.i(TAG, "close");
    }

    public void upload() {
        Log.i(TAG, "upload");
    }

    public void tagEvent(String event, Map<String, String> attributes) {
        Log.i(TAG, "event " + event + " " + attributes);
    }

    public void tagScreen(String screen) {
        Log.i(TAG, "screen " + screen);
    }
}
