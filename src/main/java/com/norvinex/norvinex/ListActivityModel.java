/*
 * Base list activity that sets the main layout, wraps the analytics session around create, resume,
 * pause and destroy, and keeps display metrics current. The adapter and apps manager fields are
 * filled in by subclasses such as DefaultActivity.
 */
package com.norvinex.norvinex;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.norvinex.norvinex.adapter.StreamsAdapter;
import com.norvinex.norvinex.tasks.MyAppsManager;
import com.norvinex.norvinex.tools.AFLocalytics;

public class ListActivityModel extends ListActivity {
    /**
     * Filled in onCreate and refreshed in onConfigurationChanged, so it follows the current
     * orientation.
     */
    public DisplayMetrics dm;
    protected StreamsAdapter mStreamsAdapter;
    public MyAppsManager mManager;
    public int topOffset = 0;    

    /**
     * OnCreate
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		AFLocalytics.initSession(this);
		
		dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Subclasses may replace this empty view after super.onCreate.
        getListView().setEmptyView(findViewById(R.id.llempty));
	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Removes a leftover animation image from the main layout if one is present, then applies
        // a zero-length alpha animation from 1 to 1 with fill-after, which leaves the container
        // fully opaque.
        if (findViewById(R.id.ImageViewAnimation) != null) {
            ((RelativeLayout) findViewById(R.id.main)).removeView(findViewById(R.id.ImageViewAnimation));
        }

        Animation ani = new AlphaAnimation(1, 1);
        ani.setDuration(0);
        ani.setFillAfter(true);
        findViewById(R.id.container).startAnimation(ani);
    }
    @Override
    public void onDestroy() {
    	AFLocalytics.destroy(this);
    	super.onDestroy();
    }
    @Override
    public void onResume() {
    	super.onResume();
    	
    	AFLocalytics.open();
    }
    @Override
    public void onPause() {
    	super.onPause();
    	AFLocalytics.pause(this);
    }
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getWindowManager().getDefaultDisplay().getMetrics(dm);
	}
}
