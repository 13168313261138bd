/*
 * Fills MyAppsManager's app list and its database in the background, then starts MyAppsAsyncTask
 * when done. Stored apps are loaded first. With fewer than two, installed packages are scanned;
 * otherwise stored apps that are still installed are registered again with StorageManager. The
 * list is then written back to the database and passed to WebServices.sync, and the returned mode
 * is always LOCAL.
 */
package com.norvinex.norvinex.tasks;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.norvinex.norvinex.Config;
import com.norvinex.norvinex.data.AFApp;
import com.norvinex.norvinex.tools.StorageManager;
import com.norvinex.norvinex.tools.WebServices;

import java.util.ArrayList;
import java.util.List;

/**
 * This task will read and initialize all information about your installed
 * applications
 */
final class LoadingLocalApplicationAsyncTask extends AsyncTask<MyAppsManager, Void, LoadingLocalApplicationAsyncTask.MODE> {

	private MyAppsManager mAppsMngr;
	private static String TAG = "LoadingLocalApplicationAsyncTask";

	enum MODE {
		LOCAL, REMOTE
	}

	protected void onPreExecute() { }

	@Override
	protected MODE doInBackground(MyAppsManager... params) {
		mAppsMngr = params[0];
		final Context c = mAppsMngr.c;
		// Cleared first so a repeated run does not keep old entries next to the database copy.
		mAppsMngr.AppList.clear();
		// get all apps from DB
		mAppsMngr.AppList.addAll(mAppsMngr.DB.getAllApps(c));
		Log.i(TAG, "lookup in DB done");

		final MODE ret = MODE.LOCAL;
		final PackageManager packageMngr = c.getPackageManager();
		final StorageManager storageMngr = StorageManager.getStorageManager(c);

		// first time installation, no application in the DB
		if (mAppsMngr.AppList.size() < 2) {
			Log.i(TAG, "no apps found in DB (first launch), scan");
			final List<String> blacklist = (List<String>) Config.getObject("Blacklist");
			final List<String> whitelist = (List<String>) Config.getObject("Whitelist");
			storageMngr.reset();
			final List<ApplicationInfo> apps = packageMngr.getInstalledApplications(PackageManager.GET_META_DATA);

			final ArrayList<String> tmplist = new ArrayList<String>();
			for (ApplicationInfo appinfo : apps) {
				try {
					// dont display system apps
					if (((appinfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) && ((appinfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)
						|| appinfo.packageName.startsWith("com.android.")
						// dont display blacklisted packages
						|| blacklist.contains(appinfo.packageName))
						if (!whitelist.contains(appinfo.packageName))
								continue;

					// Packages reaching here passed the filter above. Because && binds tighter
					// than ||, a package is skipped when it is a never-updated system app, starts
					// with com.android. or is blacklisted, unless the whitelist names it.
					AFApp temp = new AFApp(c, packageMngr.getPackageInfo(appinfo.packageName,
						PackageManager.GET_META_DATA));
					Log.d(TAG, "Package found : " + temp.pname);
					// tmplist holds each package name once, so a name seen twice is added to
					// storage and to the list only the first time.
					if (!tmplist.contains(temp.pname)) {
						storageMngr.addApplication(appinfo, temp);
						mAppsMngr.AppList.add(temp);
						tmplist.add(temp.pname);
					}
				} catch (PackageManager.NameNotFoundException e) {
					// A package removed between listing and lookup is skipped.
					Log.e(TAG, "Package not found : " + e);
					continue;
				}

			}

			Log.e(TAG, "inserting new apps");

		} else {
			for (AFApp appinfo : mAppsMngr.AppList) {
				try {
					// Stored apps that are no longer installed stay in AppList but are not
					// registered with StorageManager.
					ApplicationInfo ai = packageMngr.getApplicationInfo(appinfo.pname, PackageManager.GET_META_DATA);
					storageMngr.addApplication(ai, appinfo);
				}
				catch (PackageManager.NameNotFoundException e) {
					// this app is not installed anymore
					continue;
				}
			}
		}

		// Runs on both paths, so newly scanned apps are saved and stored ones are rewritten before
		// the sync.
		mAppsMngr.DB.insertOrUpdateApps(mAppsMngr.AppList);
		Log.i(TAG, "found " + mAppsMngr.AppList.size() + " in the DB");

		WebServices.sync(c, mAppsMngr.AppList, mAppsMngr.DB);

		return ret;
	}

	@Override
	protected void onPostExecute(MODE mode) {
		// Starting the task here runs the MyApps fetch only after the local list and database are
		// ready.
		mAppsMngr.myapps = new MyAppsAsyncTask();
		mAppsMngr.myapps.execute(mAppsMngr);
	}
}
