/*
 * Keeps one process-wide instance that, once start() has been called and a Context attached, posts
 * mPoll on the main looper every five minutes. Each poll runs on a new thread that uploads events,
 * merges the server's notifications with the stored read state and writes them, then posts back to
 * the main thread to recount. The recount filters the stored unread notifications and subtracts
 * rows already marked read on an open wall. It pushes the number into every registered overlay
 * button, the wall's title and every CountDrawable, which reads mCount when drawn. setSmallOverlay
 * and show attach the application Context first, so polling that start() asked for before any
 * Context existed begins then.
 */
package com.norvinex.appbooster.jar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckedTextView;

import com.norvinex.appbooster.jar.tools.af_JSONNotifications;
import com.norvinex.appbooster.jar.tools.af_List;
import com.norvinex.appbooster.jar.tools.af_Network;
import com.norvinex.appbooster.jar.tools.af_Notification;
import com.norvinex.appbooster.jar.tools.af_Printables;
import com.norvinex.appbooster.jar.tools.af_db;
import com.norvinex.appbooster.jar.tools.af_lang;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONException;

/**
 * Runs the SDK: polls the server for notifications, keeps the unread count on the overlay buttons
 * and on the badge, and opens the notifications wall.
 */
public final class af_NotificationsManager implements af_Config {
	private static final String TAG = "af_NotificationsManager";
	
	static final String POLL_URL = APPBOOSTER_GENERIC_DIR + "notifications/poll.php?t=[SDKTOKEN]&did=[DID]";
	static final String EVENTS_URL = APPBOOSTER_GENERIC_DIR + "events/upload.php";
	/**
	 * 5 * 60 * 1000 = 300000 ms. The delay is counted from the moment a poll thread is started,
	 * since pollNow returns before the poll has finished.
	 */
	private static final long POLL_INTERVAL = 5 * 60 * 1000;
	
	private static final af_NotificationsManager sThis = new af_NotificationsManager();
	/**
	 * Read by mPoll after each run to decide whether to re-post itself, so pause() ends the chain
	 * even when a run is already under way.
	 */
	private static boolean sStarted = false;
	
	/**
	 * Main-looper handler: poll scheduling and the recount after a poll run on the UI thread,
	 * which the view updates in updateUICount need.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Weak keys let overlay buttons of finished activities drop out of the set without explicit
	 * removal; updateUICount iterates whatever is left.
	 */
	final Set<CheckedTextView> mOverlays = Collections.newSetFromMap(new WeakHashMap<CheckedTextView, Boolean>());
	final af_InAppActionManager mInAppActions = new af_InAppActionManager();
	private Context mContext = null;
	private af_NotificationsWall mWall = null;
	/**
	 * Volatile because the poll thread clears it in its finally block while the main thread tests
	 * it in pollNow; it keeps at most one poll thread running.
	 */
	private volatile boolean mPolling = false;
	/**
	 * The last unread count computed by updateUICount; CountDrawable.draw reads it, so a badge
	 * shows a new value only when it is redrawn.
	 */
	private int mCount = 0;
	
	private final Runnable mPoll = new Runnable() {
		public void run() {
			pollNow();
			if (sStarted) mHandler.postDelayed(this, POLL_INTERVAL);
		}
	};
	
	private af_NotificationsManager() {
	}
	
	public static af_NotificationsManager getInstance() {
		return sThis;
	}
	
	/**
	 * Debug logs are on with: adb shell setprop log.tag.af_NotificationsManager DEBUG
	 */
	public static boolean isLoggingEnabled() {
		return Log.isLoggable(TAG, Log.DEBUG);
	}
	
	/**
	 * Polls now and then every POLL_INTERVAL; without a Context yet, from the first one given.
	 */
	public static void start() {
		sStarted = true;
		// Removing first keeps repeated start() calls from stacking several poll chains on the
		// handler.
		sThis.mHandler.removeCallbacks(sThis.mPoll);
		// Without a Context there is nothing to poll with; attach() calls start() again once the
		// first Context arrives.
		if (sThis.mContext != null) sThis.mHandler.post(sThis.mPoll);
	}
	
	public static void pause() {
		sStarted = false;
		sThis.mHandler.removeCallbacks(sThis.mPoll);
	}
	
