/*
 * Shows bitmaps in ImageViews, looking first in a map from image URL to SoftReference<Bitmap>. On
 * a miss it downloads the image on a new thread and posts the result back to the view. The posted
 * runnable stores the result in the map and displays it. downloadBitmapThread and loadName share
 * the static mCache, while downloadBigBitmapThread uses a map supplied by the caller and a 16 KB
 * decode buffer. Because the references are soft, the garbage collector may clear a cached bitmap,
 * and a later lookup then downloads it again.
 */
package com.norvinex.norvinex.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.norvinex.norvinex.Config;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class AFSimpleCache {
	
	/**
	 * Keys are full image URLs. In the code shown, entries are written only inside runnables
	 * posted to a view, so writes happen on the UI thread.
	 */
	final static HashMap<String, SoftReference<Bitmap>> mCache = new HashMap<String, SoftReference<Bitmap>>();

	/**
     * Get from cache if available.
     * 
     * @param id
     * @return cached Bitmap, or null if not found
     */
    public static Bitmap get(final String id,HashMap<String, SoftReference<Bitmap>> externalCache) {
        // Returns null both when the id was never stored and when the collector has already
        // cleared the bitmap; externalCache must not be null.
        final SoftReference<Bitmap> ref = externalCache.get(id);
        return ref != null ? ref.get() : null;
    }
	
    // Cherche une image embarquée par son nom, null si elle n'existe pas
    private static Drawable getDrawableId(Context context,String name) {
        String package_name = context.getPackageName();
        Resources resources = context.getResources();
        // getIdentifier returns 0 when no drawable with that name exists, which is why the result
        // is tested against 0.
        int resource_id = resources.getIdentifier(name, "drawable", package_name);
        return resource_id > 0 ? resources.getDrawable(resource_id) : null;
    }
    
    public synchronized static void loadName(Context c,String name,ImageView iv) {
    	// For a name such as "mail", the bundled drawable icon_mail is used if it exists;
    	// otherwise the image is fetched from the iconlib base plus "icon_mail.png".
    	Drawable d = getDrawableId(c,"icon_"+name);
    	if(d != null) {
    		iv.setImageDrawable(d);
    	} else {
    		downloadBitmapThread(iv,Config.getString("iconlib")+"icon_"+name+".png",0);
    	}
    }
    
	public static void downloadBitmapThread(final ImageView iv, final String iurl,int drawable ) {
		
		// L'image par défaut si jamais elle ne charge pas
		if(drawable > 0) {
			// The placeholder is set only when drawable > 0; passing 0 leaves the view's current
			// image in place. An OutOfMemoryError here is logged, and loading carries on.
			try {
				iv.setImageResource(drawable);
				iv.setVisibility(View.VISIBLE);
			} catch (OutOfMemoryError e) {
				Log.i("AFSimpleCache","OutOfMemoryException");
			}
		}
		//On a le cache icône dans le code (si il est utilisable)
        Bitmap b0 = AFSimpleCache.get(iurl, mCache);
        // On a cache hit the bitmap is set right away on the calling thread and no network request
        // is made.
        if(b0 != null) {
			iv.setImageBitmap(b0);
			iv.setVisibility(View.VISIBLE);
			Log.e("CacheResponse", "NO WEB "+iurl);
        } else {
			// Each cache miss starts its own thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						final URL url = new URL(iurl);
						URLConnection connection = url.openConnection();
						// Lets the connection use a platform HTTP response cache when one is
						// available.
						connection.setUseCaches(true);
						connection.setRequestProperty("Content-Type","image/png");

						// getContent returns whatever the content handler produces. Only an
						// InputStream (decoded here) or a ready Bitmap is used; any other type
						// leaves the view as it is.
						Object response = connection.getContent();

						if (response instanceof InputStream){
							InputStream is = (InputStream) response;
							//Make the bitmap
							final Bitmap b1;
							try {
								b1 = BitmapFactory.decodeStream(is);
							} finally {
								// The stream is closed in finally, so it is released even when
								// decoding throws.
								is.close();
							}
							// the view's post flag
							iv.post(new Runnable() {
								// Posting moves the cache write and the view update onto the UI
								// thread, since views must not be touched from this worker thread.
								@Override
								public void run() {
									//load into the dictionary
									AFSimpleCache.mCache.put(iurl, new SoftReference<Bitmap>(b1));
									iv.setImageBitmap(b1);
									iv.setVisibility(View.VISIBLE);
								}
							});
						} else if (response instanceof Bitmap) {
							final Bitmap b2 = (Bitmap) response;
							// the view's post flag
							iv.post(new Runnable() {
								@Override
								public void run() {
									AFSimpleCache.mCache.put(iurl,new SoftReference<Bitmap>(b2));
									iv.setImageBitmap(b2);
									iv.setVisibility(View.VISIBLE);
								}
							});
						}
					} catch (MalformedURLException e) {
						// Network, URL and decoding failures are only logged, and the view keeps
						// its placeholder or its previous image.
						Log.e("AFSimpleCache",""+e.getMessage());
						e.printStackTrace();
					} catch (IOException e) {
						Log.e("AFSimpleCache",""+e.getMessage());
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						// If the decoded image does not fit in memory, the error is logged at info
						// level and the image is not shown.
						Log.i("AFSimpleCache","OutOfMemoryException");
					} catch (NullPointerException e) {
						Log.e("AFSimpleCache",""+e.getMessage());
						e.printStackTrace();
					}
				}
			}).start();
        }
	}
	

	/*
	 * Chargement d'images avec un cache fourni par l'appelant
	 */
	public static void downloadBigBitmapThread(final ImageView iv, final String iurl,int drawable,final HashMap<String, SoftReference<Bitmap>> externalCache ) {
		
		// L'image par défaut si jamais elle ne charge pas
		if(drawable > 0) {
			try {
				iv.setImageResource(drawable);
				iv.setVisibility(View.VISIBLE);
			} catch (OutOfMemoryError e) {
				Log.i("AFSimpleCache","OutOfMemoryException");
			}
		}
		//On a le cache icône dans le code (si il est utilisable)
        Bitmap b0 = AFSimpleCache.get(iurl,externalCache);
        // Follows the same flow as downloadBitmapThread, except that lookups and writes go to the
        // caller's externalCache.
        if(b0 != null) {
			iv.setImageBitmap(b0);
			iv.setVisibility(View.VISIBLE);
        } else{
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						//Make the bitmap
						BitmapFactory.Options options=new BitmapFactory.Options();
						// Gives the decoder a 16 * 1024 = 16384-byte scratch buffer for working
						// space during decoding.
						options.inTempStorage=new byte[16*1024];
						//Open connection and cache image
						URL url = new URL(iurl); 
						URLConnection connection = url.openConnection();
						connection.setUseCaches(true);
						connection.setRequestProperty("Content-Type","image/png");

						Object response = connection.getContent();
						if (response instanceof InputStream){
							InputStream is = (InputStream) response;
							//Make the bitmap
							final Bitmap b1;
							try {
								b1 = BitmapFactory.decodeStream(is,null,options);
							} finally {
								is.close();
							}
							// the view's post flag
							iv.post(new Runnable() {
								@Override
								public void run() {
									//load into the dictionary
									externalCache.put(iurl, new SoftReference<Bitmap>(b1));
									iv.setImageBitmap(b1);
									iv.setVisibility(View.VISIBLE);
								}
							});
						}else if (response instanceof Bitmap) {
							// A ready Bitmap returned by the content handler skips the decode
							// options and is used as it is.
							final Bitmap b2 = (Bitmap) response;
							// the view's post flag
							iv.post(new Runnable() {
								@Override
								public void run() {
									// The caller's map is written here on the UI thread, and later
									// calls that pass the same map will hit this entry.
									externalCache.put(iurl,new SoftReference<Bitmap>(b2));
									iv.setImageBitmap(b2);
									iv.setVisibility(View.VISIBLE);
								}
							});
						}
					} catch (MalformedURLException e) {
						Log.e("AFSimpleCache",""+e.getMessage());
						e.printStackTrace();
					} catch (IOException e) {
						Log.e("AFSimpleCache",""+e.getMessage());
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						Log.i("AFSimpleCache","OutOfMemoryException");
					} catch (NullPointerException e) {
						Log.e("AFSimpleCache",""+e.getMessage());
						e.printStackTrace();
					}
				}
			}).start();
        }
	}
	
	

}
