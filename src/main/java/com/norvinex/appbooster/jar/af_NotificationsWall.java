/*
 * Builds the wall inside a full-screen translucent Dialog whose view holds a list of notifications
 * and a web view; vs and bvs switch between child 0 (the list and its buttons) and child 1 (a
 * page). The list rows come from af_NotificationsManager.getNotifications through
 * af_NotificationAdapter. The manager is told when the wall closes and asked to recount whenever
 * rows may have changed read state. Page JavaScript talks back through the adapter's interface,
 * which sends messages to mHandler on the main looper.
 */
package com.norvinex.appbooster.jar;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norvinex.appbooster.jar.tools.af_List;
import com.norvinex.appbooster.jar.tools.af_Network;
import com.norvinex.appbooster.jar.tools.af_db;
import com.norvinex.appbooster.jar.tools.af_lang;
import com.norvinex.appbooster.jar.xml.af_xml_notificationswall;

/**
 * The notifications wall over an activity: the list of notifications, a web view for a page or the
 * feedback form, and its buttons. Pages call window.af_wall.close() to close it.
 */
class af_NotificationsWall implements af_Config {
	enum MODE { WEBVIEW, FEEDBACK }
	static final String JS_NAME = "af_wall";
	
	private final Activity mActivity;
	final af_xml_notificationswall mView;
	private final af_List mNotifications = new af_List();
	private final af_NotificationAdapter mAdapter;
	private final Dialog mDialog;
	/**
	 * The JavaScript interface gets this handler, so calls arriving from the web view's background
	 * thread close the dialog on the main looper; only a Bundle whose action is close does
	 * anything.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if ("close".equals(msg.getData().getString("action"))) close(true);
		}
	};
	
	af_NotificationsWall(final Activity a, af_InAppActionManager m) {
		mActivity = a;
		mView = new af_xml_notificationswall(a);
		mAdapter = new af_NotificationAdapter(a, mNotifications, m);
		mAdapter.setParent(this);
		mView.lv.setAdapter(mAdapter);
		// Registered for every page, but swich turns JavaScript on only for the feedback form, so
		// only that form can call it.
		mView.wv.addJavascriptInterface(mAdapter.new JavaScriptInterface(mHandler), JS_NAME);
		mView.wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView v, String url) {
				// Hides the progress bar that swich showed when loading began.
				mView.pb.setVisibility(View.GONE);
			}
		});
		mView.tv_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close(true);
			}
		});
		mView.tv_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});
		mView.tv_send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				swich(MODE.FEEDBACK, af_Network.tweakUrl(a, APPBOOSTER_FEEDBACK_URL, null, 0),
						af_lang.getInstance(a).getLocalizedString("SENDFEEDBACK"));
			}
		});
		mView.tv_clear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The database marks everything read off the UI thread; the list refresh and the
				// recount run in onPostExecute, on the main thread, after the write.
				new af_db.setEventAllReadAsyncTask() {
					@Override
					protected void onPostExecute(Void r) {
						refresh();
						af_NotificationsManager.getInstance().updateUICount(true);
					}
				}.execute(a);
			}
		});
		
		mDialog = new Dialog(a, android.R.style.Theme_Translucent_NoTitleBar);
		mDialog.setContentView(mView);
		mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface d, int keyCode, KeyEvent e) {
				// Back on a page returns to the list
				if (keyCode != KeyEvent.KEYCODE_BACK || mView.vs.getDisplayedChild() == 0) return false;
				// Both key-down and key-up are consumed, but only key-up steps back, so one press
				// moves back once.
				if (e.getAction() == KeyEvent.ACTION_UP) back();
				return true;
			}
		});
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				// Rows shown during this session are recorded as events whenever the dialog goes
				// away, whatever closed it.
				mAdapter.getPrintables().save(a);
				af_NotificationsManager.getInstance().wallClosed(af_NotificationsWall.this);
			}
		});
		// Fills the list before show(), so the wall opens populated.
		refresh();
	}
	
	void show() {
		mDialog.show();
	}
	
	void refresh() {
		// Cleared and refilled in place because the adapter holds this same list object.
		mNotifications.clear();
		mNotifications.addAll(af_NotificationsManager.getInstance().getNotifications(mActivity, false));
		mAdapter.notifyDataSetChanged();
	}
	
	void setCount(int count) {
		// Only while the list is showing; on a page the title area holds the page's title.
		if (mView.vs.getDisplayedChild() == 0) {
			mView.tv_notifications.setText(af_lang.getInstance(mActivity).getLocalizedString("NOTIFICATIONS") + " (" + count + ")");
		}
	}
	
	/**
	 * Shows url in the web view under title; only the feedback form may run JavaScript.
	 */
	void swich(MODE mode, String url, String title) {
		mView.wv.getSettings().setJavaScriptEnabled(mode == MODE.FEEDBACK);
		mView.pb.setVisibility(View.VISIBLE);
		mView.wv.loadUrl(url);
		mView.tv_notifications.setText(title);
		// Switches both the content and the button bar to the page state; back() returns both to
		// child 0.
		mView.vs.setDisplayedChild(1);
		mView.bvs.setDisplayedChild(1);
	}
	
	void back() {
		// Stops loading so a slow page does not keep running behind the list.
		mView.wv.stopLoading();
		mView.vs.setDisplayedChild(0);
		mView.bvs.setDisplayedChild(0);
		// Redraws the rows, which may have become read while a page was open.
		mAdapter.notifyDataSetChanged();
		af_NotificationsManager.getInstance().updateUICount(true);
	}
	
	/**
	 * With updateCount, the overlay buttons are recounted at once.
	 */
	void close(boolean updateCount) {
		mDialog.dismiss();
		// The count is refreshed without touching the title of the wall being dismissed.
		if (updateCount) af_NotificationsManager.getInstance().updateUICount(false);
	}
}
