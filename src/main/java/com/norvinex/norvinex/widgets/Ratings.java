/*
 * A layout that inflates ratings and shows either a RatingBar or the noratings view, depending on
 * the sign of the value passed to setRating.
 */
package com.norvinex.norvinex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.norvinex.norvinex.R;

public class Ratings extends LinearLayout {

	public Ratings(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public Ratings(Context context) {
		super(context);
		init(context);
	}

	private void init(Context c) {
		LayoutInflater li = LayoutInflater.from(c);
		li.inflate(R.layout.ratings, this);
	}

	public void setRating(float r) {
	       // A negative value means no rating: -1 shows the noratings view. Zero and above show
	       // the bar, so 0 gives a bar with no stars filled.
	       if (r < 0) {
	           findViewById(R.id.ratingBar).setVisibility(GONE);
	           findViewById(R.id.noratings).setVisibility(VISIBLE);
	       }

	       else {
	           findViewById(R.id.ratingBar).setVisibility(VISIBLE);
	           findViewById(R.id.noratings).setVisibility(GONE);
	           ((RatingBar) findViewById(R.id.ratingBar)).setRating(r);
	       }
	}


}
