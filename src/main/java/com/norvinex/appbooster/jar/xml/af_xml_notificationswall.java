package com.norvinex.appbooster.jar.xml;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.norvinex.appbooster.jar.af_Config;
import com.norvinex.appbooster.jar.tools.af_ImageLoader;
import com.norvinex.appbooster.jar.tools.af_Reflect;
import com.norvinex.appbooster.jar.tools.af_db;
import com.norvinex.appbooster.jar.tools.af_lang;
import com.norvinex.appbooster.jar.views.af_gradientbutton;

public class af_xml_notificationswall extends RelativeLayout implements af_Config {
	
	// Local properties
	private final int id_rl_top = 1358954492;
	/**
	 * Fixed ids let the RelativeLayout rules refer to siblings with BELOW, ABOVE and ALIGN_TOP;
	 * they must stay distinct within this layout.
	 */
	private final int id_tv_notifications = 1358954491;
	private final int id_bvs = 1358954489;
	public final int id_tv_close = 1358954488;
	private final int id_tv_clear = 1358954486;
	private final int id_rl_bottom = 1358954485;
	private final int id_tv_send = 1358954484;
	
	// Top rl
	public final TextView tv_notifications;
	public final TextView tv_close;
	
	// Middle vs
	public final ViewSwitcher vs;
	/**
	 * vs holds the list as child 0, which ViewSwitcher shows first, and the frame holding the web
	 * view and progress bar as child 1.
	 */
	public final ListView lv;
	public final WebView wv;
	public final ProgressBar pb;
	
	// Middle bvs
	public final ViewSwitcher bvs;
	/**
	 * bvs holds the button row as child 0 and the back button as child 1.
	 */
	public final af_gradientbutton tv_clear;
	public final af_gradientbutton tv_send;
	public final TextView tv_back;
	
	// Bottom rl
	public final ImageView iv_logo;
	
