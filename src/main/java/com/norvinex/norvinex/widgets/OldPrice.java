/*
 * A TextView in bold Roboto that draws a red diagonal line across its text to mark a price as old.
 */
package com.norvinex.norvinex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public final class OldPrice extends TextView {

	private Paint p;

	public OldPrice(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public OldPrice(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public OldPrice(Context context) {
		super(context);
		init();
	}

	void init() {

		// Uses the bold typeface shared by RobotoTextView. That field stays null until some bold
		// RobotoTextView has loaded it.
		setTypeface(RobotoTextView.sRobotoBold);

		p = new Paint();
		p.setColor(Color.RED);
		p.setStrokeWidth(4);
		p.setStyle(Paint.Style.STROKE);
	}

	@Override
	public void onDraw(Canvas c) {
		super.onDraw(c);

		// The line runs from the bottom-left corner to the top-right corner, drawn after the text
		// so it lies on top.
		c.drawLine(0, getHeight(), getWidth(), 0, p);
	}
}
