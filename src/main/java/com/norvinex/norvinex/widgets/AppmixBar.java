package com.norvinex.norvinex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.norvinex.norvinex.R;
import com.norvinex.norvinex.tools.AFImages;

/**
 * Bar showing one suggested app: its icon, its title and the source of the suggestion.
 */
public final class AppmixBar extends RelativeLayout {

	private AQuery mAq;
	private Context mContext;

	public AppmixBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public AppmixBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AppmixBar(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Every constructor calls this, so the child views exist before setData looks them up.
	 */
	private void init(Context c) {
		mContext = c;
		mAq = new AQuery(c);

		final LayoutInflater li = LayoutInflater.from(c);
		li.inflate(R.layout.appmix_bar, this);
	}

	/**
	 * Set the data
	 * @param icon the url of the icon we want to show
	 * @param title the title of the app
	 * @param source the source of the suggestion
	 */
	public void setData(String icon, String title, String source) {
		AFImages.loadIcon(mContext, mAq, icon, (ImageView) findViewById(R.id.appmix_bar_icon), false);
		((TextView) findViewById(R.id.appmix_bar_title)).setText(title);
		((TextView) findViewById(R.id.appmix_bar_source)).setText(source);

		// The bar is made visible here, only after all three fields have been filled.
		setVisibility(VISIBLE);
	}
}
