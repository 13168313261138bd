/*
 * Fetches images on a two-thread pool, caches decoded bitmaps by URL, and hands each bitmap to a
 * Target on the main looper. The Target puts it into an ImageView or into a TextView's compound
 * drawable. A bitmap already in the cache is applied at once on the caller's thread.
 */
package com.norvinex.appbooster.jar.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Loads remote images off the UI thread into views; a read notification's image is dimmed.
 */
public final class af_ImageLoader {
	private static final String TAG = "af_ImageLoader";
	
	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2);
	/**
	 * sizeOf is not overridden, so LruCache counts entries: 32 bitmaps whatever their size.
	 */
	private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(32);
	
	private interface Target {
		void set(Bitmap b);
	}
	
	/**
	 * Puts the image into iv; unless hidden, iv is made visible once the image is there.
	 */
	public static void start(String url, final ImageView iv, final boolean hidden, final boolean read) {
		load(url, new Target() {
			public void set(Bitmap b) {
				iv.setImageBitmap(b);
				// Alpha is set both ways, so a view that was dimmed before goes back to full
				// opacity.
				iv.setAlpha(read ? 0.5f : 1f);
				if (!hidden) iv.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Puts the image, size x size pixels, as the compound drawable of tv in slot (0 left, 1 top,
	 * 2 right, 3 bottom).
	 */
	public static void start(final int size, String url, final TextView tv, final int slot, final boolean read) {
		load(url, new Target() {
			public void set(Bitmap b) {
				final Drawable d = new BitmapDrawable(tv.getResources(), b);
				// setCompoundDrawables uses the drawable's own bounds, so they must be set; size
				// is in pixels.
				d.setBounds(0, 0, size, size);
				// 128 of 255 is about half opacity, matching the 0.5 used for ImageViews.
				if (read) d.setAlpha(128);
				// Replaces only the given slot and keeps the other three drawables.
				final Drawable[] ds = tv.getCompoundDrawables();
				ds[slot] = d;
				tv.setCompoundDrawables(ds[0], ds[1], ds[2], ds[3]);
			}
		});
	}
	
	/**
	 * For a view that is not shown yet: the drawable waits in it.
	 */
	public static void start_hidden(int size, String url, TextView tv, int slot, boolean read) {
		start(size, url, tv, slot, read);
	}
	
	private static void load(final String url, final Target t) {
		if (url == null) return;
		// A cache hit runs the target immediately on the calling thread, which therefore has to be
		// the UI thread.
		final Bitmap cached = sCache.get(url);
		if (cached != null) {
			t.set(cached);
			return;
		}
		sExecutor.execute(new Runnable() {
			public void run() {
				final byte[] bytes = getBytes(url);
				final Bitmap b = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				// A failed download or undecodable bytes leave the view unchanged and are not
				// cached, so a later call tries again.
				if (b == null) return;
				sCache.put(url, b);
				sHandler.post(new Runnable() {
					public void run() {
						t.set(b);
					}
				});
			}
		});
	}
	
	/**
	 * The body of url through af_Network's client, or null.
	 */
	static byte[] getBytes(String url) {
		try (CloseableHttpClient client = af_Network.getNewHttpClient()) {
			final HttpResponse r = client.execute(new HttpGet(url));
			final byte[] bytes = EntityUtils.toByteArray(r.getEntity());
			// The whole body is read first; any status outside 200–299 yields null.
			return r.getStatusLine().getStatusCode() / 100 == 2 ? bytes : null;
		} catch (IOException e) {
			Log.e(TAG, "GET " + url, e);
			return null;
		}
	}
}
