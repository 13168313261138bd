/*
 * Keeps every stream it has been given and, apart from that, the subset shown for the current
 * category, and draws that subset as rows of a list. add and filterStreams share one rule: a
 * stream is shown when its orga map is null, empty, or has an entry for the current category whose
 * def is above zero, and the shown list is then sorted by viewer. getView draws a stream whose id
 * is "aotd" through getAOTD and every other stream as a header plus a horizontal strip of cells
 * made by that row's MetaStreamBuilder. getCount and list positions refer to the filtered list,
 * while getFullCount, getFullItem, getStream, getnbNew and build_streams_config read the full one.
 */
package com.norvinex.norvinex.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.norvinex.norvinex.DefaultActivity;
import com.norvinex.norvinex.ListActivityModel;
import com.norvinex.norvinex.R;
import com.norvinex.norvinex.data.AFApp;
import com.norvinex.norvinex.data.AFConfigureStream;
import com.norvinex.norvinex.data.AFStream;
import com.norvinex.norvinex.tools.AFImages;
import com.norvinex.norvinex.tools.AFLocalytics;
import com.norvinex.norvinex.tools.StorageManager;
import com.norvinex.norvinex.widgets.RobotoTextView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class is the adapter used in the streams view, inherit from BaseAdapter and implement IStreamsAdapter interface
 *
 * @see BaseAdapter
 * @see IStreamsAdapter
 */
public final class StreamsAdapter extends BaseAdapter implements IStreamsAdapter {

	private final ListActivityModel mContext;
	private final AQuery mAq;
	/**
	 * Every stream passed to add, whatever its category; filterStreams rebuilds the shown list
	 * from it.
	 */
	private final List<AFStream> mStreams;
	/**
	 * Streams of mCurrentCategory, sorted by viewer; every position the list passes in indexes
	 * this list.
	 */
	private final List<AFStream> mFilteredStreams;
	private final LayoutInflater mLayoutInflater;
	/**
	 * Drives filtering, sorting and tabIndex; after construction only setCategory assigns it.
	 */
	private String mCurrentCategory = "home";

	/**
	 * Public constructor with the current activity
	 * @param context the current activity
	 */
	public StreamsAdapter(ListActivityModel context) {
		super();
		mContext = context;
		mAq = new AQuery(mContext);
		mStreams = new ArrayList<AFStream>();
		mFilteredStreams = new ArrayList<AFStream>();
		mLayoutInflater = LayoutInflater.from(mContext);
		// mStreams is still empty here, so this only clears the filtered list, and both flags are
		// false so nothing is notified during construction.
		filterStreams(false, false);
	}

	/**
	 * Gives the base of the category's band of view types: "home" 0, "people" 200, "myapps" 300,
	 * and any other string 100.
	 */
	private int tabIndex() {
		return (mCurrentCategory.equals("home")) ? 0 :
				(mCurrentCategory.equals("myapps")) ? 300 :
						(mCurrentCategory.equals("people")) ? 200 : 100;
	}

	@Override
	public int getCount() {
		return mFilteredStreams.size();
	}

	public int getFullCount() {
		return mStreams.size();
	}

	/**
	 * Searches the full list, so streams hidden by the current category are found too; a null
	 * param matches on id alone, and the first match is returned, or null if none.
	 */
	public AFStream getStream(String id, String param) {
		for (final AFStream stream : mStreams) {
			if (stream.id.equals(id)
					&& (param == null || param.equals(stream.param))) {
				return stream;
			}
		}
		return null;
	}

	public Object getItem(int index) {
		// The position itself is the item; getFullItem indexes the full list, not the filtered
		// positions used here.
		return index;
	}

