/*
 * Handles a fresh package install. For non-replacing events it builds an AFApp from the installed
 * package's PackageInfo, marks it NEW and registers it with StorageManager. Then, on a background
 * thread, it stores the app in AFDB and syncs it through WebServices before releasing the
 * database.
 */
package com.norvinex.norvinex.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.norvinex.norvinex.data.AFApp;
import com.norvinex.norvinex.data.AFDB;
import com.norvinex.norvinex.tools.StorageManager;
import com.norvinex.norvinex.tools.WebServices;

import java.util.ArrayList;
import java.util.List;

public class BroadcastInstallApplication extends BroadcastReceiver {
	private static final String TAG = "BroadcastInstallApplication";
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		boolean isUpdate = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        if (isUpdate) {
			Log.d(TAG, "Installation for update");
        }
        else { // only installation here
        	final Uri data = intent.getData();
    		final String packageName = data == null ? null : data.getSchemeSpecificPart();
    		
    		// A missing or empty package name ends handling before any lookup.
    		if (packageName == null || packageName.length() <= 0) 
    			return;
    		
    		final List<AFApp> appList = new ArrayList<AFApp>();

    		try {
    			AFApp obj = new AFApp(context, context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA));
    			obj.status = AFApp.STATUS.NEW;
    			
    			StorageManager sm = StorageManager.getStorageManager(context);
    			sm.addApplication(context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA).applicationInfo, obj);
    			appList.add(obj);
    		}
    		catch (PackageManager.NameNotFoundException e) {
    			// If the package can't be found, appList stays empty, yet the thread below still
    			// runs insert and sync on that empty list.
    			Log.e(TAG, "Package " + packageName + " not found");
    		}
    		
    		// appList is filled before start, so the thread sees the finished list. Insert runs
    		// before sync, and release runs last.
    		Thread t = new Thread() {
    			@Override
    			public void run() {
    				AFDB DB = AFDB.getDBSync(context);
    		        DB.insertOrUpdateApps(appList);
    		        WebServices.sync(context, appList, DB);
    		        AFDB.release();
    			}
    		};
    		
    		t.start();
    		
        }
	}
}
