/*
 * A RobotoTextView that, on construction, sets up two paints: a red fill-and-stroke paint and a
 * white, bold, centred, anti-aliased text paint at size 14.
 */
package com.norvinex.norvinex.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class MenuItem extends RobotoTextView {

	Paint mPaint = new Paint();
	Paint mPaintText = new Paint();

	public MenuItem(Context context) {
		super(context);
		init(context);
	}

	public MenuItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MenuItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {

		mPaint.setColor(Color.RED);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		mPaintText.setColor(Color.WHITE);
		mPaintText.setTextAlign(Paint.Align.CENTER);
		mPaintText.setTypeface(Typeface.DEFAULT_BOLD);
		mPaintText.setTextSize(14);
		mPaintText.setAntiAlias(true);

	}

}
