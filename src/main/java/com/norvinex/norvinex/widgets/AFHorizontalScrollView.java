/*
 * Draws the horizontal scroll bar of a scroll view as a thin strip along the view's top edge,
 * sized in pixels from the hosting Activity's display density.
 */
package com.norvinex.norvinex.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.HorizontalScrollView;

public class AFHorizontalScrollView extends HorizontalScrollView {

	final DisplayMetrics metrics = new DisplayMetrics();

	public AFHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (!isInEditMode()) {
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		}
	}

	@Override
	protected void onDrawHorizontalScrollBar(Canvas canvas, Drawable scrollBar, int l, int t, int r, int b) {
		// The strip height is 3 dp rounded to the nearest pixel, so density 2.0 gives (int)(6 +
		// 0.5) = 6 px. In edit mode metrics is never filled, so density stays 0 and the height
		// comes out as 0.
		invalidate(l, 0, r, (int) (3 * metrics.density + 0.5));
		scrollBar.setBounds(l, 0, r, (int) (3 * metrics.density + 0.5));
		scrollBar.draw(canvas);
	}
}
