/*
 * A layout view that inflates people_bar into itself and keeps the Context it was built with.
 */
package com.norvinex.norvinex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.norvinex.norvinex.R;

public class PeopleBar extends RelativeLayout {

	Context	mContext;

	public PeopleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public PeopleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PeopleBar(Context context) {
		super(context);
		init(context);
	}

	private void init(Context c) {

		mContext = c;
		final LayoutInflater li = LayoutInflater.from(c);
		li.inflate(R.layout.people_bar, this);
	}
}
