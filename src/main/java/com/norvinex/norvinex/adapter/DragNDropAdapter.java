package com.norvinex.norvinex.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvinex.norvinex.App;
import com.norvinex.norvinex.DefaultActivity;
import com.norvinex.norvinex.R;
import com.norvinex.norvinex.data.AFConfigureStream;
import com.ericharlow.DragNDrop.DropListener;
import com.ericharlow.DragNDrop.RemoveListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the streams that belong to the current category, ordered by their position there. Rows can
 * be reordered by dragging, and their default flag toggled.
 */
public final class DragNDropAdapter extends BaseAdapter implements RemoveListener, DropListener, IStreamsAdapter {
	private final static String TAG = "DragNDropAdapter";
	
	private List<AFConfigureStream> mStreams;
    private List<AFConfigureStream> mFilteredStreams;
	private LayoutInflater mInflater;
	private Activity mContext;
	private String currentCategory = "home";
	
    /**
     * Dropping a row out of the list is ignored. Streams leave the list only through filtering.
     */
    @Override
    public void onRemove(int which) {
    }

    public DragNDropAdapter(Activity ac, List<AFConfigureStream> streams) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = LayoutInflater.from(ac);
        mStreams = streams;
        mFilteredStreams = new ArrayList<AFConfigureStream>();
        // No notification is sent here, since nothing observes the adapter yet.
        filterStreams(false, false);
        mContext = ac;
    }

    public void setCategory(String c) {
    	 // Re-selecting the same category also notifies after clearing, not only after refilling.
    	 if (currentCategory.compareTo(c) == 0 )
         {
             filterStreams(true, true);
         }
         else
         {
             currentCategory = c;
             filterStreams(false, true);
         }

    }

    /**
     * The number of items in the list is determined by the number of streams in our list.
     * 
     * @see android.widget.ListAdapter#getCount()
     */
    @Override
    public int getCount() {
        return mFilteredStreams.size();
    }

    /**
     * Since the data comes from a stream array.
     * 
     * @see android.widget.ListAdapter#getItem(int)
     */
    @Override
    public AFConfigureStream getItem(int position) {
        return mFilteredStreams.get(position);
    }

    /**
     * Use the array index as a unique id.
     * 
     * @see android.widget.ListAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Make a view to hold each row.
     * 
     * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AFConfigureStream s = mFilteredStreams.get(position);
        // A new row is inflated every time rather than reusing convertView, so no listener from an
        // earlier row carries over.
        View v = mInflater.inflate(R.layout.stream_config, null);
        ((TextView)v.findViewById(R.id.stream_config_text)).setText(s.title);
        // Streams with no entry for the current category, or no orga, show only their title.
        if (s.orga != null && s.orga.containsKey(currentCategory)){
        	AFConfigureStream.stream_config c = s.orga.get(currentCategory);
	        if (c.contraint != null){
	            ((ImageView) v.findViewById(R.id.stream_config_icon)).setImageResource(R.drawable.lock);
	            v.setTag(v);
	        }
	            
	        ((CheckBox) v.findViewById(R.id.stream_config_check)).setChecked(c.def > 0 ? true : false);
	        // A constrained stream's box stays editable only if its constraint contains
	        // "removable".
	        if (s.orga.get(currentCategory).contraint != null && !c.contraint.contains("removable"))
	            ((CheckBox) v.findViewById(R.id.stream_config_check)).setEnabled(false);
	        else
	            ((CheckBox) v.findViewById(R.id.stream_config_check)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Writes into the shared orga map, so build_streams_config and is_valid
						// see the change.
						s.orga.get(currentCategory).def = isChecked ? 1 : 0;
						((App) mContext.getApplication()).setLastClass(DefaultActivity.class);
					}
				});
        }
        return v;
    }

    @Override
    public synchronized void onDrop(int from, int to) {
        // Dropping onto a constrained stream is refused, which keeps locked streams in place.
        final AFConfigureStream target = mFilteredStreams.get(to);
        if (target.orga != null && target.orga.containsKey(currentCategory) && target.orga.get(currentCategory).contraint != null)
            return;
        AFConfigureStream temp = mFilteredStreams.get(from);
        mFilteredStreams.remove(from);
        mFilteredStreams.add(to, temp);

        // Positions are renumbered 0..n-1 in the new order. Moving C from 2 to 0 in [A,B,C] gives
        // C=0, A=1, B=2. Streams with no entry for the category have no position to keep.
        int i = 0;
        for (AFConfigureStream s : mFilteredStreams) {
            if (s.orga != null && s.orga.containsKey(currentCategory))
                s.orga.get(currentCategory).position = i++;
        }
    }

    private void filterStreams(boolean notify1, boolean notify2)
    {
        mFilteredStreams.clear();
        if (notify1)
            this.notifyDataSetChanged();
        // keep streams without organisation or belonging to the current category

        for (AFConfigureStream s : mStreams) {
            // Streams with a null or empty orga appear in every category.
            if (s.orga == null || s.orga.isEmpty() || s.orga.containsKey(currentCategory))
                mFilteredStreams.add(s);
        }
        // Collections.sort is stable, so streams that compare equal keep their list order.
        Collections.sort(mFilteredStreams, viewer);
        if (notify2)
            this.notifyDataSetChanged();
    }

    /**
     * Serialises every stream to JSON, not only the filtered ones, as title, id, param and orga.
     */
    public String build_streams_config() {
        List<AFConfigureStream> cstreams = new ArrayList<AFConfigureStream>();

        for (AFConfigureStream s : mStreams) {
        	
            cstreams.add(new AFConfigureStream(s.title, s.id, s.param, s.orga));
        }

        Gson gson = new Gson();
        return gson.toJson(cstreams);
    }

    /**
     * Valid only if every category seen has at least one stream with def == 1. For example, "home"
     * with defaults 0 and 0 is invalid. No streams at all counts as valid.
     */
    public boolean is_valid() {
        Map<String, Integer> check = new HashMap<String, Integer>();
        for (AFConfigureStream s : mStreams) {
            if (s.orga == null)
                continue;
            for (String config_name : s.orga.keySet()) {
                Integer count = check.get(config_name);
                if (s.orga.get(config_name).def == 1)
                {
                    if (count == null)
                    {
                        check.put(config_name, 1);
                        Log.d(TAG, String.format("%s = 1", config_name));
                    }
                    else
                    {
                        check.put(config_name, count + 1);
                        Log.d(TAG, String.format("%s = %d", config_name, count + 1));
                    }
                }
                else
                {
                    if (count == null)
                    {
                        check.put(config_name, 0);
                        Log.d(TAG, String.format("%s = 0", config_name));
                    }
                }
            }    
        }

        for (String k : check.keySet()) {
            if (check.get(k) == 0)
                return false;
        }
        return true;
    }

    /**
     * Orders by position in the current category. Streams with no entry for it (or no orga) come
     * after the positioned ones and keep their list order among themselves.
     */
    Comparator<AFConfigureStream> viewer = new Comparator<AFConfigureStream>() {
        public int compare(AFConfigureStream s1, AFConfigureStream s2) {
            final boolean p1 = s1.orga != null && s1.orga.containsKey(currentCategory);
            final boolean p2 = s2.orga != null && s2.orga.containsKey(currentCategory);
            if (p1 && p2)
            {
                return s1.orga.get(currentCategory).position - s2.orga.get(currentCategory).position;
            }

            return (p1 ? 0 : 1) - (p2 ? 0 : 1);
        }
    };
}
