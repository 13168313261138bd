/*
 * Adapter for one list row of streams at a time; the owning list hands it an AFStream through
 * fillData. It picks each cell's layout and tap behaviour from the stream's mode: Facebook
 * buttons, people, app mixes, or plain apps. Taps on people, mixes and apps copy the tapped icon
 * into the main RelativeLayout and slide it across the screen. Once the slide ends, the clicked
 * stream goes to App and AFDetailActivity opens. A long press on an app stores its position in
 * longClickedPos and shows a quick-action menu; onItemClick(int) and doClickAsyncTask later act on
 * that cell. The Facebook "later" button asks parent_adapter to remove the whole stream.
 */
package com.norvinex.norvinex.adapter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvinex.norvinex.AFDetailActivity;
import com.norvinex.norvinex.AFListActivity;
import com.norvinex.norvinex.App;
import com.norvinex.norvinex.DefaultActivity;
import com.norvinex.norvinex.R;
import com.norvinex.norvinex.data.AFApp;
import com.norvinex.norvinex.data.AFAppmix;
import com.norvinex.norvinex.data.AFButton;
import com.norvinex.norvinex.data.AFDB;
import com.norvinex.norvinex.data.AFObject;
import com.norvinex.norvinex.data.AFPerson;
import com.norvinex.norvinex.data.AFStream;
import com.norvinex.norvinex.tools.AFFacebook;
import com.norvinex.norvinex.tools.AFLocalytics;
import com.norvinex.norvinex.tools.AFSimpleCache;
import com.norvinex.norvinex.tools.WebServices;
import com.norvinex.norvinex.widgets.app_icon;
import com.norvinex.norvinex.widgets.ratingsBlock;

import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

// this adapter is reused for each new "stream"
class MetaStream_adapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, QuickAction.OnActionItemClickListener {
	/**
	 * Stream being shown. It stays null until the first fillData; the count methods cope with
	 * that, but getView and the click handlers read it without a check.
	 */
	AFStream mStream = null;
	final DisplayMetrics metrics;
	/**
	 * Facebook ids already invited. It is read from the database on the first people view or
	 * people tap, then kept for this adapter's lifetime without being reloaded.
	 */
	List<String> invites = null;
	final streams_adapter parent_adapter;
	final AFListActivity mContext;
	final LayoutInflater li;
	/**
	 * Position of the last long-pressed cell. The menu handler reads it, and so does
	 * doClickAsyncTask when its result comes back, so a newer long press changes which app a
	 * pending download falls back to.
	 */
	int longClickedPos;
	/**
	 * Menu for apps whose cell has no icon_url; onItemLongClick chooses between this menu and the
	 * remote one.
	 */
	final QuickAction mQuickActionLocal;
	/**
	 * Menu for apps that carry an icon_url, offering download and share only.
	 */
	final QuickAction mQuickActionRemote;

	public MetaStream_adapter(final AFListActivity context, final streams_adapter parent_adapter) {
		
		mQuickActionLocal = new QuickAction(context);
		mQuickActionRemote = new QuickAction(context);

		final ActionItem downAction 	= new ActionItem();
		final ActionItem shareAction 	= new ActionItem();
		final ActionItem delAction 		= new ActionItem();
		final ActionItem setAction 		= new ActionItem();
		final ActionItem reviewAction = new ActionItem();

		downAction.setTitle	(context.getString(R.string.Download));
		downAction.setIcon	(context.getResources().getDrawable(R.drawable.ic_menu_shoppingbag));

		shareAction.setTitle	(context.getString(R.string.Share));
		shareAction.setIcon	(context.getResources().getDrawable(R.drawable.ic_menu_share));

		delAction.setTitle	(context.getString(R.string.Delete));
		delAction.setIcon	(context.getResources().getDrawable(R.drawable.ic_menu_delete));

		setAction.setTitle	(context.getString(R.string.Settings));
		setAction.setIcon	(context.getResources().getDrawable(R.drawable.ic_menu_preferences));

		reviewAction.setTitle	(context.getString(R.string.Review));
		reviewAction.setIcon	(context.getResources().getDrawable(R.drawable.ic_menu_shoppingbag));

		// Item order sets the index that onItemClick(int) receives: review 0, share 1, delete 2,
		// settings 3.
		mQuickActionLocal.addActionItem(reviewAction);
		mQuickActionLocal.addActionItem(shareAction);
		mQuickActionLocal.addActionItem(delAction);
		mQuickActionLocal.addActionItem(setAction);

		// The same shareAction instance sits in both menus, at index 1 here after download at 0.
		mQuickActionRemote.addActionItem(downAction);
		mQuickActionRemote.addActionItem(shareAction);

		mQuickActionLocal.setOnActionItemClickListener(this);
		mQuickActionRemote.setOnActionItemClickListener(this);

		mContext = context;

		li = LayoutInflater.from(context);
		metrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		this.parent_adapter = parent_adapter;
	}

