/*
 * Builds list-row views for the cells of an AFStream and handles taps and long presses on them,
 * choosing per-row behaviour from the stream's mode: apps, app mixes, people or Facebook buttons.
 * setStream must be called first, because every view and click path reads the stream, the AQuery
 * loader and the parent layout it stores. A tap sets mAnimationRunning, places a copy of the row
 * icon over R.id.main, slides it upward and fades the list container. When the slide ends, the
 * current stream is handed to App and AFDetailActivity is started for a result. A long press on an
 * app row opens a quick-action popup whose item index onItemClick turns into download, share,
 * uninstall or app-settings intents.
 */
package com.norvinex.norvinex.adapter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.norvinex.norvinex.AFDetailActivity;
import com.norvinex.norvinex.App;
import com.norvinex.norvinex.DefaultActivity;
import com.norvinex.norvinex.ListActivityModel;
import com.norvinex.norvinex.R;
import com.norvinex.norvinex.data.AFApp;
import com.norvinex.norvinex.data.AFAppmix;
import com.norvinex.norvinex.data.AFButton;
import com.norvinex.norvinex.data.AFDB;
import com.norvinex.norvinex.data.AFPerson;
import com.norvinex.norvinex.data.AFStream;
import com.norvinex.norvinex.tools.AFFacebook;
import com.norvinex.norvinex.tools.AFImages;
import com.norvinex.norvinex.tools.AFLocalytics;
import com.norvinex.norvinex.tools.Reflect;
import com.norvinex.norvinex.tools.WebServices;
import com.norvinex.norvinex.widgets.PeopleIcon;
import com.norvinex.norvinex.widgets.RatingsBlock;

import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * One instance serves as the click, long-click and popup listener for all the rows it builds, so
 * row identity travels only through each view's Integer tag.
 */
