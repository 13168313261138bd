/*
 * Rebuilds the StorageManager from the packages in m.AppList and fills mStream with the apps that
 * can be moved to the SD card. onPreExecute runs on the UI thread: it resets the manager, marks
 * the stream as loading and shows a loading title. doInBackground then looks up each package's
 * ApplicationInfo. onPostExecute either drops the stream or titles it with the number of movable
 * apps.
 */
package com.norvinex.norvinex.tasks;

import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.norvinex.norvinex.R;
import com.norvinex.norvinex.data.AFApp;
import com.norvinex.norvinex.data.AFStream;
import com.norvinex.norvinex.tools.StorageManager;

/*
 * Classe qui recharge le StorageManager avec les applications installées et affiche celles déplaçables sur la carte SD
 */
class RefreshStorageLocalApplicationAsyncTask extends AsyncTask<Void, Void, Void> {
	final MyAppsManager m;
	final AFStream mStream;
	public RefreshStorageLocalApplicationAsyncTask(MyAppsManager mm, AFStream mStream) {
		this.m = mm;
		this.mStream = mStream;
	}

	private static String TAG = "RefreshStorageLocalApplicationAsyncTask";

	@Override
	protected Void doInBackground(Void... params) {
		for(AFApp app : m.AppList) {
			try {
				// A package that is no longer installed throws NameNotFoundException and is
				// skipped, so the loop goes on with the remaining apps.
				StorageManager.getStorageManager(m.c).addApplication(m.c.getPackageManager().getApplicationInfo(app.pname,PackageManager.GET_META_DATA), app);
			} catch (PackageManager.NameNotFoundException e) {}
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		mStream.loading = true;
		// The reset runs before doInBackground starts adding apps, so the manager holds only
		// entries from this run.
		StorageManager.getStorageManager(m.c).reset();
		mStream.title = m.c.getString(R.string.Loadingdddot);
		m.mStreamsAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPostExecute(Void result) {
		mStream.loading = false;
		mStream.cells = StorageManager.getStorageManager(m.c).getAppsMovableOnSD();
		// When there is nothing to move (a null or empty list), the stream is removed from the
		// adapter instead of being shown empty.
		if(mStream.cells == null || mStream.cells.isEmpty()) {
			m.mStreamsAdapter.removeStream(mStream);
		} else {
			// For example, 3 movable apps give the Canbemoved string formatted with 3.
			mStream.title = m.c.getString(R.string.Canbemoved,mStream.cells.size());
			m.mStreamsAdapter.notifyDataSetChanged();
		}
	}
}
