/*
 * Reacts to a package removal broadcast. When the removal is not part of a replacement, it reads
 * the package name from the intent's data URI, looks up the stored AFApp on a background thread
 * and passes it alone to WebServices.sync, opening and releasing AFDB around that work.
 */
package com.norvinex.norvinex.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.norvinex.norvinex.data.AFApp;
import com.norvinex.norvinex.data.AFDB;
import com.norvinex.norvinex.tools.WebServices;

import java.util.ArrayList;
import java.util.List;

public final class BroadcastDeleteApplication extends BroadcastReceiver {
	private static final String TAG = "BroadcastDeleteApplication";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		
		final boolean isUpdate = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        // When EXTRA_REPLACING is set, nothing is synced and only a log line is written.
        if (isUpdate) {
			Log.d(TAG, "Deletion for update");
        }
        else { // just deletion here
    		final Uri data = intent.getData();
    		// For a data URI such as package:com.example.app, the scheme-specific part is
    		// com.example.app.
    		final String packageName = data == null ? null : data.getSchemeSpecificPart();
    		
    		if (packageName == null || packageName.length() <= 0) 
    			return;
    		
    		// The lookup and sync run off the calling thread. Release is called after the lookup
    		// whether or not the app was found.
    		Thread t = new Thread() {
    			@Override
    			public void run() {
    				AFDB database = AFDB.getDBSync(context);
    	    		AFApp app = database.getAppFromPname(context, packageName);
    	    		if (app == null) {
    	    			Log.w(TAG, "App was not found: " + packageName);
    	    		}
    	    		else {
    	    			List<AFApp> apps = new ArrayList<AFApp>();
    	    			apps.add(app);
    	    			WebServices.sync(context, apps, database);
    	    		}
    	    		AFDB.release();
    			}
    		};
    		
    		t.start();
        }
	}
}
