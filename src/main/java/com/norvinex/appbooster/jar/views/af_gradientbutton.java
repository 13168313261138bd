/*
 * A TextView styled in code as a button: a gradient background with rounded corners and a thin
 * black border, white text, and clickable.
 */
package com.norvinex.appbooster.jar.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

/**
 * A text button on a vertical gradient; the highlighted one is blue, the other grey.
 */
public class af_gradientbutton extends TextView {
	
	public af_gradientbutton(Context context, boolean highlighted) {
		super(context);
		final float scale = context.getResources().getDisplayMetrics().density;
		final GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				highlighted ? new int[] { 0xFF3F8FD8, 0xFF1A5C9E } : new int[] { 0xFF6A6A6A, 0xFF3A3A3A });
		bg.setCornerRadius(4 * scale);
		// A 1 dp stroke rounded to whole pixels, e.g. 1.5 + 0.5 gives 2 px at density 1.5.
		bg.setStroke((int) (1 * scale + 0.5f), Color.BLACK);
		setBackgroundDrawable(bg);
		setTextColor(Color.WHITE);
		setClickable(true);
	}
}
