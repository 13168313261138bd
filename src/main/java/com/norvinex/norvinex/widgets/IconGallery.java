/*
 * A Gallery that waits 700 ms after the user lifts a finger and then asks the host
 * AFDetailActivity to refresh its app info. The Timer fires on its own thread, and mHandler posts
 * mRunnable back to the thread that built the view. setHost must be called before the first
 * touch-up.
 */
package com.norvinex.norvinex.widgets;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

import com.norvinex.norvinex.AFDetailActivity;

import java.util.Timer;
import java.util.TimerTask;

public final class IconGallery extends Gallery {

	private AFDetailActivity		mHost;

	private Handler		mHandler = new Handler();
	private Timer		mTimer = new Timer();
	private TimerTask	mTimerTask = null;

	/**
	 * Runs on the handler's thread and calls mHost.initAppInfo(null).
	 */
	private Runnable	mRunnable = new Runnable() {

		@Override
		public void run() {
			mHost.initAppInfo(null);
		}
	};

	public IconGallery(Context ctx, AttributeSet attrSet) {
		super(ctx, attrSet);

		setCallbackDuringFling(false);
	}

	public void setHost(AFDetailActivity host) { mHost = host; }

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Any touch cancels the pending refresh, so only the last touch-up in a burst triggers it.
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			mTimerTask = new TimerTask() {

				@Override
				public void run() {
					mHandler.post(mRunnable);
				}
			};

			mTimer.schedule(mTimerTask, 700);
		}

		return super.onTouchEvent(event);
	}

	/** Ends the timer's thread with the screen. */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// A cancelled Timer drops its pending tasks and rejects any new schedule call.
		mTimer.cancel();
	}

	/**
	 * Returns false without calling super, so the Gallery's own fling scrolling never runs.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
}