	/**
	 * Quick-action callback; pos is the index of the chosen item in whichever menu was shown. 0
	 * runs doClickAsyncTask with the app id, 1 shares, 2 uninstalls, 3 opens the system app
	 * settings. Every branch reads the cell at longClickedPos.
	 */
	@Override
	public void onItemClick(int pos) {
		if      (pos == 0) {
			// DOWNLOAD
			new doClickAsyncTask().execute( ((AFApp) mStream.cells.get(longClickedPos)).id );
		}
		else if (pos == 1) {
			// SHARE
			String text = mContext.getString(R.string.send_short)+ " " + ((AFApp) mStream.cells.get(longClickedPos)).title
			            + " http://getap.ps/+" + ((AFApp) mStream.cells.get(longClickedPos)).id + " (via @norvinex)";
			// Plain-text ACTION_SEND wrapped in a chooser, so the user picks the app that sends
			// the message, which holds the title and a short link built from the app id.
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_TEXT, text);
			mContext.startActivity(Intent.createChooser(emailIntent, mContext.getString(R.string.shareapp)));        					
		}
		else if (pos == 2) {
			// DELETE
			Uri packageUri = Uri.fromParts("package", ((AFApp) mStream.cells.get(longClickedPos)).pname, null);
			// ACTION_DELETE with a package: URI opens the system uninstall prompt for that package
			// name.
			Intent it = new Intent(Intent.ACTION_DELETE, packageUri);
			// The cell leaves its stream when the activity gets the uninstaller's result and the
			// app is gone, so a cancelled uninstall keeps it.
			mContext.startActivityForResult(it, DefaultActivity.DELETE);
		}
		else if (pos == 3) {			
			// SETTINGS
			Intent it = new Intent(Intent.ACTION_VIEW);
			// First tries the Settings app's own InstalledAppDetails activity, filling both extra
			// keys that different Settings versions read the package name from.
			it.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			it.putExtra("com.android.settings.ApplicationPkgName", ((AFApp) mStream.cells.get(longClickedPos)).pname);
			it.putExtra("pkg", ((AFApp) mStream.cells.get(longClickedPos)).pname);    				
			// queryIntentActivities returns an empty list when nothing can handle the intent; that
			// choice picks between the direct Settings activity and the public
			// ACTION_APPLICATION_DETAILS_SETTINGS action.
			List<ResolveInfo> acts = mContext.getPackageManager().queryIntentActivities(it, 0);

			if (acts.size() > 0) {
				// Success!
				mContext.startActivity(it);

			} else {
				// Error?: Try the alternate method
				Intent it1 = new Intent (android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ((AFApp) mStream.cells.get(longClickedPos)).pname, null));
				// NEW_TASK launches the settings screen as its own task.
				it1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				List<ResolveInfo> acts1 = mContext.getPackageManager().queryIntentActivities(it1, 0);
				// If neither intent resolves to an activity, the menu choice does nothing.
				if (acts1.size() > 0) mContext.startActivity(it1);
			}
		}
	}

	/**
	 * Swaps in a new stream and redraws; the instance is shared across streams, so each call
	 * replaces whatever the previous stream showed.
	 */
	public void fillData(AFStream stream) {
		// changed is true only when there is no stream yet or the id differs. A stream with the
		// same id may hold other cells, so the list is redrawn either way.
		boolean changed = mStream == null || mStream.id.equals(stream.id) == false;

		if (changed == false) {
			Log.i("STREAM", toString() + " fillData " + mStream.title + " < " + stream.title);
		} else {
			Log.i("STREAM", toString() + " fillData (null) " + stream.title);
		}

		mStream = stream;

		Log.e("STREAM", "notifiy META");
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Zero when there is no stream or its cell list is null, so the list never calls getView
		// before fillData.
		return (mStream != null && mStream.cells != null ? mStream.cells.size() : 0);
	}

	@Override
	public AFObject getItem(int position) {
		return (mStream != null && mStream.cells != null ? mStream.cells.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the cell's hashCode, so two equal cells get the same id; -1 is returned
		// when no stream is set.
		return (mStream != null && mStream.cells != null ? mStream.cells.get(position).hashCode() : -1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Any mode other than FACEBOOK, APPMIXES or PEOPLE falls through to the plain app cell,
		// which casts each cell to AFApp.
		switch (mStream.mode) {
			case FACEBOOK:
				return (getViewFacebook(position, convertView, parent)); 
			case APPMIXES:
				return (getViewAppMix(position, convertView, parent)); 
			case PEOPLE:				
				return (getViewPeople(position, convertView, parent)); 
			default:
				return (getViewApp(position, convertView, parent)); 
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// No default branch here: a mode outside the four listed makes a tap do nothing, although
		// getView still draws it as an app.
		switch (mStream.mode) {
			case FACEBOOK:
				onItemClickFacebook(parent, view, position, id);
				break;
			case APPMIXES:
				onItemClickAppMix(parent, view, position, id);
				break;
			case PEOPLE:
				onItemClickPeople(parent, view, position, id);
				break;
			case APPS:
				onItemClickApp(parent, view, position, id);
				break;
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Saved before the type check so the menu handler and download task can find the pressed
		// cell.
		longClickedPos = position;
		// Only AFApp cells get a menu. Returning false for other cells leaves the long press
		// unconsumed, so the list's normal handling goes on.
		if (mStream.cells.get(position) instanceof AFApp) {
			if (mStream.cells.get(position).icon_url == null) {
				mQuickActionLocal.show(view);
			}
			else {
				mQuickActionRemote.show(view);
			}
			return (true);
		}
		//  Autres cas non géré
		return (false);
	}
	
	/*
	 * Facebook cell
	 */
	
	public View getViewFacebook(int position,  View convertView, ViewGroup parent) {
		// A new view is inflated on every call and convertView is ignored, because each button
		// cell names its own layout resource.
		View view = li.inflate(((AFButton) mStream.cells.get(position)).layout, null);

		((TextView) view.findViewById(R.id.cell_text)).setText(((AFButton) mStream.cells.get(position)).text);

		// In simple_cell the cell_icon view is an ImageView given the button drawable; other
		// layouts treat it as a TextView and use the drawable as its background.
		if (((AFButton) mStream.cells.get(position)).layout == R.layout.simple_cell) {
			((ImageView) view.findViewById(R.id.cell_icon)).setImageResource(((AFButton) mStream.cells.get(position)).button);
		} else {
			((TextView) view.findViewById(R.id.cell_icon)).setBackgroundResource(((AFButton) mStream.cells.get(position)).button);
		}
		// The "later" button also gets its label written over that icon view, which the cast
		// assumes is a TextView.
		if (((AFButton) mStream.cells.get(position)).button == R.drawable.later) {
			((TextView) view.findViewById(R.id.cell_icon)).setText(R.string.Later);
		}
		return (view);
	}

	public void onItemClickFacebook(final AdapterView<?> parent, View view, int position, long id) {
		// Tap behaviour depends on the button's drawable id: "later" dismisses the stream, "login"
		// starts the Facebook login, and any other drawable is ignored.
		switch (((AFButton) mStream.cells.get(position)).button) {
			case R.drawable.later:
				// HIDE the current stream
				final TranslateAnimation a = new TranslateAnimation(0,0, 0,-1);
				// Moves the whole row up by only one pixel over 500 ms. The movement hardly shows;
				// the animation mainly delays the removal until it ends.
				a.setDuration(500);
				a.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The row is hidden before the stream is removed from parent_adapter, so
						// it disappears even before the outer list redraws.
						parent.setVisibility(View.GONE);
						parent_adapter.removeStream(mStream);
					}
				});            	  

				parent.startAnimation(a);   
				break;
			case R.drawable.login:
				// The cast needs the hosting activity to be a DefaultActivity; login takes that
				// type.
				AFFacebook.getInstance(mContext).login((DefaultActivity) mContext);
				break;
		}
	}
	
	/*
	 * Peoples cell
	 */

	public static class PeopleViewHolder{
		/**
		 * Holds a people row's child views so a reused row skips the findViewById lookups.
		 */
		public TextView _textViewTitle;
		public TextView _textViewAppTitle;
		public TextView _textViewInvite;
		public TextView _textViewAction;
		public ImageView _icon;
		public ImageView _appIcon;
	}

	/**
	 * Every person needs at least one entry in cells; cells.get(0) is the app shown beside them.
	 * An empty id or a null title on that app means there is no app data to show, so the row
	 * becomes an invite prompt instead.
	 */
	public View getViewPeople(int position,  View convertView, ViewGroup parent) {
		final AFPerson person = (AFPerson) mStream.cells.get(position);
		PeopleViewHolder holder = null;

		if( convertView != null && convertView.getTag() instanceof AFPerson ){
			holder = (PeopleViewHolder)convertView.getTag();
		}else{
			convertView = li.inflate(R.layout.people_cell, null);
			holder = new PeopleViewHolder();
			holder._textViewTitle 		= (TextView) 	convertView.findViewById(R.id.people_cell_title);
			holder._textViewAppTitle 	= (TextView) 	convertView.findViewById(R.id.people_app_title);
			holder._textViewInvite		= (TextView)	convertView.findViewById(R.id.textViewInvite);
			holder._icon 				= (ImageView) 	convertView.findViewById(R.id.people_cell_icon);
			holder._appIcon	 		= (ImageView) 	convertView.findViewById(R.id.people_app_icon);
			holder._textViewAction 	= (TextView) 	convertView.findViewById(R.id.people_action);

			convertView.setTag(holder);
		}

		holder._textViewTitle.setText(person.title);
		// Lazy one-time load; the database handle is released straight after the list is copied
		// out.
		if (invites == null) {
			final AFDB DB = AFDB.getDBSync(this.mContext);
			invites = DB.getInvited();
			AFDB.release();
		}

		// No app data: an already-invited friend shows "invited"; otherwise the invite label is
		// made visible and the action text shows loading.
		if (person.cells.get(0).id == null || person.cells.get(0).id.equals("") || person.cells.get(0).title == null) {
			if (invites.contains(person.facebookid)) {
				holder._textViewAction.setText(R.string.invited);
			} else {
				holder._textViewInvite.setVisibility(View.VISIBLE);
				holder._textViewAction.setText(R.string.LoadingItalic);
			}
		} else {
			holder._textViewAppTitle.setText(person.cells.get(0).title);
			// FAVORITE and INSTALL get their own labels; any other action, null included, reads as
			// "Owns".
			if (person.action != null && person.action.equals("FAVORITE")) {
				holder._textViewAction.setText(R.string.Favorited);
			} else if (person.action != null && person.action.equals("INSTALL")) {
				holder._textViewAction.setText(R.string.Installed);
			} else {
				holder._textViewAction.setText(R.string.Owns);				
			}
		}

		// Both icons load from URLs in the background; the person's own picture and the app's icon
		// are fetched separately.
		AFSimpleCache.downloadBitmapThread(holder._icon, person.icon_url, 0);
		AFSimpleCache.downloadBitmapThread(holder._appIcon, person.cells.get(0).icon_url, 0);		
		return (convertView);
	}

	/**
	 * Uses the same app-data test as getViewPeople. With data, the person's icon flies to the left
	 * edge and their own cells open in the detail screen. Without data, an invite is sent unless
	 * the friend is already listed as invited.
	 */
	public void onItemClickPeople(final AdapterView<?> parent, final View view, int position, long id) {
		final AFPerson person = (AFPerson) mStream.cells.get(position);
		AFLocalytics.tagEvent("/people/view", person);

		if (invites == null) {
			final AFDB DB = AFDB.getDBSync(this.mContext);
			invites = DB.getInvited();
			AFDB.release();
		}

		if (person.cells.get(0).id != null && !person.cells.get(0).id.equals("") && person.cells.get(0).title != null) {
			View icon = view.findViewById(R.id.people_cell_icon);
			int [] viewpos = new int[2];
			int [] parentpos = new int[2];

			parent.getLocationInWindow(parentpos);
			view.getLocationOnScreen(viewpos);

			float x_left = icon.getLeft() + view.getLeft();
			// topOffset is cached on the activity, and zero means "not yet measured". It is the
			// screen height minus the measured height of the main layout: with 800 px and a main
			// view of 762 px it becomes 38. It converts screen y into main-layout y.
			if (mContext.topOffset == 0 ) {
				mContext.topOffset = mContext.dm.heightPixels - mContext.findViewById(R.id.main).getMeasuredHeight();
			}

			ImageView iv = new ImageView(mContext);

			iv.setId(R.id.ImageViewAnimation);
			RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(icon.getLayoutParams());
			iv.setLayoutParams(ll);
			// The copy starts exactly over the tapped icon: screen x of the row plus the icon's
			// left, and the list's window y shifted into main-layout space plus the icon's top.
			ll.setMargins(viewpos[0] + icon.getLeft(), parentpos[1] - mContext.topOffset + icon.getTop(), 0, 0);
			AFSimpleCache.downloadBitmapThread(iv, mStream.cells.get(position).icon_url, 0);

			((RelativeLayout) mContext.findViewById(R.id.main)).addView(iv);

			// Passing parentpos[1] as parentTop makes the vertical move -parentpos[1] + topOffset,
			// so the copy ends at the icon's top offset inside the main layout.
			iv.startAnimation(leftAnimation(x_left, parentpos[1], position, parent, icon));
		} else {
			if (!invites.contains(person.facebookid)) {
				// The second argument is true when the person has no id of their own.
				AFFacebook.getInstance(mContext).new InviteAsyncTask(view, person.id == null || person.id.equals("")).execute(person.facebookid);
			}
		}
	}

	/*
	 * AppMixes cell
	 */

	public static class AppMixViewHolder{
		public TextView _textViewTitle;
		public TextView _textViewSource;
		public TextView _textViewNb;
		public ImageView _imageView;
		/**
		 * Ten slots, matching the ten appmix_app views the holder fills; a mix shows at most its
		 * first ten apps.
		 */
		public ImageView[] _icons = new ImageView[10];
	}

	/**
	 * Reuses a row only when its tag is an AppMixViewHolder; otherwise it inflates appmix_cell and
	 * stores a new holder in the tag.
	 */
	public View getViewAppMix(int position,  View convertView, ViewGroup parent) {
		AppMixViewHolder holder = null;
		if( convertView != null && convertView.getTag() instanceof AppMixViewHolder){
			holder 		= (AppMixViewHolder)convertView.getTag();
		}else{
			convertView = li.inflate(R.layout.appmix_cell, null);

			holder 		= new AppMixViewHolder();
			holder._textViewTitle 	= (TextView) 	convertView.findViewById(R.id.appmix_cell_title);
			holder._textViewSource 	= (TextView) 	convertView.findViewById(R.id.appmix_cell_source);
			holder._textViewNb 		= (TextView) 	convertView.findViewById(R.id.appmix_cell_count);
			holder._imageView 		= (ImageView) 	convertView.findViewById(R.id.appmix_cell_icon);
			holder._icons[0] 			= (ImageView) 	convertView.findViewById(R.id.appmix_app1);
			holder._icons[1] 			= (ImageView) 	convertView.findViewById(R.id.appmix_app2);
			holder._icons[2] 			= (ImageView) 	convertView.findViewById(R.id.appmix_app3);
			holder._icons[3] 			= (ImageView) 	convertView.findViewById(R.id.appmix_app4);
			holder._icons[4] 			= (ImageView) 	convertView.findViewById(R.id.appmix_app5);
			holder._icons[5] 			= (ImageView) 	convertView.findViewById(R.id.appmix_app6);
			holder._icons[6] 			= (ImageView) 	convertView.findViewById(R.id.appmix_app7);
			holder._icons[7] 			= (ImageView) 	convertView.findViewById(R.id.appmix_app8);
			holder._icons[8] 			= (ImageView) 	convertView.findViewById(R.id.appmix_app9);
			holder._icons[9] 			= (ImageView) 	convertView.findViewById(R.id.appmix_app10);
			
			convertView.setTag(holder);
		}
		holder._textViewTitle.setText(mStream.cells.get(position).title);
		holder._textViewSource.setText(((AFAppmix) mStream.cells.get(position)).source);
		// The count comes from the whole mix, so a mix of 14 apps reads 14 even though only ten
		// icons fit.
		holder._textViewNb.setText(String.format(mContext.getString(R.string.nb_apps), (((AFAppmix) mStream.cells.get(position)).cells.size())));

		// Fills min(size, 10) slots; a mix of 3 apps loads icons 0 to 2.
		for (int i = 0; i < ((AFAppmix) mStream.cells.get(position)).cells.size() && i < 10; i++) {
			AFSimpleCache.downloadBitmapThread(holder._icons[i], ((AFAppmix) mStream.cells.get(position)).cells.get(i).icon_url, 0);
		}
		// Slots past the mix's apps drop the icons that a reused cell showed before.
		for (int i = ((AFAppmix) mStream.cells.get(position)).cells.size(); i < 10; i++)
			holder._icons[i].setImageDrawable(null);

		// The mix's own icon goes through loadName, not the bitmap download used for app icons.
		AFSimpleCache.loadName( mContext, mStream.cells.get(position).icon_url, holder._imageView);

		return (convertView);
	}

	/**
	 * Mix taps always animate; there is no branch for a mix without data.
	 */
	public void onItemClickAppMix(AdapterView<?> parent, View view, int position, long id) {
		View icon = view.findViewById(R.id.appmix_cell_icon);
		int [] viewpos = new int[2];
		int [] parentpos = new int[2];

		parent.getLocationInWindow(parentpos);
		view.getLocationOnScreen(viewpos);

		float x_left = icon.getLeft() + view.getLeft();
		if (mContext.topOffset == 0 ) {
			mContext.topOffset = mContext.dm.heightPixels - mContext.findViewById(R.id.main).getMeasuredHeight();
		}

		ImageView iv = new ImageView(mContext);

		iv.setId(R.id.ImageViewAnimation);
		iv.setBackgroundResource(R.drawable.appmix_background);
		RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(icon.getLayoutParams());
		ll.setMargins(viewpos[0] + icon.getLeft(), parentpos[1] - mContext.topOffset + icon.getTop(), 0, 0);
		iv.setLayoutParams(ll);
		AFSimpleCache.loadName(mContext, mStream.cells.get(position).icon_url, iv);

		((RelativeLayout) mContext.findViewById(R.id.main)).addView(iv);

		// parentTop is lowered by 30 dp, rounded: at density 2, 30 * 2 + 0.5 truncates to 60, so
		// with the list at y 300 the value passed is 240. The copy therefore stops 30 dp lower
		// than a person icon does.
		iv.startAnimation(leftAnimation(x_left, (int)(parentpos[1] - ( 30 * mContext.dm.density + 0.5f)), position, parent, icon));
	}

	/*
	 * 	Standard app cell
	 */

	public static class AppsViewHolder{
		/**
		 * App row views, including the custom icon widget that can carry a "new" badge and the
		 * rating block.
		 */
		public TextView _textViewTitle;
		public TextView _textViewPrice;
		public View		_llPrice;
		public app_icon _imageView;
		public ratingsBlock _ratings;
	}

	/**
	 * Reuses convertView only when its tag is an AppsViewHolder; otherwise it inflates app_cell
	 * and looks up the child views.
	 */
	public View getViewApp(int position,  View convertView, ViewGroup parent) {
		final AFApp app = (AFApp) mStream.cells.get(position);

		AppsViewHolder holder = null;
		if( convertView != null && convertView.getTag() instanceof AppsViewHolder ){
			holder = (AppsViewHolder)convertView.getTag();
		}else{
			convertView = li.inflate(R.layout.app_cell, null);
			holder 		=  new AppsViewHolder();
			holder._textViewTitle = (TextView) 	convertView.findViewById(R.id.app_cell_title);
			holder._textViewPrice = (TextView) 	convertView.findViewById(R.id.app_cell_price_tv);
			holder._llPrice 	  = 			convertView.findViewById(R.id.app_cell_price);
			holder._imageView 	  = (app_icon) 	convertView.findViewById(R.id.app_cell_icon);
			holder._ratings 	  = (ratingsBlock) convertView.findViewById(R.id.ratings);
		}

		holder._textViewTitle.setText(app.title);
		holder._ratings.setRating(app.rating);
		holder._imageView.setNew(app.new_);

		// A price of "0" shows the FREE string in orange-red; any other text shows as is in black.
		// A null price shows the nnaa string.
		if (app.price != null) {
			if (app.price.equals("0")) {
				holder._textViewPrice.setText(R.string.FREE);
				holder._textViewPrice.setTextColor(0xffcc3509);
			} else {
                holder._textViewPrice.setText(app.price);
                holder._textViewPrice.setTextColor(0xff000000);
            }
		} else {
			holder._textViewPrice.setText(R.string.nnaa);
			holder._textViewPrice.setTextColor(0xff000000);
		}

		// price drop marker
		if (app.oldprice != null) {
			// Both branches set the compound drawable, so a reused row loses a stale price-drop
			// arrow.
			holder._textViewPrice.setCompoundDrawablesWithIntrinsicBounds( R.drawable.pricedrop,0, 0, 0 );
		} else {
			holder._textViewPrice.setCompoundDrawablesWithIntrinsicBounds( 0,0, 0, 0 );
		}

		// A local drawable wins over the URL. If both are null the icon view is left unchanged.
		if (app.icon_local != null) {
			holder._imageView.setImageDrawable(app.icon_local);

		} else {
			if (app.icon_url != null)
				AFSimpleCache.downloadBitmapThread(holder._imageView, app.icon_url, 0);
		}
		return (convertView);
	}

	public void onItemClickApp(final AdapterView<?> parent, final View view, final int position, long id) {
		final View icon = view.findViewById(R.id.app_cell_icon);
		// The sum is divided as an int before the float widening, so a row from 0 to 161 gives 80,
		// not 80.5.
		final float x_center = (view.getLeft() + view.getRight()) / 2;
		int [] viewpos = new int[2];
		int [] parentpos = new int[2];

		parent.getLocationInWindow(parentpos);
		view.getLocationOnScreen(viewpos);

		if (mContext.topOffset == 0 ) {
			mContext.topOffset = mContext.dm.heightPixels - mContext.findViewById(R.id.main).getMeasuredHeight();
		}

		final ImageView iv = new ImageView(mContext);

		iv.setId(R.id.ImageViewAnimation);
		RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(icon.getLayoutParams());
		// The start position is worked out as in the people and mix taps: the tapped icon's screen
		// x, and its y in main-layout space.
		ll.setMargins(viewpos[0] + icon.getLeft(), parentpos[1] - mContext.topOffset + icon.getTop(), 0, 0);
		iv.setLayoutParams(ll);
		// The flying copy uses the same icon source order as getViewApp: the local drawable first,
		// then the URL download.
		if (((AFApp) mStream.cells.get(position)).icon_local != null) {
			iv.setImageDrawable(((AFApp) mStream.cells.get(position)).icon_local);

		} else {
			if (((AFApp) mStream.cells.get(position)).icon_url != null)
				AFSimpleCache.downloadBitmapThread(iv, ((AFApp) mStream.cells.get(position)).icon_url, 0);
		}

		((RelativeLayout) mContext.findViewById(R.id.main)).addView(iv);

		// App taps head to the screen's centre column, where centerAnimation opens the detail
		// screen at this position in the current stream.
		iv.startAnimation(centerAnimation(x_center, parentpos[1], position, parent));
	}

	/*
	 *  Animations
	 */

	private Animation centerAnimation(float x_center, int parentTop, final int position, final AdapterView<?> parent) {
		// Horizontal move = half the screen width minus the row centre: width 480 and centre 80
		// move the copy 160 px right. Vertical move is -parentTop + topOffset, which brings it to
		// its icon-top offset inside the main layout.
		Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, mContext.dm.widthPixels / 2 - x_center, Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, -parentTop + mContext.topOffset);
		a.setZAdjustment(Animation.ZORDER_TOP);

		a.setDuration(500);
		// fillAfter keeps the copy at its end point instead of snapping back before the detail
		// activity covers it.
		a.setFillAfter(true);
		a.setInterpolator(new AccelerateDecelerateInterpolator());
		a.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// While the copy flies, the container fades out in 200 ms and stays hidden through
				// fillAfter.
				Animation animation1 = new AlphaAnimation(1, 0);
				animation1.setDuration(200);
				animation1.setFillAfter(true);
				mContext.findViewById(R.id.container).startAnimation(animation1);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				((App) mContext.getApplicationContext()).setCurrentStream(mStream, parent);

				// The tapped position and stream mode travel as extras. The stream itself is
				// handed over through App just before, and the result comes back under the
				// POSITION request code.
				Intent i = new Intent(mContext, AFDetailActivity.class);
				i.putExtra("position", position);
				i.putExtra("type", mStream.mode);
				mContext.startActivityForResult(i, AFDetailActivity.POSITION);
				mContext.overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
			}
		});



		return (a);
	}

	private Animation leftAnimation(float x_left, int parentTop, final int position, final AdapterView<?> parent, View icon) {
		// Horizontal move = 8 dp + 0.5 - x_left. If the row's screen x is the list's x plus
		// view.getLeft(), the copy ends about 8 dp from the list's left edge. The vertical part
		// matches centerAnimation.
		Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, 8 * mContext.dm.density + 0.5f - x_left, Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, -parentTop + mContext.topOffset);
		a.setDuration(500);
		a.setInterpolator(new AccelerateDecelerateInterpolator());
		a.setZAdjustment(Animation.ZORDER_TOP);
		a.setFillAfter(true);
		a.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				Animation animation1 = new AlphaAnimation(1, 0);
				animation1.setDuration(200);
				animation1.setFillAfter(true);
				mContext.findViewById(R.id.container).startAnimation(animation1);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				((App) mContext.getApplicationContext()).setCurrentStream((AFStream)mStream.cells.get(position), parent);

				// Here the clicked cell, cast to AFStream, becomes the current stream, so the
				// detail screen opens at its first item, position 0, not at the tapped row.
				Intent i = new Intent(mContext, AFDetailActivity.class);
				i.putExtra("position", 0);
				i.putExtra("type", mStream.mode);
				mContext.startActivityForResult(i, AFDetailActivity.POSITION);
				mContext.overridePendingTransition(R.anim.no_anim, R.anim.no_anim);

			}
		});
		return (a);
	}
	
	/**
	 * Resolves a download link for the app id passed to execute, then opens it, or the store
	 * listing when no link comes back.
	 */
	class doClickAsyncTask extends AsyncTask<String, Void, String> {
		ProgressDialog pd = null;

		@Override
		protected void onPreExecute() {
			// The dialog can be cancelled; onPostExecute checks it to tell whether the user is
			// still waiting.
			pd = ProgressDialog.show(mContext, "", mContext.getString(R.string.Loadingdddot), true);
			pd.setCancelable(true);
		}

		@Override
		protected String doInBackground(String... params) {
			// Runs off the UI thread; params[0] is the app id given by the DOWNLOAD branch, and
			// the second argument is always empty here.
			return (WebServices.doClick(mContext, params[0], ""));
		}

		@Override
		protected void onPostExecute(String url) {
			// If the user dismissed the dialog, the result is dropped and nothing is opened.
			if (pd.isShowing()) {
				this.pd.dismiss();
				if (url != null) {
					Intent myIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse(url));
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(myIntent);
				} else {
					AFApp app = (AFApp) mStream.cells.get(longClickedPos);
					Intent myIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse("market://details?id=" + app.pname + "&referrer=utm_source%3Dgetapps%26utm_medium%3D%26utm_campaign%3Ddirect"));
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(myIntent);
				}
			}
		}
	}
}
