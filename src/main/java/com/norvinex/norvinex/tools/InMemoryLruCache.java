/*
 * Displays an image from a URL in an ImageView, memoised in a caller-supplied LruCache keyed by
 * the URL string. A placeholder resource is shown first when given; a cache hit is displayed
 * immediately, otherwise a new thread downloads the bytes, decodes them downsampled toward
 * maxSize, and posts back to the view's thread to store the bitmap in the cache and show it.
 * Download or decode failures are logged and leave the placeholder in place.
 */
package com.norvinex.norvinex.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Cache and downloader
 */
public final class InMemoryLruCache {
    private static final String TAG = "InMemoryLruCache";

    /**
     * rid of 0 or less skips the placeholder; maxSize is the bound in pixels that the larger image
     * side is scaled toward.
     */
    public static void downloadBigBitmapThread(final ImageView i, final String u, int rid, final LruCache<String,Bitmap> cache, final int maxSize) {

        if(rid > 0){
            try{
                // Running out of memory here is caught so the cache lookup and download still go
                // ahead.
                i.setImageResource(rid);
                i.setVisibility(View.VISIBLE);
            } catch(OutOfMemoryError e) {
                System.gc();
                Log.i(TAG,"OutOfMemoryException (1) " + e.getMessage());
            }
        }

        // The cache is read on the calling thread but written only inside the runnable posted back
        // to the view.
        Bitmap cb = cache.get(u);
        if(cb != null) {
            i.setImageBitmap(cb);
            i.setVisibility(View.VISIBLE);
        } else {
            // Each cache miss starts its own thread to keep network and decoding work off the
            // caller's thread.
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        URL url = new URL(u);
                        URLConnection conn = url.openConnection();
                        conn.setUseCaches(true);
                        conn.setRequestProperty("Content-Type", "image/png");
                        ByteArrayOutputStream baos = null;
                        // Depending on the content handler this can be a stream or a Bitmap; both
                        // end up as bytes in baos, and any other type leaves baos null so nothing
                        // is shown.
                        Object conteudo = conn.getContent();
                        if(conteudo instanceof InputStream) {
                            InputStream is = (InputStream) conteudo;
                            baos = new ByteArrayOutputStream();
                            byte[] buf = new byte[1024];
                            int r = -1;
                            try {
                                while((r = is.read(buf)) > -1) {
                                    baos.write(buf, 0, r);
                                }
                            } finally {
                                is.close();
                            }
                            baos.flush();
                        } else if(conteudo instanceof Bitmap){
                            Bitmap b = (Bitmap)conteudo;
                            baos = new ByteArrayOutputStream();
                            b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        }

                        if(baos != null) {
                            final byte[] bb = baos.toByteArray();
							final int bbsize = baos.size();
                            // Resetting only empties the stream; bb already holds its own copy of
                            // the bytes.
                            baos.reset();
                            final BitmapFactory.Options options = new BitmapFactory.Options();
                            // This first pass fills outWidth and outHeight without allocating
                            // pixels, which calculateInSampleSize needs before the real decode.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(bb,0,bbsize, options);

                            // Calculate inSampleSize
                            options.inJustDecodeBounds = false;
                            options.inSampleSize = calculateInSampleSize(options, maxSize);
                            options.inPurgeable = true;
                            options.inInputShareable = true;
                            // The real decode applies the sample size; it yields null when the
                            // bytes are not a decodable image, which the posted runnable checks
                            // before touching the cache.
                            final Bitmap b = BitmapFactory.decodeByteArray(bb,0,bbsize, options);

                            // post runs the runnable on the view's UI thread, since the view may
                            // only be changed there and not from this worker thread.
                            i.post(new Runnable() {

                                @Override
                                public void run() {
                                    if(i != null && u != null && b != null) {
                                        // store in lru cache
                                        cache.put(u,b);
                                        i.setImageBitmap(b);
                                        i.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    } catch (MalformedURLException e) {
                        Log.e(TAG,"Malformed URL", e);
                    } catch (IOException e){
                        Log.e(TAG,"IOException", e);
                    } catch (OutOfMemoryError e) {
                        // On memory exhaustion every bitmap in the shared cache is evicted so
                        // their memory can be reclaimed.
                        cache.evictAll();
                        System.gc(); 						
                        Log.e(TAG,"OutOfMemoryException (2) " + e.getMessage());
                    }catch (NullPointerException e) {
                        Log.e(TAG,"NullPointerException", e);
                    }
                }

                // Returns the power of two nearest to larger side divided by reqSize, or 1 when
                // both sides fit. Example: 1000x600 with reqSize 300 gives log(0.3)/log(0.5) about
                // 1.74, rounded to 2, so 4 and a 250x150 result. Rounding can leave the image
                // above reqSize: a 400-pixel side gives about 0.42, rounded to 0, so 1 and no
                // reduction.
                private int calculateInSampleSize(BitmapFactory.Options options, int reqSize) {
                    int nbSmall = 1;
                    if(options.outHeight > reqSize || options.outWidth > reqSize) {
                        int maxSize = Math.max(options.outHeight, options.outWidth);
                        double log = Math.log((double)reqSize / maxSize) / Math.log(0.5);
                        nbSmall = (int) Math.pow(2., (int)Math.round(log));
                    }
                    return nbSmall;
                }
            };
            t.start();
        }
    }
}
