package com.norvinex.norvinex.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.norvinex.norvinex.R;
import com.norvinex.norvinex.data.AFApp;
import com.norvinex.norvinex.tools.InMemoryLruCache;
import com.norvinex.norvinex.tools.Reflect;

import java.util.List;

/**
 * This class is the adapter used for listing screenshot and videos in the details fragment.<br />
 * It's inherit from BaseAdapter
 * 
 * @see BaseAdapter
 */
public final class MetadatasAdapter extends BaseAdapter {
	
	private final Context mContext;
	private final LayoutInflater mLayoutInflater;
	private List<AFApp.AFMetadatas> mDatas;
	private LruCache<String, Bitmap> mCache;
	private int mBitmapMaxSize;
	private final DisplayMetrics mMetrics;
	private boolean mFullScreen;
	
	private int mScreenHeight;
	private int mScreenWidth;
	
	/**
	 * Public constructor with the current activity and the AQuery object.
	 * @param context the current activity
	 * @param aq the AQuery object
	 */
	public MetadatasAdapter(final Activity context, final AQuery aq) {
		super();
		mFullScreen = false;
		mContext = context;
		mLayoutInflater = LayoutInflater.from(mContext);
		mMetrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
		
		Display display = context.getWindowManager().getDefaultDisplay();
		// Decode limit is 75% of the display height; images are requested at 90% of its width by
		// 85% of its height. On a 720x1280 display that is a limit of 960, with w=648 and h=1088.
		mBitmapMaxSize = (int) Math.round(display.getHeight() * .75);
		mScreenHeight = (int) Math.round(display.getHeight() * .85);
		mScreenWidth = (int) Math.round(display.getWidth() * .90);
		initCache(context);
	}
	
	/**
	 * Use this method to free all the resources used by the adapter
	 */
	public void recycle() {
		if (mCache != null) {
			mCache.evictAll();
		}
	}
	
	private void initCache(Context context) {
		// One eighth of 1024*1024*getHeapSize; for example, 64 gives 8,388,608, which sizeOf below
		// measures in bytes.
		int cacheSize = 1024 * 1024 * Reflect.getHeapSize(context) / 8;
		mCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in bytes rather than number of items.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
	}
	
	/**
	 * Use this method to set the list of metadatas of screenshot and videos of the current app.
	 * @param mMetadatas the list of metadatas to be displayed
	 */
	public void setMetadatas(final List<AFApp.AFMetadatas> mMetadatas) {
		// Empties the bitmap cache before the new list is shown, so images from the previous list
		// are dropped.
		recycle();
		this.mDatas = mMetadatas;
		notifyDataSetChanged();
	}
	
	/**
	 * Use this method to set if the screenshots should be displayed in full screen.
	 */
	public void fullScreenSwitch() {
		// Nothing is notified here; the new mode applies to screenshot rows built by later getView
		// calls.
		this.mFullScreen = !this.mFullScreen;
	}

	@Override
	public int getCount() {
		return (mDatas == null) ? 0 : mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return (mDatas == null) ? Integer.valueOf(0) : mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.details_fragment, null);
            holder = new ViewHolder();
            holder._desc = (TextView) convertView.findViewById(R.id.details_description);
            holder._scroll = convertView.findViewById(R.id.details_scroll);
            holder._play = convertView.findViewById(R.id.details_play);
            holder._image = (ImageView) convertView.findViewById(R.id.details_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        holder._play.setVisibility(View.GONE);
        holder._scroll.setVisibility(View.GONE);

        // Row height is the parent height less 26dp, rounded; a 600px parent at density 1.5 loses
        // 39px, giving 561.
        int height = (parent.getHeight() - (int)(26 * mMetrics.density + 0.5f));
        // Only types 1, 2 and 3 set layout params; any other type keeps the recycled view's
        // layout, with play and scroll hidden.
        switch (mDatas.get(position).type) {
			case 1: // description
				
				convertView.setLayoutParams(new Gallery.LayoutParams((int) (232 * mMetrics.density + 0.5f), height));
				holder._image.setVisibility(View.GONE);
				holder._desc.setText(mDatas.get(position).data);
				holder._scroll.setVisibility(View.VISIBLE);

				break;
				
			case 3: // screenshot
				
				if (mFullScreen) {
					convertView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
				} else {
					// Screenshot rows are 60% as wide as they are tall; 561 high gives 336 wide.
					convertView.setLayoutParams(new Gallery.LayoutParams((int) (height * .60), height));
				}

				holder._image.setVisibility(View.VISIBLE);
				String metadata_URL = String.format("%s&w=%d&h=%d", mDatas.get(position).data,
						mScreenWidth,
						mScreenHeight);
		        InMemoryLruCache.downloadBigBitmapThread(holder._image, metadata_URL, R.drawable.loading, mCache, mBitmapMaxSize);

				break;
				
			case 2: // youtube video
				
				convertView.setLayoutParams(new Gallery.LayoutParams((int) (height * .60), height));

				String videoId = mDatas.get(position).data.replace("www.youtube.com/watch?v=", "img.youtube.com/vi/");
				if (videoId.indexOf('&') > 0) {
					videoId = videoId.substring(0, videoId.indexOf('&'));
				}
				// A row reused from a description has its image hidden.
				holder._image.setVisibility(View.VISIBLE);
				InMemoryLruCache.downloadBigBitmapThread(holder._image, String.format("%s/0.jpg", videoId), 0, mCache, mBitmapMaxSize);
				holder._play.setVisibility(View.VISIBLE);

				break;
		}
        
		return convertView;
	}
	
	private final static class ViewHolder {
		
		public TextView _desc;
		public View _scroll;
		public View _play;
		public ImageView _image;
		
	}
	
}