	public AFStream getFullItem(int index) {
		return mStreams.get(index);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * The stream is taken out of both lists so the full list and the shown list stay in step.
	 */
	public void removeStream(final AFStream a) {
		if (mFilteredStreams.contains(a)) {
			mFilteredStreams.remove(a);
		}
		if (mStreams.contains(a)) {
			mStreams.remove(a);
		}
		notifyDataSetChanged();

	}

	public void clear() {
		mFilteredStreams.clear();
		mStreams.clear();
		// Invalidated rather than changed, since no data is left to show.
		notifyDataSetInvalidated();
	}

	@Override
	public int getItemViewType(final int position) {
		// Every position in every category gets its own view type; "people" at position 5 is 205.
		// With 400 types in bands of 100, a category may show at most 100 streams. A recycled view
		// only comes back for the same row; getView builds its cells again when they changed.
		return tabIndex() + position;
	}

	@Override
	public int getViewTypeCount() {
		return 400;
	}

	/**
	 * Use this method to retrieve the view of the App of the day to be displayed in the stream
	 * @param position the position of the App of the day
	 * @param convertView the view to recycle
	 * @return the App of the day view
	 */
	public View getAOTD(final int position, View convertView) {
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.aotd, null);
			holder = new ViewHolder();

			holder._textViewTitle = (TextView)convertView.findViewById(R.id.textViewaotd_title);
			holder._textViewOldPrice = (TextView)convertView.findViewById(R.id.textView_aotd_old_price);
			holder._buttonDownload = (Button)convertView.findViewById(R.id.buttonaotd_download);
			holder._imageView = (ImageView)convertView.findViewById(R.id.imageViewaotd_icon);

			holder._buttonDownload.setTypeface(RobotoTextView.sRobotoBold);
			// The close icon's clicks go to the activity, so the ListActivityModel passed in must
			// also be a DefaultActivity or this cast throws.
			convertView.findViewById(R.id.imageViewaotd_close).setOnClickListener((DefaultActivity) mContext);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		// With no cells yet the view is returned unbound, keeping whatever it showed before.
		if (mFilteredStreams.get(position).cells == null
				|| mFilteredStreams.get(position).cells.isEmpty()) {
			return convertView;
		}

		// The first cell is taken as the app of the day and must be an AFApp.
		final AFApp aotd = (AFApp)mFilteredStreams.get(position).cells.get(0);
		mAq.id(holder._imageView).image(aotd.icon_url);

		holder._textViewTitle.setText(aotd.title);
		holder._textViewOldPrice.setText(aotd.price);
		// A new listener is set on each bind so the click uses the aotd read in this call.
		holder._buttonDownload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				AFLocalytics.tagEvent("app/amazon_aotd", aotd);
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(aotd.downloadurl));
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(myIntent);
			}
		});

		return convertView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Only the "aotd" stream uses the app-of-the-day layout; every other stream uses stream2.
		if (mFilteredStreams.get(position).id.equals("aotd")) {
			return getAOTD(position, convertView);
		}

		ViewHolder2 holder = null;
		// A view tagged with anything other than a ViewHolder2, such as an app-of-the-day row, is
		// not reused; a new row also gets its own MetaStreamBuilder, which later serves as click
		// and long-click listener for its cells.
		if (convertView == null || !(convertView.getTag() instanceof ViewHolder2)) {
			convertView = mLayoutInflater.inflate(R.layout.stream2, null);

			holder = new ViewHolder2();
			holder._textView = (TextView)convertView.findViewById(R.id.header_bar_title);
			holder._Button = (TextView)convertView.findViewById(R.id.header_bar_button);
			holder._textViewLoading = (TextView)convertView.findViewById(R.id.stream_textViewEmpty);
			holder._textViewCount = (TextView)convertView.findViewById(R.id.header_bar_new_count);
			holder._imageView = (ImageView)convertView.findViewById(R.id.header_bar_icon);
			holder._hsv = (HorizontalScrollView)convertView.findViewById(R.id.hsv);
			holder._streamcontent = (LinearLayout)convertView.findViewById(R.id.streamcontent);
			holder._builder = new MetaStreamBuilder(mContext, this);
			holder._pb = (ProgressBar)convertView.findViewById(R.id.header_bar_progress);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder2)convertView.getTag();
		}

		holder._textView.setText(mFilteredStreams.get(position).title);
		AFImages.loadIcon(mContext, mAq, mFilteredStreams.get(position).icon_url, holder._imageView, true);
		// false picks the 108 dip width; icons of streams without the snapdragon prefix are left
		// as they are.
		enlargeSnapdragonIcon(mContext, holder._imageView, mFilteredStreams.get(position), false);
		
		// The header's right side shows one of four states: the progress bar while loading, the
		// caption button, the new-item count when nb_news is above zero, or nothing.
		if (mFilteredStreams.get(position).loading) {
			holder._pb.setVisibility(View.VISIBLE);
			holder._Button.setVisibility(View.GONE);
			holder._textViewCount.setVisibility(View.GONE);
		} else {
			if (mFilteredStreams.get(position).button_caption!=null) {
				holder._Button.setText(mFilteredStreams.get(position).button_caption);
				holder._Button.setVisibility(View.VISIBLE);
				holder._textViewCount.setVisibility(View.GONE);
				holder._pb.setVisibility(View.GONE);
				holder._Button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The button opens the storage dialog whatever its caption says.
						StorageManager.getStorageManager(mContext).showDialog(mContext);
					}
				});
			} else {
				if (mFilteredStreams.get(position).nb_news>0) {
					holder._textViewCount.setText(mContext.getString(R.string.New, mFilteredStreams.get(position).nb_news));
					holder._textViewCount.setVisibility(View.VISIBLE);
					holder._Button.setVisibility(View.GONE);
					holder._pb.setVisibility(View.GONE);
				} else {
					holder._textViewCount.setVisibility(View.GONE);
					holder._Button.setVisibility(View.GONE);
					holder._pb.setVisibility(View.GONE);
				}
			}
		}

		// Cells are built again when the row last showed another list or another number of cells;
		// otherwise a reused view keeps them and only rebinds the builder to the stream.
		if (mFilteredStreams.get(position).cells != null
				&& (holder._streamcontent.getTag() != mFilteredStreams.get(position).cells
				|| holder._streamcontent.getChildCount() != mFilteredStreams.get(position).cells.size())) {
			// The cells list itself is stored as the tag, so the next bind compares it by
			// identity, not by contents.
			holder._streamcontent.removeAllViews();
			holder._streamcontent.setTag(mFilteredStreams.get(position).cells);
			holder._textViewLoading.setVisibility(View.GONE);
			holder._hsv.setVisibility(View.VISIBLE);

			View v;
			// The builder is bound to this stream before its views are asked for, so getView(i)
			// builds cell i of this stream.
			holder._builder.setStream(mAq, mFilteredStreams.get(position), holder._streamcontent);
			for (int i = 0; i < mFilteredStreams.get(position).cells.size(); i++) {
				v = holder._builder.getView(i);
				holder._streamcontent.addView(v);
				v.setOnClickListener(holder._builder);
				v.setOnLongClickListener(holder._builder);
			}
		} else if (mFilteredStreams.get(position).cells != null) {
			// Same list and same count: the cells are kept and only the builder is pointed at the
			// current stream object.
			holder._builder.setStream(mAq, mFilteredStreams.get(position), holder._streamcontent);
		} else if (holder._streamcontent.getTag() != null) {
			// A reused row whose stream is still loading drops the cells of the stream it showed.
			holder._streamcontent.removeAllViews();
			holder._streamcontent.setTag(null);
			holder._textViewLoading.setVisibility(View.VISIBLE);
			holder._hsv.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * A null stream is ignored; a valid one always joins the full list but joins the shown list
	 * only under filterStreams' rule, and no notify is sent here.
	 */
	public void add(AFStream stream) {
		if (stream != null) {
			mStreams.add(stream);
			if (stream.orga == null
					|| stream.orga.isEmpty()
					|| (stream.orga.containsKey(mCurrentCategory) && stream.orga.get(mCurrentCategory).def > 0)
					) {
				mFilteredStreams.add(stream);
				// Sorting after each add keeps the shown list ordered; Collections.sort is stable,
				// so unpositioned streams stay in the order they were added.
				Collections.sort(mFilteredStreams, viewer);
			}
		}
	}

	public void setCategory(final String category) {
		mCurrentCategory = category;
		// Both flags true: the list is told once after the shown list is cleared and again after
		// it is rebuilt.
		filterStreams(true, true);
	}

	/**
	 * Orders ascending by position in the current category. Streams that lack the category (or
	 * have no orga) come after the positioned ones and keep their order among themselves.
	 */
	private Comparator<AFStream> viewer = new Comparator<AFStream>() {
		@Override
		public int compare(AFStream lhs, AFStream rhs) {
			// Example: positions 3 and 7 give 3 - 7 = -4, so lhs comes first; lhs positioned and
			// rhs not give 0 - 1 = -1, again lhs first; neither positioned gives 0.
			final boolean l = lhs.orga != null && lhs.orga.containsKey(mCurrentCategory);
			final boolean r = rhs.orga != null && rhs.orga.containsKey(mCurrentCategory);
			if (!l || !r) {
				return (l ? 0 : 1) - (r ? 0 : 1);
			}
			return lhs.orga.get(mCurrentCategory).position - rhs.orga.get(mCurrentCategory).position;
		}
	};

	/**
	 * n1 notifies right after clearing, before refilling; n2 notifies after the sort.
	 */
	private void filterStreams(boolean n1, boolean n2) {
		mFilteredStreams.clear();
		if (n1) {
			notifyDataSetChanged();
		}
		for (AFStream stream : mStreams) {
			if (stream.orga == null
					|| stream.orga.isEmpty()
					|| (stream.orga.containsKey(mCurrentCategory) && stream.orga.get(mCurrentCategory).def > 0)
					) {
				mFilteredStreams.add(stream);
			}
		}
		Collections.sort(mFilteredStreams, viewer);
		if (n2) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Sums nb_news over the full list for streams enabled in cat (def above zero); unlike
	 * filtering, a stream with no orga is not counted. Two enabled streams with 2 and 3 news give
	 * 5.
	 */
	public int getnbNew(String cat) {
		int nb = 0;
		for (final AFStream s : mStreams) {
			if (s.orga != null && s.orga.containsKey(cat) && s.orga.get(cat).def > 0) {
				nb += s.nb_news;
			}
		}
		return nb;
	}

	/* (non-Javadoc)
	 * @see com.norvinex.norvinex.adapter.IStreamsAdapter#build_streams_config()
	 */
	public String build_streams_config() {
		// Every stream in the full list, in add order, becomes an AFConfigureStream of title, id,
		// param and orga, and Gson writes the list as a JSON array.
		List<AFConfigureStream> cstreams = new ArrayList<AFConfigureStream>();
		for (final AFStream s : mStreams) {
			cstreams.add(new AFConfigureStream(s.title, s.id, s.param, s.orga));
		}
		Gson gson = new Gson();
		return gson.toJson(cstreams);
	}

	/* (non-Javadoc)
	 * @see com.norvinex.norvinex.adapter.IStreamsAdapter#is_valid()
	 */
	public boolean is_valid() {
		return true;
	}

	/**
	 * Use this method to increase the size of snapdragon logo in a stream
	 * @param icon the application icon view
	 * @param aStream the stream representing the application
	 */
	public static void enlargeSnapdragonIcon(final Context context, final ImageView icon, final AFStream aStream, final boolean isSort) {
		// Only streams whose id begins with "snapdragon-" are resized.
		if (aStream.id.startsWith("snapdragon-")) {
			ViewGroup.LayoutParams params = icon.getLayoutParams();
			Resources r = context.getResources();
			int px_w;
			// 98 dip when isSort is set, 108 otherwise; the height is always 24 dip.
			if (isSort) {
				px_w = 98;
			} else {
				px_w = 108;
			}
				float px_h = 24;


			// applyDimension turns dip into pixels by screen density: at density 2.0, 24 dip gives
			// 48 px and 108 dip gives 216 px, and the cast truncates any fraction.
			params.height = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					px_h,
					r.getDisplayMetrics());

			params.width = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					px_w,
					r.getDisplayMetrics());
			// The existing layout params object is changed in place, then a redraw is requested.
			icon.invalidate();
		}
	}

	private final static class ViewHolder {
		public Button _buttonDownload;
		public ImageView _imageView;
		public TextView _textViewTitle;
		public TextView _textViewOldPrice;
	}
	private final static class ViewHolder2 {

		public TextView _textView;
		public ImageView _imageView;
		public TextView _Button;
		public TextView _textViewCount;
		public TextView _textViewLoading;
		public LinearLayout _streamcontent;
		public HorizontalScrollView _hsv;
		public MetaStreamBuilder _builder;
		public ProgressBar _pb;
	}
}
