/*
 * A list screen that shows the main layout, with the llempty view standing in whenever the list
 * has no rows. It keeps an analytics session in step with the lifecycle: init in onCreate, open in
 * onResume, pause in onPause and destroy in onDestroy. It also keeps the default display's metrics
 * in dm, refreshing them after each configuration change.
 */
package com.norvinex.norvinex;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.norvinex.norvinex.adapter.StreamsAdapter;
import com.norvinex.norvinex.tasks.MyAppsManager;
import com.norvinex.norvinex.tools.AFLocalytics;

public class AFListActivity extends ListActivityModel {

	public MyAppsManager mManager;
	public DisplayMetrics dm;
	public int topOffset = 0;
	StreamsAdapter mStreamsAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		AFLocalytics.initSession(this);
		
		// dm is created once here and then filled in place, both now and in
		// onConfigurationChanged, so any code holding dm sees the updated values.
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
        getListView().setEmptyView(findViewById(R.id.llempty));
		
	}
	
	
	@Override
	public void onDestroy() {
		// The analytics session is torn down before the superclass finishes destroying the
		// activity.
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
		
	    // Refreshes the display metrics after the configuration change
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	 }
	
	
}
