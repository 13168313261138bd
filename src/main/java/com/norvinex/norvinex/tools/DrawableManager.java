/*
 * Downloads images over HTTP, decodes them, and caches them in memory by URL string. Plain
 * drawables go in one map and rounded-corner bitmaps in another. Image views are filled from a
 * thread pool, with the result handed back through a Handler. Widget views are filled
 * synchronously on the caller's thread. A further path writes the image as PNG to a file and
 * notifies a content resolver. Both maps are shared across pool threads and the calling thread,
 * and cleanup empties both.
 */
package com.norvinex.norvinex.tools;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.norvinex.norvinex.Config;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.ClientProtocolException;

public class DrawableManager {
	/**
	 * One of these five objects is picked by index % 5 in the file path. For example, index 7 uses
	 * locks[2], so file tasks whose indices differ by a multiple of 5 run one at a time. The index
	 * must be non-negative for the lookup to stay in range.
	 */
	private Object[] locks = new String[] { "0", "1", "2", "3", "4" };

	// Pool threads fill these while the UI thread reads them.
	private final Map<String, BitmapDrawable> IconsMap = Collections.synchronizedMap(new HashMap<String, BitmapDrawable>());
	private final Map<String, Bitmap> RoundedIconsMap = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * At most 10 downloads run at once, and further tasks wait in the pool's queue.
	 */
	private final ExecutorService pool = Executors.newFixedThreadPool(10);

