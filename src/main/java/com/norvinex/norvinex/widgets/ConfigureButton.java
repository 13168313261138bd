/*
 * A compound button inflated from configure_button. A tap on buttonPerso saves the current stream
 * configuration from the adapter and then opens ConfigureActivity for a result with request code
 * DefaultActivity.CONFIG. The layout constructor leaves mMenu null, and the code constructor takes
 * a Menu. Both constructors, and the click handler, cast the Context to Activity, so the view must
 * live inside an Activity.
 */
package com.norvinex.norvinex.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.norvinex.norvinex.ConfigureActivity;
import com.norvinex.norvinex.DefaultActivity;
import com.norvinex.norvinex.R;
import com.norvinex.norvinex.adapter.StreamsAdapter;
import com.norvinex.norvinex.tools.StreamsConfiguration;

public class ConfigureButton extends RelativeLayout {

	/**
	 * Set through setAdapter and passed to StreamsConfiguration.saveConfig on each tap. It is null
	 * until setAdapter is called.
	 */
	private StreamsAdapter mStreamsAdapter = null;
	private Menu mMenu = null;
	final	DisplayMetrics metrics;

	public ConfigureButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);

		metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
	}

	public ConfigureButton(Context context, Menu m) {
		super(context);
		init(context);
		mMenu = m;

		metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
	}

	public void setAdapter(StreamsAdapter s) { mStreamsAdapter = s; }

	private void init(Context c) {
		LayoutInflater.from(c).inflate(R.layout.configure_button, this);

		// The saved configuration is written before the new Activity starts, so the save is
		// complete by the time ConfigureActivity opens.
		findViewById(R.id.buttonPerso).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				StreamsConfiguration.saveConfig(c, mStreamsAdapter);
				Intent i = new Intent(c, ConfigureActivity.class);
				// The "category" extra carries the tab index from Menu, not the category string. A
				// button inflated from a layout has no Menu, and the screen opens on its default tab.
				if (mMenu != null) i.putExtra("category", mMenu.getCurrentTab());
				((Activity) c).startActivityForResult(i, DefaultActivity.CONFIG);
			}
		});
	}
}
