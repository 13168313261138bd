/*
 * A TextView that swaps its typeface for condensed Roboto loaded from assets. The bold file is
 * used when the typeface from attributes is bold, and the regular file otherwise. The loaded
 * typefaces are public statics that OldPrice also reads, and the file-name constants are reused by
 * RobotoCheckedTextView.
 */
package com.norvinex.norvinex.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class RobotoTextView extends TextView {
	
	/**
	 * Each is null until the first instance needing that weight is created outside edit mode.
	 */
	public static Typeface		sRoboto = null;
	public static Typeface		sRobotoBold = null;
	
	static final String			ROBOTO_FONT = "Roboto-Condensed.ttf";
	static final String			ROBOTO_FONT_BOLD = "Roboto-BoldCondensed.ttf";
	
	public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public RobotoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RobotoTextView(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		// Asset loading is skipped in edit mode, so layout previews keep the default font.
		if (!isInEditMode()) {
			if (getTypeface() != null && getTypeface().isBold()) {
				if (sRobotoBold == null) {
					sRobotoBold = Typeface.createFromAsset(context.getAssets(), ROBOTO_FONT_BOLD);
				}
				
				setTypeface(sRobotoBold);
			} else {
				if (sRoboto == null) {
					sRoboto = Typeface.createFromAsset(context.getAssets(), ROBOTO_FONT);
				}
				
				setTypeface(sRoboto);
			}
		}
	}
}
