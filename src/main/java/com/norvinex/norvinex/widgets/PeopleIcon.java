/*
 * An ImageView that can draw a "new" badge bitmap over its image. The badge is decoded once per
 * instance at construction.
 */
package com.norvinex.norvinex.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norvinex.norvinex.R;

public class PeopleIcon extends ImageView {

	boolean _new = false;

	Paint p = new Paint();

	Bitmap newbadge;

	public PeopleIcon(Context context) {
		super(context);
		init(context);
	}

	public PeopleIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PeopleIcon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	void init(Context c) {

		newbadge = BitmapFactory.decodeResource(getResources(), R.drawable.newbadge);
	}

	/**
	 * Does not invalidate, so the badge appears or disappears only at the next redraw.
	 */
	public void setNew(boolean n) { _new = n; }

	@Override
	public void onDraw(Canvas c) {
		super.onDraw(c);

		if (_new) {
			// The badge's left edge sits at the horizontal midpoint, at the top. A 96 px wide view
			// places it at x = 48.
			c.drawBitmap(newbadge, getWidth() / 2, 0 , p);
		}
	}
}