final class MetaStreamBuilder implements View.OnClickListener,
										 View.OnLongClickListener,
										 QuickAction.OnActionItemClickListener {
	
	private final ListActivityModel mContext;
	private final LayoutInflater inflater;
	private final DisplayMetrics mMetrics;
	private final QuickAction mQuickActionLocal;
	private final QuickAction mQuickActionRemote;
	private AQuery mAq;
	/**
	 * Row index of the last long-pressed cell. onItemClick and the download task's fallback both
	 * read it.
	 */
	private int longClickedPos;
	
	/**
	 * Doubled percent signs survive String.format as single ones, so the referrer part stays
	 * percent-encoded; the only argument filled in is the app's package name.
	 */
	private static final String ON_CLICK_LINK_FORMAT = "market://details?id=%s&referrer=utm_source%%3Dgetapps%%26utm_medium%%3D%%26utm_campaign%%3Ddirect";
	/**
	 * Filled with the send_short string, the app title and the app id, in that order.
	 */
	private static final String SHARE_GETAPPS_FORMAT = "%s %s http://share.example/+%s (via @examplesharer)";
	
	private AFStream mStream = null;
	private LinearLayout mParent = null;

	/**
	 * Invited Facebook ids, loaded from AFDB by whichever people method runs first. Once loaded,
	 * the list is kept and not read again.
	 */
	private List<String> invites = null;
	
	/**
	 * Clicks are ignored while this is set. It is cleared in the onAnimationEnd callbacks of
	 * centerAnimation and leftAnimation, and after a Facebook row click or an invite, which start
	 * none.
	 */
	private volatile boolean mAnimationRunning = false;
	/**
	 * Must be called before getView, onClick or onLongClick; all three dereference mStream, and
	 * the click paths also use mAq and mParent.
	 */
	public void setStream(AQuery aQuery, AFStream aStream, LinearLayout parent) {
		this.mAq = aQuery;
		this.mStream = aStream;
		this.mParent = parent;
	}
	
	
	/**
	 * Builds both popups once, so each long press only has to choose one and show it.
	 */
	public MetaStreamBuilder(ListActivityModel context, StreamsAdapter aStreamsAadpter) {

		//Create quick actions
		mQuickActionLocal = new QuickAction(context);
		mQuickActionRemote = new QuickAction(context);

		ActionItem downAction = new ActionItem();
		downAction.setTitle(context.getString(R.string.Download));
		downAction.setIcon(context.getResources().getDrawable(R.drawable.ic_menu_shoppingbag));
		
		ActionItem shareAction = new ActionItem();
		shareAction.setTitle(context.getString(R.string.Share));
		shareAction.setIcon(context.getResources().getDrawable(R.drawable.ic_menu_share));
		
		ActionItem delAction = new ActionItem();
		delAction.setTitle(context.getString(R.string.Delete));
		delAction.setIcon(context.getResources().getDrawable(R.drawable.ic_menu_delete));
		
		ActionItem setAction = new ActionItem();
		setAction.setTitle(context.getString(R.string.Settings));
		setAction.setIcon(context.getResources().getDrawable(R.drawable.ic_menu_preferences));

		ActionItem reviewAction = new ActionItem();
		reviewAction.setTitle(context.getString(R.string.Review));
		reviewAction.setIcon(context.getResources().getDrawable(R.drawable.ic_menu_shoppingbag));

		
		// Item indexes in this popup are 0 Review, 1 Share, 2 Delete, 3 Settings.
		mQuickActionLocal.addActionItem(reviewAction);		
		mQuickActionLocal.addActionItem(shareAction);		
		mQuickActionLocal.addActionItem(delAction);
		mQuickActionLocal.addActionItem(setAction);
		
		// The same share ActionItem is added to both popups; here it sits at index 1 after
		// Download.
		mQuickActionRemote.addActionItem(downAction);
		mQuickActionRemote.addActionItem(shareAction);
		
		//setup the action item click listener
		mQuickActionLocal.setOnActionItemClickListener(this);
		mQuickActionRemote.setOnActionItemClickListener(this);
		
		//Save some objects
		this.mContext = context;
		this.inflater = LayoutInflater.from(this.mContext);
		this.mMetrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);	
		
	}
	
	
	/**
	 * Receives the popup item index and acts on the cell stored at longClickedPos by onLongClick.
	 */
	@Override
	public void onItemClick(int pos) {
		
		if (pos == 0) { //Download
			new doClickAsyncTask().execute(((AFApp)mStream.cells.get(longClickedPos)).id);
		} else if (pos == 1) { //Share
            String message = String.format(SHARE_GETAPPS_FORMAT, mContext.getString(R.string.send_short), ((AFApp)mStream.cells.get(longClickedPos)).title, ((AFApp)mStream.cells.get(longClickedPos)).id);
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
			mContext.startActivity(Intent.createChooser(emailIntent, mContext.getString(R.string.shareapp)));
			
		} else if (pos == 2) { // Delete
			// Builds a package: URI from the cell's package name, which ACTION_DELETE needs to
			// target the uninstaller.
			Uri uri = Uri.fromParts("package", ((AFApp)mStream.cells.get(longClickedPos)).pname, null);
			Intent intent = new Intent(Intent.ACTION_DELETE, uri);
			// The cell leaves its stream when the activity gets the uninstaller's result and the
			// app is gone, so a cancelled uninstall keeps it.
			mContext.startActivityForResult(intent, DefaultActivity.DELETE);
		} else if (pos == 3) { // Settings
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Tries the Settings app's details screen by explicit component name, setting the
			// package under both extra keys.
			intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			intent.putExtra("com.android.settings.ApplicationPkgName", ((AFApp)mStream.cells.get(longClickedPos)).pname);
			intent.putExtra("pkg", ((AFApp)mStream.cells.get(longClickedPos)).pname);
			
			// Starts the explicit intent only if something resolves it. Otherwise it falls back to
			// the standard details action, and if that resolves nothing either, the tap does
			// nothing.
			List<ResolveInfo> acts = mContext.getPackageManager().queryIntentActivities(intent, 0);
			if (acts.size() > 0) {
				mContext.startActivity(intent);
			} else {
				Intent vIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", ((AFApp)mStream.cells.get(longClickedPos)).pname, null));
				vIntent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
				if (mContext.getPackageManager().queryIntentActivities(vIntent, 0).size() > 0)
					mContext.startActivity(vIntent);
			}
		}
	}
	

    /**
     * Create the view for the given row.
     * @param position Position (i.e.) row
     * @return The view
     */
    public View getView(int position ) {
		// APPS, and any mode not listed, both build an app row.
		switch(mStream.mode) {
		case APPMIXES : return getViewAppMix(position);
		case PEOPLE : return getViewPeople(position);
		case FACEBOOK : return getViewFacebook(position);
		case APPS :
		default : return getViewApp(position);
		}
    }
    
    @Override
	public synchronized void onClick(View v) {
    	// The flag is checked and set inside a synchronized method, so only one tap at a time
    	// starts a handler. Each handler clears the flag either at the end of its animation or
    	// directly.
    	if (!mAnimationRunning) {
    		mAnimationRunning = true;
    		switch (mStream.mode) {
    		case APPS :
    			onItemClickApp(v);
    			break;
    		case PEOPLE :
    			onItemClickPeople(v);
    			break;
    		case FACEBOOK :
    			onItemClickFacebook(v);
    			break;
    		case APPMIXES :
    			onItemClickAppMix(v);
    			break;
    		default :
    			break;
    		}
    	}
	}

	@Override
	public boolean onLongClick(View v) {
		// The tag is the row position set by the getView methods.
		this.longClickedPos = (Integer) v.getTag();
		boolean handled = false;
		if(mStream.cells.get(this.longClickedPos) instanceof AFApp) {
			// Cells with no remote icon URL get the four-item local popup; others get the two-item
			// popup.
			if(mStream.cells.get(this.longClickedPos).icon_url == null) {
				mQuickActionLocal.show(v);
			} else {
				mQuickActionRemote.show(v);
			}
			handled = true;
		}
		// Returning false for non-app cells leaves the long press unconsumed.
		return handled;
	}




    /**
     * Get the view object that show App
     * @param position Position of the row
     * @return The view
     */
    private View getViewApp( int position) {
    	AFApp app = (AFApp)mStream.cells.get(position);
		// A new view is inflated for every call; no convert view is reused.
		View v = inflater.inflate(R.layout.app_cell, null);
		v.setTag(position);
		PeopleIcon appIcon = (PeopleIcon) v.findViewById(R.id.app_cell_icon);
		TextView tvPrice = (TextView)v.findViewById(R.id.app_cell_price_tv);
		((TextView)v.findViewById(R.id.app_cell_title)).setText(app.title);
		((RatingsBlock)v.findViewById(R.id.ratings)).setRating(app.rating);
		appIcon.setNew(app.new_);

		// A price of "0" shows the FREE string in orange-red, any other price is shown as text in
		// black, and a null price shows the nnaa string.
		if(app.price != null) {
			if(app.price.equals("0")) {
				tvPrice.setText(R.string.FREE);
				tvPrice.setTextColor(0xFFCC3509);
			} else {
				tvPrice.setText(app.price);
				tvPrice.setTextColor(0xFF000000);
			}
		} else {
			tvPrice.setText(R.string.nnaa);
			tvPrice.setTextColor(0xFF000000);
		}

		// A non-null old price adds the pricedrop drawable at the left of the price; otherwise
		// compound drawables are cleared.
		if(app.oldprice != null) {
			tvPrice.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pricedrop, 0, 0, 0);
		} else {
			tvPrice.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		// A local drawable takes priority over the URL. With neither, the icon keeps whatever the
		// layout inflated.
		if(app.icon_local != null) {
			appIcon.setImageDrawable(app.icon_local);
		} else if(app.icon_url != null){
			mAq.id(appIcon).image(app.icon_url);
		}

		return v;
    }


    private void onItemClickApp(final View v) {
		final int position = (Integer)v.getTag();

		// Position + Size (to make it under full screen)
		final View icon = v.findViewById(R.id.app_cell_icon);
		if(icon != null) {
			int viewpos[] = new int[2];
			int parentpos[] = new int[2];
			mParent.getLocationInWindow(parentpos);
			v.getLocationOnScreen(viewpos);
			// This is the row's horizontal centre in window coordinates; for example, left 0,
			// right 480 and parent x 0 give 240.
			float x_center = ((v.getLeft()+v.getRight())/2)+parentpos[0];
			// topOffset is worked out once, as the screen height minus the measured height of
			// main; for example, 800 minus 762 gives 38. Later taps reuse it.
			if(mContext.topOffset == 0) {
				View main = mContext.findViewById(R.id.main);
				int tot = main.getMeasuredHeight();
				mContext.topOffset = mContext.dm.heightPixels-tot;
			}

			ImageView img = new ImageView(mContext);
			img.setId(R.id.ImageViewAnimation);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(icon.getLayoutParams());
			// The margins convert the icon's window position into R.id.main coordinates, by
			// subtracting topOffset, so the copy appears over the original icon.
			lp.setMargins(viewpos[0]+icon.getLeft(), parentpos[1]-mContext.topOffset+icon.getTop(), 0, 0);
			img.setLayoutParams(lp);
			// Bmp copy
			final AFApp curApp = (AFApp)mStream.cells.get(position);
			// The copy uses the local drawable, or else the bitmap AQuery already cached for the
			// URL. If neither exists, the copy is blank.
			if(curApp.icon_local != null) {
				img.setImageDrawable(curApp.icon_local);
			} else if(curApp.icon_url != null){
				Bitmap bmp = mAq.getCachedImage(mStream.cells.get(position).icon_url);
				if(bmp != null) img.setImageBitmap(bmp);
			}
			((RelativeLayout) mContext.findViewById(R.id.main)).addView(img);
			// The parent argument is null, so setCurrentStream receives no AdapterView.
			Animation fadeInAnimation = centerAnimation(x_center, parentpos[1], position, null);
			img.startAnimation(fadeInAnimation);
		}
    }
    
	private Animation centerAnimation(float x_center, int parentTop, final int position, final AdapterView<?> parent) {
		// X moves by half the screen width minus the row centre, and Y by topOffset minus
		// parentTop. With width 480, centre 240, parentTop 300 and topOffset 38, the copy moves 0
		// sideways and 262 up, so its top ends icon.getTop() below main's top.
		TranslateAnimation fadeInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,Animation.ABSOLUTE, mContext.dm.widthPixels/2 - x_center,Animation.RELATIVE_TO_SELF, 0.0f,Animation.ABSOLUTE, -parentTop + mContext.topOffset);
		fadeInAnimation.setZAdjustment(Animation.ZORDER_TOP);
		fadeInAnimation.setDuration(500);
		// Fill-after keeps the copy at its end position until the detail activity covers it.
		fadeInAnimation.setFillAfter(true);
		fadeInAnimation.setInterpolator(new AccelerateDecelerateInterpolator ());
		fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// Fades R.id.container out over 200 ms, while the 500 ms slide runs, and keeps it
				// hidden afterwards.
				Animation fadeOutAnimation = new AlphaAnimation(1f,0f);
				fadeOutAnimation.setDuration(200);
				fadeOutAnimation.setFillAfter(true);
				View v = mContext.findViewById(R.id.container); 
				v.startAnimation(fadeOutAnimation);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				((App) mContext.getApplicationContext()).setCurrentStream(mStream, parent);
				// The detail screen gets the row position and the stream mode, and its result
				// arrives with request code AFDetailActivity.POSITION.
				Intent i = new Intent(mContext, AFDetailActivity.class);
				i.putExtra("position", position);
				i.putExtra("type", mStream.mode);
				mContext.startActivityForResult(i, AFDetailActivity.POSITION);
				// no_anim on both sides makes the detail screen appear without a transition after
				// the slide.
				Reflect.tryoverridePendingTransition(mContext, R.anim.no_anim, R.anim.no_anim);
				// Released only after the detail activity has been requested, so a second tap
				// during the slide is ignored.
				mAnimationRunning = false;

			}

		});
		return fadeInAnimation;
	}


    /**
     * Get the view object that show AppMix
     * @param i Position of the row
     * @return The view
     */
    private View getViewAppMix(int i) {
    	AFAppmix appmix = (AFAppmix)mStream.cells.get(i);
    	View v = inflater.inflate(R.layout.appmix_cell, null);
		v.setTag(i);
		
		// Ten fixed icon slots; a mix shows at most this many app icons.
		int appmixIcons[] = {R.id.appmix_app1,
   			 R.id.appmix_app2,
   			 R.id.appmix_app3,
   			 R.id.appmix_app4,
   			 R.id.appmix_app5,
   			 R.id.appmix_app6,
   			 R.id.appmix_app7,
   			 R.id.appmix_app8,
   			 R.id.appmix_app9,
   			 R.id.appmix_app10};
		
    	((TextView)v.findViewById(R.id.appmix_cell_title)).setText(appmix.title);
    	((TextView)v.findViewById(R.id.appmix_cell_source)).setText(appmix.source);
    	((TextView)v.findViewById(R.id.appmix_cell_count)).setText(String.format(mContext.getString(R.string.nb_apps), appmix.cells.size()));

    	// The loop is bounded by both the mix size and the slot count. A mix of 3 apps fills slots
    	// 1 to 3 and leaves the rest as inflated; a mix of 12 fills all ten.
    	for (int j = 0; j < appmix.cells.size() && j < appmixIcons.length; j++)
       		mAq.id(v.findViewById(appmixIcons[j])).image(appmix.cells.get(j).icon_url);

    	
    	AFImages.loadIcon(mContext,mAq, appmix.icon_url, ((ImageView)v.findViewById(R.id.appmix_cell_icon)), false);
    	
        return v;
    }

    private void onItemClickAppMix(final View v) {
		final int position = (Integer)v.getTag();

		// Position + Size (to make it under full screen)
		final View icon = v.findViewById(R.id.appmix_cell_icon);
		int viewpos[] = new int[2];
		int parentpos[] = new int[2];
		mParent.getLocationInWindow(parentpos);
		v.getLocationOnScreen(viewpos);
		// This is the icon's left edge in window coordinates, rather than the row centre used for
		// apps.
		float x_left = icon.getLeft()+v.getLeft()+parentpos[0];
		if(mContext.topOffset == 0) {
			View main = mContext.findViewById(R.id.main);
			int tot = main.getMeasuredHeight();
			mContext.topOffset = mContext.dm.heightPixels-tot;
		}

		ImageView img = new ImageView(mContext);
		img.setId(R.id.ImageViewAnimation);
		img.setBackgroundResource(R.drawable.appmix_background);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(icon.getLayoutParams());
		lp.setMargins(viewpos[0]+icon.getLeft(), parentpos[1]-mContext.topOffset+icon.getTop(), 0, 0);
		img.setLayoutParams(lp);
		// Bmp copy
		AFImages.loadIcon(mContext,mAq, mStream.cells.get(position).icon_url, img, false);
		((RelativeLayout) mContext.findViewById(R.id.main)).addView(img);
		// Subtracts 30 dp converted to pixels, then truncates. At density 1.5 and parent y 300,
		// the result is int(254.5), which is 254, so the copy lands 45 px lower than the people
		// slide would put it.
		Animation fadeInAnimation = leftAnimation(x_left, (int)(parentpos[1]-(30*mContext.dm.density+0.5f)), position, null, icon);
		img.startAnimation(fadeInAnimation);
 
    }
	
    private Animation leftAnimation(float x_center, int parentTop, final int position, final AdapterView<?> parent, View icon) {
		// X moves by 8 dp in pixels minus x_center, so the copy's left edge ends about 8 dp from
		// the left when window and screen origins coincide. At density 2, 8 dp is 16.5 px. Y uses
		// the same formula as centerAnimation.
		TranslateAnimation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,Animation.ABSOLUTE, ((8*mContext.dm.density+0.5f) - x_center),Animation.RELATIVE_TO_SELF, 0.0f,Animation.ABSOLUTE, -parentTop + mContext.topOffset);
		a.setDuration(500);
		a.setInterpolator(new AccelerateDecelerateInterpolator ());
		a.setZAdjustment(Animation.ZORDER_TOP);
		a.setFillAfter(true);
		a.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				Animation fadeOutAnimation = new AlphaAnimation(1f,0f);
				fadeOutAnimation.setDuration(200);
				fadeOutAnimation.setFillAfter(true);
				View v = mContext.findViewById(R.id.container);
				v.startAnimation(fadeOutAnimation);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				((App) mContext.getApplicationContext()).setCurrentStream((AFStream) mStream.cells.get(position), parent);
				Intent i = new Intent(mContext, AFDetailActivity.class);
				// The clicked cell itself becomes the current stream, treated as a stream of its
				// own, so the detail screen opens at its first entry rather than at the row
				// position.
				i.putExtra("position", 0);
				i.putExtra("type", mStream.mode);
				mContext.startActivityForResult(i, AFDetailActivity.POSITION);
				Reflect.tryoverridePendingTransition(mContext, R.anim.no_anim, R.anim.no_anim);
				mAnimationRunning = false;
								
			}
	
		});
		return a;
    }

    /**
     * Get the view object that show Facebook
     * @param position Position of the row
     * @return The view
     */
    private View getViewFacebook( int position) {
    	// Each button cell names its own layout resource, and which view type cell_icon is depends
    	// on that layout.
    	View v = inflater.inflate(((AFButton)mStream.cells.get(position)).layout, null);
		((TextView)v.findViewById(R.id.cell_text)).setText(((AFButton)mStream.cells.get(position)).text);
		// In simple_cell, cell_icon is an ImageView that shows the button drawable as its image;
		// other layouts use it as a TextView background.
		if(((AFButton)mStream.cells.get(position)).layout == R.layout.simple_cell)
			((ImageView)v.findViewById(R.id.cell_icon)).setImageResource(((AFButton)mStream.cells.get(position)).button);
		else
			((TextView)v.findViewById(R.id.cell_icon)).setBackgroundResource(((AFButton)mStream.cells.get(position)).button);
	
		// The later button also gets the Later label on its icon view.
		if(((AFButton)mStream.cells.get(position)).button == R.drawable.later) {
			((TextView)v.findViewById(R.id.cell_icon)).setText(R.string.Later);
		}
	
		v.setTag(position);
		return v;
    }
    
	public void onItemClickFacebook(View v) {
		int position = (Integer)v.getTag();
		// The cell is identified by its drawable id, so login and later are matched on resource
		// constants.
		switch(((AFButton)mStream.cells.get(position)).button) {
			case R.drawable.login :
				AFFacebook.getInstance(mContext).login((DefaultActivity)mContext, true);
				break;
			case R.drawable.later :
				// Sets the view id to the later drawable id before passing the view to the
				// activity's own onClick.
				v.setId(R.drawable.later);
				((DefaultActivity)mContext).onClick(v);
				break;
		}
		// Neither Facebook branch starts an animation, so the tap lock is released right away.
		mAnimationRunning = false;
	}	
	
	
    /**
     * Get the view object that show People
     * @param i Position of the row
     * @return The view
     */
    private View getViewPeople( int i) {

		final AFPerson person = (AFPerson)mStream.cells.get(i);
		View v = inflater.inflate(R.layout.people_cell, null);
		TextView tvAction = (TextView)v.findViewById(R.id.people_action);
		((TextView)v.findViewById(R.id.people_cell_title)).setText(person.title);
		v.setTag(i);
		
		AFDB DB = null;
		// Reads the invited ids once and releases the database handle straight after.
		if(invites == null) {
			DB = AFDB.getDBSync(mContext);
			invites = DB.getInvited();
			AFDB.release();
		}
		
		// A first cell with no id, an empty id or no title counts as no app. Such rows show either
		// invited or an invite prompt with a loading label. Every person is expected to have at
		// least one cell.
		if(person.cells.get(0).id == null || person.cells.get(0).id.equals("") || person.cells.get(0).title == null) {
			if(invites.contains(person.facebookid)) {
				tvAction.setText(R.string.invited);
			} else {
				((TextView)v.findViewById(R.id.textViewInvite)).setVisibility(TextView.VISIBLE);
				tvAction.setText(R.string.LoadingItalic);
			}
		} else {
			((TextView)v.findViewById(R.id.people_app_title)).setText(person.cells.get(0).title);
			// The action string picks the verb: FAVORITE gives Favorited, INSTALL gives Installed,
			// and anything else, null included, gives Owns.
			if(person.action != null && person.action.equals("FAVORITE")) {
				tvAction.setText(R.string.Favorited);
			} else if(person.action != null && person.action.equals("INSTALL")) {
				tvAction.setText(R.string.Installed);
			} else {
				tvAction.setText(R.string.Owns);
			}
		}
		
		mAq.id(v.findViewById(R.id.people_cell_icon)).image(person.icon_url);
		// Besides the person's picture, the row shows the icon of the person's first app.
		mAq.id(v.findViewById(R.id.people_app_icon)).image(person.cells.get(0).icon_url);
		
        return v;
    }
	
	public void onItemClickPeople(View v) {
		int position = (Integer)v.getTag();

		final AFPerson person = (AFPerson)mStream.cells.get(position);
		// Logs an analytics event before deciding whether this tap opens details or an invite.
		AFLocalytics.tagEvent("/people/view", person);
		AFDB DB = null;
		if(invites == null) {
			DB = AFDB.getDBSync(mContext);
			invites = DB.getInvited();
			AFDB.release();
		}
		
		// The same test as getViewPeople, inverted: only a person with a usable first app gets the
		// slide into details.
		if(person.cells.get(0).id != null && person.cells.get(0).id.length() != 0 && person.cells.get(0).title != null) {
			final View icon = v.findViewById(R.id.people_cell_icon);
	
			int viewpos[] = new int[2];
			int parentpos[] = new int[2];
			mParent.getLocationInWindow(parentpos);
			v.getLocationOnScreen(viewpos);
			
			float x_left = icon.getLeft()+v.getLeft()+parentpos[0];
			if(mContext.topOffset == 0) {
				View main = mContext.findViewById(R.id.main);
				int tot = main.getMeasuredHeight();
				mContext.topOffset = mContext.dm.heightPixels-tot;
			}
	
			ImageView img = new ImageView(mContext);
			img.setId(R.id.ImageViewAnimation);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(icon.getLayoutParams());
			// lp is attached before its margins are set, but it is the same object, so the margins
			// still apply when the view is laid out.
			img.setLayoutParams(lp);
			
			lp.setMargins(viewpos[0]+icon.getLeft(), parentpos[1]-mContext.topOffset+icon.getTop(), 0, 0);
			icon.buildDrawingCache();
			// The copy shows only an image that AQuery has already cached; otherwise it slides
			// blank.
			Bitmap bmp = mAq.getCachedImage(mStream.cells.get(position).icon_url);
			if(bmp != null) img.setImageBitmap(bmp);
			((RelativeLayout) mContext.findViewById(R.id.main)).addView(img);
				
			// Unlike the app-mix path, parentTop is passed without the 30 dp shift.
			Animation fadeInAnimation = leftAnimation(x_left, parentpos[1], position, null, icon);
			img.startAnimation(fadeInAnimation);
		} else {
			// Already-invited people get no dialog, yet the tap lock is still released below.
			if(!invites.contains(person.facebookid)) {
				AFFacebook.getInstance(mContext).openInviteViaWallDialog(v, person.facebookid);
			}
			mAnimationRunning = false;
		}
		
	}
	
	/**
	 * Asks the web service for a click URL for one app id and opens it, or falls back to the store
	 * link for the long-pressed app.
	 */
	private final class doClickAsyncTask extends AsyncTask<String, Void, String>  {
		private ProgressDialog pd = null;
		@Override
		protected void onPreExecute() {
			// Show circle dialog
			pd = ProgressDialog.show(mContext, "", mContext.getString(R.string.Loadingdddot), true);
			// A cancelled dialog is no longer showing, so onPostExecute opens nothing.
			pd.setCancelable(true);
		}
		@Override
		protected String doInBackground(String... params) {
			// params[0] is the app id passed by onItemClick; a null result selects the fallback
			// link.
			return WebServices.doClick(mContext, params[0], "");
		}
		
		@Override
		protected void onPostExecute(final String url) {
			// The intent opens only if the dialog was still up, that is, if the user did not
			// cancel the wait.
			if(pd.isShowing()){
				pd.dismiss();
				if(url != null) {
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(myIntent);
				} else {
					// longClickedPos is read when the task finishes, not when it started.
					AFApp app = ((AFApp)mStream.cells.get(longClickedPos));
					Intent myIntent;
					// Open Link
					myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(ON_CLICK_LINK_FORMAT, app.pname)));
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(myIntent);
				}
			}
		}
	}
}