	/**
	 * A rounded mask is painted, and the source is drawn with SRC_IN so it survives only where the
	 * mask is opaque. This leaves the corners outside the radius transparent. The radius is in
	 * pixels, and _fetchBitmap passes 5.
	 */
	private Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final android.graphics.Paint paint = new android.graphics.Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		// Only the opacity of this colour matters, because SRC_IN takes the colour from the source
		// bitmap and the alpha from the mask.
		paint.setColor(0xFF424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new android.graphics.PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * Returns the response body wrapped in an 8192-byte buffer, and the caller must close it.
	 */
	private InputStream fetch(String urlString) throws MalformedURLException,
			IOException, ClientProtocolException {
		URL url = new URL(urlString);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		return new BufferedInputStream(connection.getInputStream(), 8192);
	} // end fetch method

	public void fetchDrawableOnThread(final String urlString,
			final ImageView imageView, final boolean round) {
		// On a cache hit the view is set at once on the calling thread, and the round flag chooses
		// which cache is checked.
		if (round && RoundedIconsMap.containsKey(urlString)) {
			imageView.setImageBitmap(RoundedIconsMap.get(urlString));
			imageView.setVisibility(View.VISIBLE);
		} else if (!round && IconsMap.containsKey(urlString)) {
			imageView.setImageDrawable(IconsMap.get(urlString));
			imageView.setVisibility(View.VISIBLE);
		} else {

			final Runnable task = new Runnable() {
				// This field is set when the Runnable is constructed, which happens on the thread
				// calling fetchDrawableOnThread. handleMessage therefore runs on that thread's
				// Looper, so the caller needs one, as the UI thread has.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message message) {
						// A null result means the download or decode failed, and the view is left
						// as it was.
						if (message.obj != null) {
							if (round)
								imageView.setImageBitmap((Bitmap) message.obj);
							else
								imageView
										.setImageDrawable((BitmapDrawable) message.obj);
							imageView.setVisibility(View.VISIBLE);
						}
					}
				};

				public void run() {
					Message message;
					if (round) {
						final Bitmap bitmap = _fetchBitmap(urlString);
						message = handler.obtainMessage(1, bitmap);
					} else {
						final BitmapDrawable drawable = _fetchDrawable(
								urlString, IconsMap);
						message = handler.obtainMessage(1, drawable);
					}
					handler.sendMessage(message);

				}
			};
			pool.execute(task);
		}

	}

	/**
	 * Runs _fetchFile on the pool while holding the lock chosen by index.
	 */
	public void fetchDrawableOnThread(final String urlString, final File file,
			final int index, final ContentResolver resolver) {
		final Runnable task = new Runnable() {
			public void run() {

				synchronized (locks[index % 5]) {
					_fetchFile(urlString, file, resolver);
				}

			}
		};
		pool.execute(task);

	}

	/**
	 * Blocks the calling thread on the network when there is a cache miss. A failed fetch sets a
	 * null bitmap on the widget's image view.
	 */
	public void fetchDrawableWidget(final String urlString,
			RemoteViews remoteView, int imageViewId, boolean round) {
		if (round) {
			final Bitmap bitmap = _fetchBitmap(urlString);
			remoteView.setImageViewBitmap(imageViewId, bitmap);
		} else {
			final BitmapDrawable drawable = _fetchDrawable(urlString,
					IconsMap);
			remoteView.setImageViewBitmap(imageViewId,
					drawable == null ? null : drawable.getBitmap());
		}
	}

	/**
	 * Checks the cache first, otherwise downloads and decodes the image. A result is cached only
	 * if it has a positive width and height.
	 */
	private BitmapDrawable _fetchDrawable(final String urlString,
			final Map<String, BitmapDrawable> drawablesMap) {
		BitmapDrawable drawable = null;

		if (drawablesMap.containsKey(urlString)) {
			drawable = drawablesMap.get(urlString);
		} else {
			try {
				final InputStream is = fetch(urlString);

				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inTempStorage = new byte[16 * 1024];

				Bitmap bitmap = null;
				try {
					bitmap = BitmapFactory.decodeStream(is, null, options);
					// If decodeStream returns null, the wrapper still has no bitmap and a minimum
					// size of 0. It is returned to the caller but not cached.
					drawable = new BitmapDrawable(bitmap);
				} catch (OutOfMemoryError e) {
					// Running out of memory drops every cached drawable to free space, and this
					// call returns null.
					drawablesMap.clear();
				} finally {
					is.close();
				}

				if (drawable != null && drawable.getMinimumHeight() > 0
						&& drawable.getMinimumWidth() > 0) {
					
					drawablesMap.put(urlString, drawable);
				}

			} catch (MalformedURLException e) {
				Log.e(getClass().getSimpleName(), "_fetch failed", e);
			} catch (IOException e) {
				Log.e(getClass().getSimpleName(), "_fetch failed", e);
			} catch (Error e) {
				Log.e(getClass().getSimpleName(), "_fetch failed", e);
			} catch (IllegalStateException e) {
				Log.e(getClass().getSimpleName(), "_fetch failed", e);
			} catch (NullPointerException e) {
				Log.e(getClass().getSimpleName(), "_fetch failed", e);
			}

		}

		return drawable;
	}

	/**
	 * Follows the same path as _fetchDrawable, except the decoded image is rounded with a 5-pixel
	 * radius and that copy is cached in RoundedIconsMap. It returns null on any failure or on an
	 * empty image.
	 */
	private Bitmap _fetchBitmap(final String urlString) {
		Bitmap bitmap = null;

		if (RoundedIconsMap.containsKey(urlString)) {
			bitmap = RoundedIconsMap.get(urlString);
		} else {
			try {
				final InputStream is = fetch(urlString);

				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inTempStorage = new byte[16 * 1024];

				BitmapDrawable drawable = null;
				try {
					drawable = new BitmapDrawable(BitmapFactory.decodeStream(is, null, options));
				} catch (OutOfMemoryError e) {
					RoundedIconsMap.clear();
				} finally {
					is.close();
				}

				if (drawable != null && drawable.getMinimumHeight() > 0
						&& drawable.getMinimumWidth() > 0) {
					bitmap = getRoundedCornerBitmap(drawable.getBitmap(), 5);
					RoundedIconsMap.put(urlString, bitmap);
				}

			} catch (MalformedURLException e) {
				Log.e(getClass().getSimpleName(), "_fetch failed", e);
			} catch (IOException e) {
				Log.e(getClass().getSimpleName(), "_fetch failed", e);
			} catch (Error e) {
				Log.e(getClass().getSimpleName(), "_fetch failed", e);
			} catch (IllegalStateException e) {
				Log.e(getClass().getSimpleName(), "_fetch failed", e);
			} catch (NullPointerException e) {
				Log.e(getClass().getSimpleName(), "_fetch failed", e);
			}

		}
		return bitmap;
	}

	private void _fetchFile(final String urlString, final File file,
			final ContentResolver resolver) {

		// If the URL is already cached, that bitmap is written to the file and observers are
		// notified. The code then still downloads the image below and writes the file again.
		if (IconsMap.containsKey(urlString)) {
			final BitmapDrawable drawable = IconsMap.get(urlString);
			try {
				FileOutputStream out = null;

				out = new FileOutputStream(file, false);

				drawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 75,
						out);
				out.close();

				// Observers of the URI stored under "suggestionsURI" are told the content changed.
				resolver.notifyChange(
						(Uri) Config.getObject("suggestionsURI"),
						null);
			}catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			final InputStream is = fetch(urlString);

			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inTempStorage = new byte[16 * 1024];

			FileOutputStream out = null;
			try {
				// The file is opened with append set to false, so it is truncated before the new
				// image is written.
				out = new FileOutputStream(file, false);

				final Bitmap bitmap = BitmapFactory.decodeStream(is, null,
						options);

				BitmapDrawable drawable = new BitmapDrawable(bitmap);

				if (drawable != null && drawable.getMinimumHeight() > 0
						&& drawable.getMinimumWidth() > 0) {
					IconsMap.put(urlString, drawable);
				}

				// PNG is lossless, so the quality value of 75 has no effect. A null decode result
				// raises a NullPointerException here, which the outer catch logs.
				bitmap.compress(Bitmap.CompressFormat.PNG, 75, out);
				out.close();

				resolver.notifyChange(
						(Uri) Config.getObject("suggestionsURI"),
						null);

			} catch (OutOfMemoryError e) {
				// too big
			} finally {
				if (out != null)
					out.close();
				is.close();
			}

		} catch (MalformedURLException e) {
			Log.e(getClass().getSimpleName(), "_fetchFile failed", e);
		} catch (IOException e) {
			Log.e(getClass().getSimpleName(), "_fetchFile failed", e);
		} catch (Error e) {
			Log.e(getClass().getSimpleName(), "_fetchFile failed", e);
		} catch (IllegalStateException e) {
			Log.e(getClass().getSimpleName(), "_fetchFile failed", e);
		} catch (NullPointerException e) {
			Log.e(getClass().getSimpleName(), "_fetchFile failed", e);
		}

	}

	/**
	 * Clears both caches. Tasks still running may add entries again afterwards.
	 */
	public void cleanup() {
		Log.d(DrawableManager.class.getSimpleName(), "cleanup");
		IconsMap.clear();
		RoundedIconsMap.clear();

	}

}
