/*
 * Keeps one helper per Context in a weak map, so that a screen's onCreate and onDestroy bind and
 * unbind AllJoynService once. onCreate binds through the application context with BIND_AUTO_CREATE
 * and records whether binding succeeded. onDestroy unbinds only if bound, then drops the helper
 * from the map.
 */
package com.norvinex.norvinex.alljoyn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps AllJoynService bound for each screen between its onCreate and onDestroy.
 */
public final class AllJoynServiceHelper {

	/**
	 * The weak keys let a finished screen's helper be collected even if onDestroy never ran; all
	 * access holds the class lock.
	 */
	private static final Map<Context, AllJoynServiceHelper> sInstances = new WeakHashMap<Context, AllJoynServiceHelper>();

	private final Context mContext;
	private boolean mBound = false;

	/**
	 * Both callbacks are empty: the binding only keeps the service running.
	 */
	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) { }
		public void onServiceDisconnected(ComponentName name) { }
	};

	private AllJoynServiceHelper(Context c) {
		mContext = c;
	}

	public static synchronized AllJoynServiceHelper getInstance(Context c) {
		AllJoynServiceHelper h = sInstances.get(c);
		if (h == null) {
			h = new AllJoynServiceHelper(c);
			sInstances.put(c, h);
		}
		return h;
	}

	public void onCreate() {
		// A repeated onCreate does nothing; if bindService returns false, mBound stays false and
		// the next onCreate tries again.
		if (!mBound)
			mBound = mContext.getApplicationContext().bindService(new Intent(mContext, AllJoynService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * A screen that never called onCreate unbinds nothing.
	 */
	public void onDestroy() {
		if (mBound) {
			mContext.getApplicationContext().unbindService(mConnection);
			mBound = false;
		}
		synchronized (AllJoynServiceHelper.class) {
			// The helper is removed even when it was never bound, so the next getInstance for this
			// context builds a new one.
			sInstances.remove(mContext);
		}
	}
}
