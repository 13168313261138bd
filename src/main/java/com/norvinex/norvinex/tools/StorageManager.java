/*
 * Singleton that holds the installed apps whose manifest allows external install but that are
 * still on internal storage. It walks the user through their settings screens one at a time.
 * addApplication classifies each app and removes duplicates by package name. showDialog resets the
 * cursor mNext and calls launchSettings. Each call opens one screen and advances mNext, so calling
 * it again, for example on the result for request 4221, continues through the list. The list and
 * the cursor are read and changed only under the instance lock.
 */
package com.norvinex.norvinex.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.norvinex.norvinex.R;
import com.norvinex.norvinex.data.AFApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the installed apps that can be moved to the SD card, and walks the user through the
 * system settings screen of each one ("Move all").
 */
public final class StorageManager {

	private static final int REQUEST = 4221;

	private static StorageManager sInstance = null;

	private final Context mContext;
	private List<AFApp> mApps = new ArrayList<AFApp>();
	/**
	 * Index of the next app whose settings screen launchSettings opens.
	 */
	private int mNext = 0;

	private StorageManager(Context c) {
		// Only the application context is kept, so the singleton holds no activity.
		mContext = c.getApplicationContext();
	}

	public static synchronized StorageManager getStorageManager(Context c) {
		if (sInstance == null)
			sInstance = new StorageManager(c);
		return sInstance;
	}

	public synchronized void reset() {
		mApps.clear();
		mNext = 0;
	}

	/**
	 * Sets app.movableOnSD to 1 when the app may live on the SD card but is still on the phone,
	 * and keeps it in the list.
	 */
	public synchronized void addApplication(ApplicationInfo ai, AFApp app) {
		// The flag is set on the caller's AFApp even when the app is not kept.
		app.movableOnSD = isMovable(ai) ? 1 : 0;
		// The loop runs backward so that removals do not shift entries it has yet to check; a
		// re-added app replaces its old entry, and one that is no longer movable is only dropped.
		for (int i = mApps.size() - 1; i >= 0; i--) {
			if (mApps.get(i).pname.equals(app.pname))
				mApps.remove(i);
		}
		if (app.movableOnSD == 1)
			mApps.add(app);
	}

	private boolean isMovable(ApplicationInfo ai) {
		// System apps never qualify, and any nonzero Reflect.tryGetStorage result rules an app out
		// here, while launchSettings skips those returning 1.
		if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || Reflect.tryGetStorage(ai.flags) != 0)
			return false;
		try {
			int location = mContext.getPackageManager().getPackageInfo(ai.packageName, 0).installLocation;
			// Only the auto and prefer-external install locations count; a package that is no
			// longer installed counts as not movable.
			return location == PackageInfo.INSTALL_LOCATION_AUTO || location == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public synchronized void setAppsMovableOnSD(List<AFApp> apps) {
		// The list is copied in, and getAppsMovableOnSD copies it out, so callers never hold the
		// list this class changes under its lock.
		mApps = new ArrayList<AFApp>(apps);
	}

	public synchronized List<AFApp> getAppsMovableOnSD() {
		return new ArrayList<AFApp>(mApps);
	}

	/**
	 * Explains the steps, then opens the settings screen of the first movable app.
	 */
	public void showDialog(final Activity a) {
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setTitle(R.string.managestorage);
		builder.setMessage(R.string.storagetuto);
		builder.setPositiveButton(R.string.MoveAll, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				synchronized (StorageManager.this) {
					// Move all always restarts from the first app.
					mNext = 0;
				}
				launchSettings(a);
			}
		});
		builder.setNegativeButton(R.string.Later, null);
		builder.show();
	}

	/**
	 * Opens the settings screen of the next app still on the phone, for request 4221.
	 *
	 * @return true once no app is left, so that the caller reloads the apps
	 */
	public synchronized boolean launchSettings(Activity a) {
		// Apps that now return 1 or are uninstalled are skipped without a screen. Example: with
		// [A, B, C] and B uninstalled, the first call opens A (mNext 1), the second skips B and
		// opens C (mNext 3), and the third returns true.
		while (mNext < mApps.size()) {
			AFApp app = mApps.get(mNext++);
			try {
				ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(app.pname, 0);
				if (Reflect.tryGetStorage(ai.flags) == 1)
					continue;
			} catch (PackageManager.NameNotFoundException e) {
				continue;
			}
			Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + app.pname));
			// mNext already points past this app, so the next call continues after it.
			a.startActivityForResult(i, REQUEST);
			return false;
		}
		return true;
	}
}
