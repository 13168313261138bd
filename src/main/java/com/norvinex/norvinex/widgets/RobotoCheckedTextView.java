/*
 * A CheckedTextView that replaces its typeface with condensed Roboto from the app's assets. It
 * picks the bold file when the typeface set from attributes is bold, and the regular file
 * otherwise. It keeps its own static cache, separate from RobotoTextView's, and reuses that
 * class's file names.
 */
package com.norvinex.norvinex.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

class RobotoCheckedTextView extends CheckedTextView {

	private static Typeface		sRoboto = null;
	private static Typeface		sRobotoBold = null;

	public RobotoCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public RobotoCheckedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RobotoCheckedTextView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {

		// In edit mode the asset fonts are not loaded, and the view keeps its default typeface.
		if (!isInEditMode()) {
			if (getTypeface() != null && getTypeface().isBold()) {
				// Each typeface is created at most once, on first need, and then shared by every
				// instance of this class.
				if (sRobotoBold == null) {
					sRobotoBold = Typeface.createFromAsset(context.getAssets(), RobotoTextView.ROBOTO_FONT_BOLD);
				}
				
				setTypeface(sRobotoBold);
			} else {
				if (sRoboto == null) {
					sRoboto = Typeface.createFromAsset(context.getAssets(), RobotoTextView.ROBOTO_FONT);
				}
				
				setTypeface(sRoboto);
			}
		}
	}
}