	/**
	 * On the application's first Context: loads the dictionary, gives the filters the device's
	 * values and starts a poll that start() left pending.
	 */
	private void attach(Context c) {
		// Comparing application Contexts sends every later call, from any activity of the same
		// app, back from here, so the setup runs once per application Context.
		if (mContext == c.getApplicationContext()) return;
		mContext = c.getApplicationContext();
		af_lang.init(mContext);
		// The language and SDK level are stored under the keys lang and sdk in
		// af_CustomFilterManager, the same manager getNotifications asks which notifications to
		// show.
		af_CustomFilterManager.getInstance().put("lang", Locale.getDefault().getLanguage());
		af_CustomFilterManager.getInstance().put("sdk", Build.VERSION.SDK_INT);
		if (sStarted) start();
	}
	
	private void pollNow() {
		// A poll still running from the previous tick makes this one be skipped rather than
		// queued.
		if (mPolling) return;
		mPolling = true;
		// Captured on the main thread, so the worker uses the Context as it was when the poll
		// began.
		final Context c = mContext;
		new Thread(new Runnable() {
			public void run() {
				try {
					poll(c);
				} finally {
					// Cleared in finally, so an exception in poll() does not block every later
					// poll.
					mPolling = false;
				}
				// The recount touches views, so it is posted to the main looper rather than run on
				// this worker thread.
				mHandler.post(new Runnable() {
					public void run() {
						updateUICount(true);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Sends the recorded events, then stores the server's notifications grouped by type under its
	 * type limits.
	 */
	void poll(Context c) {
		// Events go up before the poll. sendEvents clears them only when the server answers, so a
		// failed upload keeps them for the next poll.
		af_Printables.sendEvents(c, EVENTS_URL);
		final String body = af_Network.getRequest(af_Network.tweakUrl(c, POLL_URL, null, 0));
		// getRequest yields null for a failure or a non-2xx status, and an empty body has nothing
		// to parse; in both cases the stored notifications stay as they are.
		if (body == null || body.length() == 0) return;
		final af_db DB = af_db.getDBSync(c);
		try {
			final af_JSONNotifications json = new af_JSONNotifications(body);
			final af_List ns = json.getNotifications(c, DB);
			final af_List stored = DB.getNotifications(c, false);
			// A notification polled again stays read
			for (af_Notification n : ns) {
				// Matching relies on af_Notification's equals between the polled copy and the
				// stored copy.
				final int i = stored.indexOf(n);
				if (i >= 0 && stored.get(i).read) {
					n.read = true;
					// The stored priority is carried over along with the read flag.
					n.priority = stored.get(i).priority;
				}
			}
			// The type limits apply after the read merge, so read notifications still count
			// towards a type's min and can be cut by its max.
			DB.updateBatch(json.getTypeLimits(c).group(ns));
		} catch (JSONException e) {
			// Malformed JSON is logged and dropped; the release in finally still runs.
			Log.e(TAG, "", e);
		} finally {
			af_db.release();
		}
	}
	
	/**
	 * The stored notifications that pass the filters, best first.
	 */
	af_List getNotifications(Context c, boolean onlyUnread) {
		final af_List shown = new af_List();
		final af_db DB = af_db.getDBSync(c);
		try {
			for (af_Notification n : DB.getNotifications(c, onlyUnread)) {
				if (af_CustomFilterManager.getInstance().displayNotification(n)) shown.add(n);
			}
		} finally {
			af_db.release();
		}
		// Sorted after filtering, by af_Notification's natural order, the same order group() uses
		// to choose which notifications of a type to keep.
		Collections.sort(shown);
		return shown;
	}
	
	/**
	 * Recounts the unread notifications into the overlay buttons and, with title, the wall's title.
	 * A row tapped on the wall is read at once, though its database write may not have run yet.
	 */
	void updateUICount(boolean title) {
		// Nothing to count before attach() has run.
		if (mContext == null) return;
		final af_List unread = getNotifications(mContext, true);
		// Example: 5 unread in the database and 2 of them tapped on the open wall gives a count of
		// 3; remove relies on af_Notification's equals to find the database copy.
		final Adapter rows = mWall == null ? null : mWall.mView.lv.getAdapter();
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			if (((af_Notification) rows.getItem(i)).read) unread.remove(rows.getItem(i));
		}
		mCount = unread.size();
		for (CheckedTextView v : mOverlays) {
			v.setText(String.valueOf(mCount));
			// Checked exactly when the count is positive.
			v.setChecked(mCount > 0);
		}
		// show() passes false after opening on the feedback form, so the form's title is not
		// replaced by the count.
		if (title && mWall != null) mWall.setCount(mCount);
	}
	
	/**
	 * The button shows the unread count, is checked while there are unread notifications and opens
	 * the wall (alike on the main screen and on the others).
	 */
	public void setSmallOverlay(final Activity a, CheckedTextView v, boolean main) {
		// Attaching first gives updateUICount a Context, so the button shows a count right away.
		attach(a);
		mOverlays.add(v);
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View b) {
				show(a, false);
			}
		});
		updateUICount(true);
	}
	
	/**
	 * Opens the wall over a; with feedback, on the feedback form.
	 */
	public void show(Activity a, boolean feedback) {
		attach(a);
		// Each call builds a new wall; when an older wall is dismissed later, wallClosed ignores
		// it because mWall no longer matches.
		mWall = new af_NotificationsWall(a, mInAppActions);
		mWall.show();
		if (feedback) {
			mWall.swich(af_NotificationsWall.MODE.FEEDBACK, af_Network.tweakUrl(a, APPBOOSTER_FEEDBACK_URL, null, 0),
					af_lang.getInstance(a).getLocalizedString("SENDFEEDBACK"));
		}
		updateUICount(!feedback);
	}
	
	af_NotificationsWall getNotificationWall() {
		return mWall;
	}
	
	void wallClosed(af_NotificationsWall w) {
		// Only the current wall clears the reference, so closing an older wall does not drop a
		// newer one.
		if (mWall == w) mWall = null;
	}
	
	/**
	 * The unread badge, size dp wide, margin dp from the button's top left corner; it always
	 * draws the current count.
	 */
	public Drawable getDrawableCount(int size, int margin) {
		// Uses the system density; e.g. size 20 and margin 4 at density 2 give m = 8 and a side of
		// 40, so the bounds are (8, 8, 48, 48).
		final float scale = Resources.getSystem().getDisplayMetrics().density;
		final Drawable d = new CountDrawable();
		final int m = (int) (margin * scale + 0.5f);
		d.setBounds(m, m, m + (int) (size * scale + 0.5f), m + (int) (size * scale + 0.5f));
		return d;
	}
	
	/**
	 * Inner class that reads the manager's mCount at draw time; it never invalidates itself, so
	 * the host view must redraw for a new count to appear.
	 */
	private final class CountDrawable extends Drawable {
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private int mAlpha = 255;
		
		@Override
		public void draw(Canvas canvas) {
			// Zero unread draws nothing, which leaves the button's own look.
			if (mCount <= 0) return;
			final Rect b = getBounds();
			mPaint.setColor(Color.RED);
			// setColor resets the paint's alpha to the colour's alpha, so mAlpha is applied again
			// after each setColor.
			mPaint.setAlpha(mAlpha);
			canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), b.width() / 2f, mPaint);
			mPaint.setColor(Color.WHITE);
			mPaint.setAlpha(mAlpha);
			mPaint.setTextAlign(Paint.Align.CENTER);
			mPaint.setTypeface(Typeface.DEFAULT_BOLD);
			// The text is 60% of the bounds' height; e.g. 40 px bounds give 24 px text.
			mPaint.setTextSize(b.height() * 0.6f);
			// Counts above 99 read 99+ so they fit the circle; because ascent is negative,
			// shifting the baseline by half of descent plus ascent centres the glyphs vertically.
			canvas.drawText(mCount > 99 ? "99+" : String.valueOf(mCount), b.exactCenterX(),
					b.exactCenterY() - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
		}
		
		@Override
		public void setAlpha(int alpha) {
			mAlpha = alpha;
		}
		
		@Override
		public void setColorFilter(ColorFilter cf) {
			mPaint.setColorFilter(cf);
		}
		
		@Override
		public int getOpacity() {
			// Translucent, since the corners outside the circle stay see-through and the paint's
			// alpha can be lowered.
			return PixelFormat.TRANSLUCENT;
		}
	}
}
