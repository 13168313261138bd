/*
 * Feeds a Gallery with one square icon ImageView per app in its list. Each icon is 56 dp with 4 dp
 * padding, converted to pixels with the display density read once in the constructor. A local
 * drawable is used when present; otherwise AQuery loads the icon from its URL. setApps swaps in a
 * new list but keeps the current first item pinned at the front.
 */
package com.norvinex.norvinex.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.norvinex.norvinex.data.AFApp;
import com.norvinex.norvinex.data.AFObject;

import java.util.List;

public final class AppsAdapterIcons extends BaseAdapter {
    private List<? extends AFObject> mApps;
    private AQuery mAq;
    private final Context mContext;
    private final DisplayMetrics mMetrics;
	
	public AppsAdapterIcons(Activity context, AQuery aq, List<? extends AFObject> apps) {
		mContext = context;
        mAq = aq;
		mApps = apps;
        mMetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
	}

    /**
     * Needs a non-empty current list and a mutable argument, which is edited in place. Only the
     * first entry with the same id is removed before the old first item goes back in at index 0.
     * Example: current [X,…] and new [A,X,B] give [X,A,B].
     */
    public void setApps(List<AFObject> apps) {
        for (AFObject o : apps) {
            if (o.id.equals(mApps.get(0).id)){
               apps.remove(o);
               break;
            }
        }
        apps.add(0, mApps.get(0));
        mApps = apps;
        notifyDataSetChanged();
    }
	
	@Override
	public int getCount() {
		return mApps == null ? 0 : mApps.size();
	}

	@Override
	public Object getItem(int position) {
		return mApps == null ? null : mApps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if (view == null) {
			view = new ImageView(mContext);
			// Adding 0.5 before the int cast rounds to the nearest pixel: at density 1.5 the size
			// is 84 px and the padding 4*1.5+0.5=6.5 gives 6 px.
			Gallery.LayoutParams lp = new Gallery.LayoutParams(
                    (int) (56*mMetrics.density + 0.5),
                    (int) (56*mMetrics.density + 0.5));
			view.setLayoutParams(lp);
            view.setPadding(
                    (int) (4*mMetrics.density + 0.5),
                    (int) (4*mMetrics.density + 0.5),
                    (int) (4*mMetrics.density + 0.5),
                    (int) (4*mMetrics.density + 0.5));
		}
		
		// The list is typed as AFObject, but every element must be an AFApp or this cast fails.
		AFApp app = (AFApp) mApps.get(position);
		
		if (app.icon_local != null)
			((ImageView) view).setImageDrawable(app.icon_local);
		else if (app.icon_url != null) {
			mAq.id(view).image(app.icon_url);
		}
		
		return view;
	}
	
}
