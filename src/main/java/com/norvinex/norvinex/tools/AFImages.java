/*
 * Shows a named icon in an ImageView, preferring a drawable bundled with the app and downloading a
 * PNG through AQuery only when no such drawable exists. loadIcon builds the lookup key,
 * getDrawableId resolves that key as a drawable resource name, and a null result sends loadIcon to
 * the URL branch built from the configured "iconlib" prefix.
 */
package com.norvinex.norvinex.tools;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.norvinex.norvinex.Config;

/**
 * Image loader
 */
public final class AFImages {
    private static final String TAG = "AFImages";

    private AFImages() { throw new UnsupportedOperationException(); }

    /**
     * Load an image into a ImageView based on source name
     */
    public static void loadIcon(Context context, AQuery aq, String name, ImageView iv, boolean gray) {
        // A null or empty name returns before anything else, so the view's visibility and image
        // stay as they were.
        if(TextUtils.isEmpty(name)) {
            Log.w(TAG, "Can't load image, name is empty");
            return;
        }

        iv.setVisibility(View.VISIBLE);

        // Example: name "mail" with gray true gives the key "icon_mail_gray"; the same key names
        // both the bundled drawable and the remote file.
        StringBuilder builder = new StringBuilder("icon_").append(name);
        if(gray) {
            builder.append("_gray");
        }

        String keyName = builder.toString();
        Drawable d = getDrawableId(context, keyName);
        if(d == null) {
            // The URL is the configured prefix followed directly by the key and ".png", e.g.
            // prefix P gives P + "icon_mail_gray.png".
            String url = String.format("%s%s.png", Config.getString("iconlib"), keyName);
            aq.id(iv).image(url.toString());
        } else {
            iv.setImageDrawable(d);
        }
    }

    private static Drawable getDrawableId(Context context, String keyName) {
        Drawable drawable = null;
        String packageName = context.getPackageName();
        // getIdentifier returns 0 when no drawable has this name, so only a positive id is loaded
        // and the null result tells the caller to download.
        int resId = context.getResources().getIdentifier(keyName, "drawable", packageName);
        if(resId > 0) {
            drawable = context.getResources().getDrawable(resId);
        }
        return drawable;
    }

}
