/*
 * Posts status-bar notifications whose tap target depends on a one-letter type, and cancels
 * notifications by string key. displayNotification builds the target intent, wraps it in a
 * PendingIntent, plays sound only when the previous notification time stored in shared preferences
 * is more than ten seconds old, and takes an id from the shared counter num when none is given.
 * hideFacebookShare looks a key up in ids and cancels the notification id found there.
 */
package com.norvinex.norvinex.tools;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.norvinex.norvinex.Config;
import com.norvinex.norvinex.DefaultActivity;

import java.util.HashMap;
import java.util.Map;

public class AFNotifications {

	/**
	 * Next automatically assigned notification id, starting at 100; the same value is used as the
	 * PendingIntent request code.
	 */
	public static int num = 100;
	public static Map<String, Integer> ids = new HashMap<String, Integer>();

	public static void hideFacebookShare(Context c, String id) {
		// A key with no entry gives null and nothing is cancelled.
		Integer myid = ids.get(id);
		if (myid != null) {
			NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(myid);
		}
	}

	public static void displayNotification(Context context, String atype, String appTitle, String message, String pname, String gid, String cid, int nid) {
		String ns = Context.NOTIFICATION_SERVICE;
		Intent notificationIntent = null;
		int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP;
		// "n" opens DefaultActivity reusing an instance already on top; "a" and "m" open a URI
		// under the configured intent scheme; "m" without cid, or any other type, leaves the
		// intent null so nothing is posted.
		if (atype.equals("n")) {
			notificationIntent = new Intent(context, DefaultActivity.class);
			flags = flags | Intent.FLAG_ACTIVITY_SINGLE_TOP;
		} else if (atype.equals("a")) {
			notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.getString("intent_scheme") + "://pname/" + pname + "/" + cid));
		} else if (atype.equals("m")) {
			if (cid != null) {
				notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.getString("intent_scheme") + "://getapps/" + pname + "/" + gid + "/" + cid));
			}
		}
		
		if (notificationIntent != null) {
			notificationIntent.setFlags(flags);
			PendingIntent contentIntent = PendingIntent.getActivity(context, num, notificationIntent, 0);
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
			int icon = Config.getInteger("iconn");

			long when = System.currentTimeMillis();

			Notification notification = new Notification(icon, appTitle, when);

			notification.setLatestEventInfo(context, appTitle, message, contentIntent);

			// Make this notification automatically dismissed when the user
			// touches it
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			
			SharedPreferences settings =
					context.getSharedPreferences(Config.getString("PREFS_NAME"), Context.MODE_PRIVATE);
			
			// A missing value reads as 0, so the first notification makes a sound. Example:
			// previous at 1000 ms and now 8000 ms differ by 7000, which is not over 10000, so it
			// stays silent; at 12000 ms the gap is 11000 and it sounds.
			long last = settings.getLong("lastBN", 0);
			if(when - last > 10000) {
				// make noise only if the last notification is more than 10 seconds old
				notification.defaults |= Notification.DEFAULT_SOUND;

			}
			
			SharedPreferences.Editor editor = settings.edit();
			
			// The time is saved whether or not this notification made a sound, so a steady stream
			// arriving under ten seconds apart stays silent after the first.
			editor.putLong("lastBN", when);
			
			
			editor.commit(); 
			
			

			
			// make vibrating anyway
			notification.defaults |= Notification.DEFAULT_VIBRATE;

			// Zero means no id was supplied: num is taken and then incremented, so each such
			// notification gets its own id and does not replace the previous one, while a non-zero
			// nid replaces any notification already posted under that id.
			if (nid == 0) {
				nid = num;
				num++;
			}
			mNotificationManager.notify(nid, notification);

		}
	}
}
