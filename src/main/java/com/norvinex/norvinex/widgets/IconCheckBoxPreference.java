/*
 * Uses the preference_icon layout and, each time the row is bound, puts the drawable set by
 * SetIcon into its R.id.icon view.
 */
package com.norvinex.norvinex.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.norvinex.norvinex.R;

/**
 * CheckBoxPreference row with an icon on its left.
 */
public final class IconCheckBoxPreference extends CheckBoxPreference {

	private Drawable	mIcon;

	public IconCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.preference_icon);
	}

	public void SetIcon(Context context, int iconId) {
		// This only stores the drawable; a row already on screen shows it the next time it is
		// bound.
		mIcon = context.getResources().getDrawable(iconId);
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);

		final ImageView icon = (ImageView) view.findViewById(R.id.icon);

		// A layout without the icon view still binds, and with no SetIcon call the null mIcon
		// clears the image.
		if (icon != null) {
			icon.setImageDrawable(mIcon);
		}
	}
}
