/*
 * Holds one process-wide Localytics analytics session shared by all callers. initSession creates,
 * opens and uploads the session once, using the configured app key, and remembers the activity
 * that created it. The tagEvent and tagScreen methods forward to that session only while it
 * exists, otherwise they log an error. pause closes and uploads, open reopens, and destroy drops
 * the session only for the creating activity, so a later initSession builds a fresh one.
 */
package com.norvinex.norvinex.tools;

import android.app.Activity;
import android.util.Log;

import com.norvinex.norvinex.Config;
import com.norvinex.norvinex.data.AFApp;
import com.norvinex.norvinex.data.AFPerson;
import com.localytics.android.LocalyticsSession;

import java.util.HashMap;
import java.util.Map;

public final class AFLocalytics {
    private static final String TAG = "Localytics";

    // global localytics session
    private static LocalyticsSession sSession;
    
    /**
     * Activity that created the session; destroy compares against it so that other activities
     * cannot discard the shared session.
     */
    private static Activity sActivity = null;
    
    private AFLocalytics() {
    	throw new UnsupportedOperationException();
    }
    
    public static void initSession(Activity a) {
    	// While a session exists further calls do nothing, so sActivity keeps the first activity
    	// that initialised it.
    	if(sSession == null) {
    		sActivity = a;
    		sSession = new LocalyticsSession(a, Config.getString("LOCALYTICS_APP_KEY"));
    		Log.i(TAG, "Activity Session created");
    		sSession.open();
    		sSession.upload();
    	} 
    }
    
    public static void tagEvent(String event, AFApp a) {
        if(sSession == null || a == null) {
        	Log.e(TAG, "LocalyticsSession was not initialized");
            return;
        }
        
        String truncatedName;
        // Titles longer than 20 characters keep only their first 20, e.g. a 25-character title
        // sends characters 0 to 19 as "appname".
        if (a.title.length() > 20) {
        	truncatedName = a.title.substring(0, 20);
        } else {
        	truncatedName = a.title;
        }
        
        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("appid", a.id);
        attrs.put("appname", truncatedName);
        
        // set favorite status
        if (event.contains("favorite")) {
        	// Only event names containing "favorite" carry the "selected" attribute, sent as "1"
        	// or "0".
        	attrs.put("selected", a.favorite ? "1" : "0");
        	
        }
        sSession.tagEvent(event, attrs);
        
    }
    
    public static void tagEvent(String event, AFPerson p) {
       if (sSession == null || p == null) {
        	Log.e(TAG, "LocalyticsSession was not initialized");
            return;
        }
        
        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("peopleid", p.id);
        
        sSession.tagEvent(event, attrs);
    }

    public static void tagEvent(String screen,  Map<String, String> attributes) {
        if(sSession != null) {
            sSession.tagEvent(screen, attributes);
        } else {
        	Log.e(TAG, "LocalyticsSession was not initialized");
        }
    }

    public static void tagScreen(String screen) {
        if(sSession != null) {
            sSession.tagScreen(screen);
        } else {
        	Log.e(TAG, "LocalyticsSession was not initialized");
        }
    }
    
    public static void pause(Activity a) {
    	if (sSession != null) {
    		sSession.close();
    		sSession.upload();
    	}
    	
    }
    
    /**
     * Only the static reference is cleared here; closing and uploading happen in pause, and after
     * this the tag methods log errors until initSession runs again.
     */
    public static void destroy(Activity a) {
    	if (sActivity != null) {
			if (sActivity.equals(a)) {
				if (sSession != null) {
					sSession = null;
				}
			}
		}
    }
    
    public static void open() {
    	if (sSession != null) {
    		sSession.open();
    	}
    }
    
}
