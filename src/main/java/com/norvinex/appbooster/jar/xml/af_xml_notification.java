/*
 * Builds one row's view tree at construction for one notification: a horizontal layout with a 48
 * dp icon and a weighted text column. Styling reads the read flag and bgcolor only here, so a row
 * that changes either has to be rebuilt to show it. The public fields let the adapter fill in text
 * and images afterwards.
 */
package com.norvinex.appbooster.jar.xml;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvinex.appbooster.jar.tools.af_Notification;

/**
 * One row of the notifications wall built in code: the icon, then the title, the content and the
 * sponsored / more label. A read row is greyed, and the server's bgcolor wins over the default.
 */
public class af_xml_notification extends LinearLayout {
	
	public final ImageView iv_icon;
	public final TextView tv_title;
	public final TextView tv_content;
	public final TextView tv_sponsored;
	
	public af_xml_notification(final Context context, final af_Notification n) {
		
		super(context);
		final float scale = context.getResources().getDisplayMetrics().density;
		
		this.setOrientation(HORIZONTAL);
		// Pixel sizes use dp × density + 0.5, truncated; e.g. at density 2, 8 dp gives 16 px and 6
		// dp gives 12 px.
		this.setPadding((int) (8 * scale + 0.5f), (int) (6 * scale + 0.5f), (int) (8 * scale + 0.5f), (int) (6 * scale + 0.5f));
		// A server colour replaces the read and unread backgrounds entirely.
		if (n.bgcolor != null) {
			this.setBackgroundColor(n.bgcolor);
		} else {
			this.setBackgroundColor(n.read ? 0xFFEEEEEE : Color.WHITE);
		}
		
			// Icon, shown once its image is loaded
			iv_icon = new ImageView(context);
			// Starts gone so a row without an image takes no icon space; af_ImageLoader.start
			// makes it visible unless asked to keep it hidden.
			iv_icon.setVisibility(GONE);
			final LinearLayout.LayoutParams lp_iv_icon = new LinearLayout.LayoutParams((int) (48 * scale + 0.5f), (int) (48 * scale + 0.5f));
			lp_iv_icon.rightMargin = (int) (8 * scale + 0.5f);
			lp_iv_icon.gravity = Gravity.CENTER_VERTICAL;
			iv_icon.setLayoutParams(lp_iv_icon);
			this.addView(iv_icon);
			
			final LinearLayout ll_text = new LinearLayout(context);
			ll_text.setOrientation(VERTICAL);
			// Width 0 with weight 1 lets the text column take all the width left after the icon.
			ll_text.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			this.addView(ll_text);
				// Title
				tv_title = new TextView(context);
				tv_title.setTextColor(n.read ? Color.GRAY : Color.BLACK);
				tv_title.setTypeface(n.read ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
				tv_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				// Spacing for a compound drawable that the image loader may put on the title.
				tv_title.setCompoundDrawablePadding((int) (4 * scale + 0.5f));
				ll_text.addView(tv_title);
				// Content
				tv_content = new TextView(context);
				tv_content.setTextColor(n.read ? Color.GRAY : Color.DKGRAY);
				tv_content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
				ll_text.addView(tv_content);
				// Sponsored or more, empty unless the adapter sets it
				tv_sponsored = new TextView(context);
				tv_sponsored.setTextColor(Color.GRAY);
				tv_sponsored.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
				tv_sponsored.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				tv_sponsored.setCompoundDrawablePadding((int) (2 * scale + 0.5f));
				// Full width, so right gravity puts the label at the column's right edge.
				tv_sponsored.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				ll_text.addView(tv_sponsored);
	}
}
