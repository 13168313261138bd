/*
 * Builds the share for one app: a short link made from the app id, and a message made of the
 * localized send_short text, the title and the link. getIntent reports the share to the backend on
 * its own thread, then branches on the type. For the three social types it prefers the service's
 * installed app, checked by hasApp through the package manager, and otherwise falls back to a web
 * share URL. Email and the generic text share open a chooser at once.
 */
package com.norvinex.norvinex.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.norvinex.norvinex.R;
import com.norvinex.norvinex.data.AFApp;

/**
 * Shares an app to Facebook, Google+, Twitter, by e-mail or to any app that takes text.
 */
public final class SharingTool {

	private static final String LINK_FORMAT = "http://share.example/+%s";
	private static final String SHARE_FORMAT = "%s %s %s (via @examplesharer)";

	/**
	 * Each type carries the package of its own app, if it has one.
	 */
	public enum shortType {
		/**
		 * pname is null for EMAIL and OTHERS, and setPackage(null) clears any package, so hasApp
		 * matches any capable app for them.
		 */
		FB("com.facebook.katana"), GP("com.google.android.apps.plus"), TW("com.twitter.android"), EMAIL(null), OTHERS(null);

		final String pname;

		shortType(String pname) { this.pname = pname; }
	}

	private SharingTool() { }

	/**
	 * Whether an installed app can take this kind of share.
	 */
	public static boolean hasApp(Activity a, shortType t) {
		// Email is tested with a mailto SENDTO intent; every other type uses an empty text/plain
		// SEND intent limited to the type's package.
		Intent i = (t == shortType.EMAIL) ? new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")) : sendIntent("");
		i.setPackage(t.pname);
		return !a.getPackageManager().queryIntentActivities(i, 0).isEmpty();
	}

	/**
	 * For FB, GP and TW, returns the intent that shares the app: their own app when installed,
	 * else their web page. For EMAIL and OTHERS, starts the share itself.
	 */
	public static Intent getIntent(final Activity a, shortType t, final AFApp app, View anchor) {
		final String link = String.format(LINK_FORMAT, app.id);
		// Example: for title T and id 42, the message is the send_short text, then T, then the
		// link built from 42, then the via tag.
		final String message = String.format(SHARE_FORMAT, a.getString(R.string.send_short), app.title, link);

		// The report starts before the switch, so it runs for every type, and the caller does not
		// wait for the network call.
		new Thread() {
			@Override
			public void run() {
				WebServices.addAppToShare(a, app.id);
			}
		}.start();

		switch (t) {
			case FB:
				return appOrWeb(a, t, message, "https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(link));
			case GP:
				return appOrWeb(a, t, message, "https://plus.google.com/share?url=" + Uri.encode(link));
			case TW:
				// The tweet URL carries the whole message, while the FB and GP URLs carry only the
				// encoded link.
				return appOrWeb(a, t, message, "https://twitter.com/intent/tweet?text=" + Uri.encode(message));
			case EMAIL:
			{
				Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
				mail.putExtra(Intent.EXTRA_SUBJECT, a.getString(R.string.send_email_subject, app.title));
				mail.putExtra(Intent.EXTRA_TEXT, a.getString(R.string.send_email_top) + "\n\n" + app.title + "\n" + link
						+ "\n\n" + a.getString(R.string.send_email_bottom));
				a.startActivity(Intent.createChooser(mail, a.getString(R.string.Share)));
				// EMAIL and OTHERS return an intent that has already been started; starting it
				// again would open a second share.
				return mail;
			}
			default:
			{
				Intent send = sendIntent(message);
				a.startActivity(Intent.createChooser(send, a.getString(R.string.shareapp)));
				return send;
			}
		}
	}

	private static Intent sendIntent(String message) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, message);
		return i;
	}

	private static Intent appOrWeb(Activity a, shortType t, String message, String url) {
		if (hasApp(a, t))
			return sendIntent(message).setPackage(t.pname);
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}
}
