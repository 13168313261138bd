// Stand-in for Lorensius' QuickAction library's ActionItem: a plain holder of one popup entry's
// title and icon (the same item may sit in several QuickActions).
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {
    String title;
    Drawable icon;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
}