	public af_xml_notificationswall (final Context context) {
		
		super(context);
		final af_lang lang = com.norvinex.appbooster.jar.tools.af_lang.getInstance(context);
		
		// Each size uses (int)(dp * scale + 0.5f) to round dp to the nearest pixel, e.g. 10 dp at
		// density 0.75 gives 7.5 + 0.5 = 8 px.
		final float scale = context.getResources().getDisplayMetrics().density;
		
		final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		boolean thisIsASmallDevice = false;
	
    	// Reflection guards fields that older API levels lack. Small means a SMALL screen size
    	// class, or a portrait display at low density; a normal landscape low-density screen is
    	// therefore not small and shows icons.
    	if (af_Reflect.has_densityDpi() && af_Reflect.has_screenLayout()) {
    		final int layout = af_Reflect.try_get_screenLayout(this.getResources().getConfiguration()) & Configuration.SCREENLAYOUT_SIZE_MASK;
    		thisIsASmallDevice = (layout == Configuration.SCREENLAYOUT_SIZE_SMALL || 
    								((display.getHeight() > display.getWidth()) && // Seulement en portrait
    											(af_Reflect.try_get_densityDpi(context.getResources().getDisplayMetrics()) == DisplayMetrics.DENSITY_LOW)));
    	} else { // For android api level 3-5...
    		thisIsASmallDevice = true; // ...hide icons, we will slip into catchall clauses
    	}
		
		this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		this.setPadding((int) (10 * scale + 0.5f), (int) (2 * scale + 0.5f), (int) (10 * scale + 0.5f), 0);
		
		// Translucent black
		this.setBackgroundColor(0xF2000000);
		
		// Top rl
		final RelativeLayout rl_top = new RelativeLayout(context);
		// The id is needed so vs can be placed BELOW this bar.
		rl_top.setId(id_rl_top);
		rl_top.setBackgroundColor(Color.BLACK);
		final LayoutParams rlp_rl_top = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlp_rl_top.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
		rl_top.setLayoutParams(rlp_rl_top);
		rl_top.setPadding(0, (int) (2 * scale + 0.5f), 0, (int) (2 * scale + 0.5f));
		this.addView(rl_top);
			// Notifications
			tv_notifications = new TextView(context);
			tv_notifications.setId(id_tv_notifications);
			tv_notifications.setTextColor(Color.WHITE);
			tv_notifications.setTypeface(Typeface.DEFAULT_BOLD);
			// The title starts with a count of zero.
			tv_notifications.setText(lang.getLocalizedString("NOTIFICATION")+" (0)");
			tv_notifications.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
			final RelativeLayout.LayoutParams lp_tv_notifications = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			tv_notifications.setLayoutParams(lp_tv_notifications);
			rl_top.addView(tv_notifications);
			// Close
			tv_close = new TextView(context);
			tv_close.setId(id_tv_close);
			tv_close.setText(lang.getLocalizedString("CLOSE"));
			tv_close.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
			tv_close.setTextColor(Color.WHITE);
			tv_close.setTypeface(Typeface.DEFAULT_BOLD);
			final RelativeLayout.LayoutParams lp_tv_close = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp_tv_close.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			// Aligning top and bottom to the title keeps the close label on the same row height as
			// the title.
			lp_tv_close.addRule(RelativeLayout.ALIGN_TOP, id_tv_notifications);
			lp_tv_close.addRule(RelativeLayout.ALIGN_BOTTOM, id_tv_notifications);
			tv_close.setLayoutParams(lp_tv_close);
			tv_close.setCompoundDrawablePadding((int) (2 * scale + 0.5f));
			// The close icon is fetched by af_ImageLoader, which is given a 20 dp value converted
			// to pixels.
			af_ImageLoader.start((int) (20 * scale + 0.5f), "http://static.sdkvendor.example/sdk/android/close.png", tv_close, 2, false);
			rl_top.addView(tv_close);
		
		// Middle vs
		vs = new ViewSwitcher(context);
		final RelativeLayout.LayoutParams lp_vs = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Placed between the top bar and bvs, so its height comes from these two anchors even
		// though it is WRAP_CONTENT.
		lp_vs.addRule(RelativeLayout.BELOW, id_rl_top);
		lp_vs.addRule(RelativeLayout.ABOVE, id_bvs);
		vs.setLayoutParams(lp_vs);
			// ListView
			lv = new ListView(context);
			final RelativeLayout.LayoutParams rlp_lv = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			lv.setBackgroundColor(Color.WHITE);
			lv.setLayoutParams(rlp_lv);
			lv.setVerticalScrollBarEnabled(false);
			lv.setDividerHeight(0);
			vs.addView(lv);
				// WebView & ProgressBar
				final FrameLayout fl = new FrameLayout(context);
				final RelativeLayout.LayoutParams lp_fl = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				fl.setLayoutParams(lp_fl);
				
					pb = new ProgressBar(context);
					pb.setIndeterminate(true);
					final FrameLayout.LayoutParams lp_pb = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
					pb.setLayoutParams(lp_pb);
					
					wv = new WebView(context);
					// Caching is turned off, so each page load is fetched fresh rather than served
					// from the web view cache.
					wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
					wv.setPersistentDrawingCache(WebView.PERSISTENT_NO_CACHE);
					wv.setAlwaysDrawnWithCacheEnabled(false);
					final FrameLayout.LayoutParams lp_wv = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					wv.setLayoutParams(lp_wv);
					
					fl.addView(wv);
					// Added after the web view, so the centred spinner draws on top of it.
					fl.addView(pb);
				vs.addView(fl);
		
		// Middle bvs
		bvs = new ViewSwitcher(context);
		// Gives vs its ABOVE anchor.
		bvs.setId(id_bvs);
		final RelativeLayout.LayoutParams lp_bvs = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp_bvs.addRule(RelativeLayout.ABOVE, id_rl_bottom);
		bvs.setLayoutParams(lp_bvs);
		bvs.setPadding(0, (int) (5 * scale + 0.5f), 0, (int) (5 * scale + 0.5f));
		bvs.setBackgroundColor(Color.BLACK);
			// Center
			final LinearLayout ll_bvs_center = new LinearLayout(context);
			final RelativeLayout.LayoutParams rlp_ll_bvs_center = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			ll_bvs_center.setLayoutParams(rlp_ll_bvs_center);
			bvs.addView(ll_bvs_center);
			
				// Mark all as read
				tv_clear = new af_gradientbutton(context, false);
				tv_clear.setId(id_tv_clear);
				tv_clear.setText(lang.getLocalizedString("ALLREAD"));
				tv_clear.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
				tv_clear.setShadowLayer(1.0f, 0f, -1.0f, Color.DKGRAY);
				tv_clear.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				// Width 0 with weight 10 on each button and weight 1 on the spacer splits the row
				// 10:1:10, e.g. 210 px gives 100, 10 and 100. Height is 35 dp in portrait and 30
				// dp in landscape, so at density 2 that is 70 px or 60 px.
				final LinearLayout.LayoutParams lp_tv_clear = new LinearLayout.LayoutParams(0, (int) ((display.getHeight() > display.getWidth()	? 35	: 30) * scale + 0.5f), 10);
				if (!thisIsASmallDevice) {
					tv_clear.setCompoundDrawablePadding((int) (2 * scale + 0.5f));
					af_ImageLoader.start((int) (20 * scale + 0.5f), "http://static.sdkvendor.example/sdk/android/read.png", tv_clear, 0, false);
				}
				tv_clear.setLayoutParams(lp_tv_clear);
				tv_clear.setPadding((int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f));
				ll_bvs_center.addView(tv_clear);
				
				final View viewSplitter_bvs = new View(context);
				final LinearLayout.LayoutParams lp_viewSplitter_bvs = new LinearLayout.LayoutParams(0, 0, 1);
				viewSplitter_bvs.setLayoutParams(lp_viewSplitter_bvs);
				ll_bvs_center.addView(viewSplitter_bvs);
				
				// Send feedback
				tv_send = new af_gradientbutton(context, true);
				tv_send.setId(id_tv_send);
				tv_send.setText(lang.getLocalizedString("SENDFEEDBACK"));
				tv_send.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
				tv_send.setTextColor(Color.WHITE);
				tv_send.setShadowLayer(1.0f, 0f, -1.0f, Color.DKGRAY);
				// One line with marquee ellipsizing keeps a long translated label from wrapping
				// and growing the button.
				tv_send.setLines(1);
				tv_send.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				tv_send.setScrollContainer(false);
				tv_send.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				final LinearLayout.LayoutParams lp_tv_send = new LinearLayout.LayoutParams(0, (int) ((display.getHeight() > display.getWidth()	? 35	: 30) * scale + 0.5f), 10);
				if (!thisIsASmallDevice) {
					tv_send.setCompoundDrawablePadding((int) (2 * scale + 0.5f));
					af_ImageLoader.start((int) (20 * scale + 0.5f), "http://static.sdkvendor.example/sdk/android/feedback.png", tv_send, 0, false);
				}
				tv_send.setLayoutParams(lp_tv_send);
				tv_send.setPadding((int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f));
				ll_bvs_center.addView(tv_send);
			
			// Right
			tv_back = new af_gradientbutton(context, false);
			tv_back.setText(lang.getLocalizedString("BACK"));
			tv_back.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
			tv_back.setTextColor(Color.WHITE);
			tv_back.setShadowLayer(1.0f, 0f, -1.0f, Color.DKGRAY);
			tv_back.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			if (!thisIsASmallDevice) {
				tv_back.setCompoundDrawablePadding((int) (5 * scale + 0.5f));
				af_ImageLoader.start_hidden((int) (20 * scale + 0.5f), "http://static.sdkvendor.example/sdk/android/back.png", tv_back, 0, false);
			}
			// Wraps its text width but uses the same orientation-dependent height as the row
			// buttons.
			final LinearLayout.LayoutParams lp_tv_back = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) ((display.getHeight() > display.getWidth()	? 35	: 30) * scale + 0.5f));
			tv_back.setLayoutParams(lp_tv_back);
			tv_back.setPadding((int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f), (int) (10 * scale + 0.5f), (int) (5 * scale + 0.5f));
		bvs.addView(tv_back);
		
		// Bottom rl
		final RelativeLayout rl_bottom = new RelativeLayout(context);
		// Gives bvs its ABOVE anchor.
		rl_bottom.setId(id_rl_bottom);
		rl_bottom.setBackgroundColor(Color.BLACK);
		final LayoutParams rlp_rl_bottom = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlp_rl_bottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
		rl_bottom.setLayoutParams(rlp_rl_bottom);
		this.addView(rl_bottom);
			// Logo
			final TextView tv_logo = new TextView(context);
			tv_logo.setTextColor(Color.WHITE);
			tv_logo.setText(lang.getLocalizedString("POWEREDBY"));
			tv_logo.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11);
			tv_logo.setPadding(0, 0, 0, (int) (2 * scale + 0.5f));
			final RelativeLayout.LayoutParams lp_tv_logo = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Right-aligned inside a WRAP_CONTENT bar that is pinned to the parent's bottom.
			lp_tv_logo.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			tv_logo.setCompoundDrawablePadding((int) (2 * scale + 0.5f));
			af_ImageLoader.start((int) (14 * scale + 0.5f), "http://static.sdkvendor.example/sdk/android/vendor_logo.png", tv_logo, 2, false);
			tv_logo.setLayoutParams(lp_tv_logo);
			// INVISIBLE keeps the label's space in the bar, but touches reach it only after it is
			// made visible.
			tv_logo.setVisibility(INVISIBLE);
			rl_bottom.addView(tv_logo);
				iv_logo = new ImageView(context);
				
			// Click on logo
			final DialogInterface.OnClickListener logopopupclicker = new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            switch (which){
		            case DialogInterface.BUTTON_POSITIVE:
		            	context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sdkvendor.example/fromsdk")));
		            	new af_db.setEventAsyncTask().execute(context, null, "16", false); // Logo clicked (ok)
		                break;
		            default:
		            	dialog.dismiss();
		            	new af_db.setEventAsyncTask().execute(context, null, "17", false); // Logo clicked (cancel)
		            }
		        }
			};
			tv_logo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(context);
					// The singleton is fetched again at click time rather than captured from the
					// constructor.
					builder.setMessage(com.norvinex.appbooster.jar.tools.af_lang.getInstance(context).getLocalizedString("PROMPT_GO_TO_NORVINEX"));
					// The system's yes and no strings label the buttons, so they follow the device
					// language rather than the dictionary.
					builder.setPositiveButton(android.R.string.yes, logopopupclicker);
					builder.setNegativeButton(android.R.string.no, logopopupclicker);
					builder.create().show();
				}
			});
		
		// Middle switchers are attached after the bottom bar
		this.addView(bvs);
		this.addView(vs);
	}	
}
