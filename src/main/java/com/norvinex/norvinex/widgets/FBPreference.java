/*
 * A Preference row built from the preference_fb layout that shows an avatar and an optional extra
 * image. When the row is bound, the avatar is loaded from icon_url through AQuery, or falls back
 * to the no_avatar drawable. The extra image is whatever SetFB last stored.
 */
package com.norvinex.norvinex.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.norvinex.norvinex.R;

public final class FBPreference extends Preference {

	private String					icon_url;
	private Drawable	mFB;

	public FBPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.preference_fb);
	}

	/**
	 * An iconId of 0 clears the image, so the bound row shows no drawable in R.id.fb.
	 */
	public void SetFB(Context context, int iconId) {
		if (iconId != 0) {
			mFB = context.getResources().getDrawable(iconId);
		} else {
			mFB = null;
		}
	}

	public void setIconUrl(String icon) { icon_url = icon; }

	@Override
	public void onBindView(View view) {
		super.onBindView(view);

		final ImageView fb = (ImageView) view.findViewById(R.id.fb);

		// The layout may lack R.id.fb, so a missing view is skipped rather than dereferenced.
		if (fb != null) {
			fb.setImageDrawable(mFB);
		}

		if (icon_url != null) {
		    new AQuery(view).id(R.id.icon).image(icon_url);
		} else {
			((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.no_avatar);
		}
	}
}
