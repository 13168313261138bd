/*
 * A CheckedTextView with the sdk_button background whose text is transparent. The text is still
 * used to decide whether a badge drawable is drawn on top.
 */
package com.norvinex.norvinex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.norvinex.norvinex.R;

public class SdkButton extends CheckedTextView {

	private Drawable	mBubble = null;

	public SdkButton(Context context) {
		super(context);
		init(context);
	}

	public SdkButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SdkButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setBackgroundResource(R.drawable.sdk_button);
		// All colour channels and alpha are 0, so the text is fully invisible but getText still
		// returns it.
		setTextColor(0x00000000);
	}

	public void setBadge(Drawable d) { mBubble = d; }

	@Override
	public void onDraw(Canvas c) {
		super.onDraw(c);

		// The badge is drawn, using whatever bounds it already has, for any text other than "0",
		// and only after setBadge has given it a drawable.
		if (mBubble != null && getText() != null && !getText().equals("0")) {
			mBubble.draw(c);
		}
	}

}
