/*
 * Handles an app update broadcast by taking the package name after the colon in the intent's data
 * string and skipping the com.norvinex.norvinex package itself. For any other package it builds an
 * AFApp marked UPD, registers it with StorageManager, then stores and syncs it on a background
 * thread.
 */
package com.norvinex.norvinex.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.norvinex.norvinex.data.AFApp;
import com.norvinex.norvinex.data.AFDB;
import com.norvinex.norvinex.tools.StorageManager;
import com.norvinex.norvinex.tools.WebServices;

import java.util.ArrayList;

public class BroadcastUpdateApplication extends BroadcastReceiver {
	private static final String TAG = "BroadcastUpdateApplication";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.d(TAG, "Application is currently updated");
		final String dataString = intent.getDataString();
		
		final ArrayList<AFApp> appList = new ArrayList<AFApp>();
		
		try {
			// For package:com.example.app, split(":")[1] gives com.example.app. The same split is
			// repeated below for each lookup.
			if (dataString.split(":")[1].equals("com.norvinex.norvinex")) {
				return;
			}
			
			AFApp obj = new AFApp(context, context.getPackageManager().getPackageInfo(dataString.split(":")[1], PackageManager.GET_META_DATA));
			// UPD replaces the NEW status that the constructor sets.
			obj.status = AFApp.STATUS.UPD;
			
			StorageManager sm = StorageManager.getStorageManager(context);
			sm.addApplication(context.getPackageManager().getPackageInfo(dataString.split(":")[1], PackageManager.GET_META_DATA).applicationInfo, obj);
			appList.add(obj);
		}
		catch (PackageManager.NameNotFoundException e) {
			// If the package is missing, the list stays empty but the thread still runs.
			Log.e(TAG, "Package " + dataString + " not found");
		}
		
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
