/*
 * Titled horizontal row of clickable keyword boxes: init inflates the frame and sets its title
 * from a string resource, setKeywords builds one TextView per keyword, and each box sends its own
 * text to SearchActivity as a search. The Activity passed in is kept because the boxes are styled
 * with it and the search is started from it.
 */
package com.norvinex.norvinex.widgets;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvinex.norvinex.R;
import com.norvinex.norvinex.SearchActivity;

import java.util.List;

public class SearchesBoxes extends LinearLayout implements View.OnClickListener {
    
    public SearchesBoxes(Activity context, AttributeSet attrs, int title) {
        super(context, attrs);
        init(context, title);
    }
    
    public SearchesBoxes(Activity context, int title) {
        super(context);
        init(context, title);
    }

    Activity activity;
    
    private void init(Activity activity, int title) {
        this.activity = activity;
        LayoutInflater.from(activity).inflate(R.layout.searches_boxes, this);
        ((TextView)findViewById(R.id.searches_boxes_title)).setText(title);
    }
    
    /**
     * topSearches must not be null. Old boxes are removed first, so each call replaces the row
     * instead of appending to it. An empty list hides the whole widget, a later non-empty one shows it again.
     */
    public void setKeywords(List<String> topSearches) {
        LinearLayout li = (LinearLayout) findViewById(R.id.searches_boxes_keywords);
        li.removeAllViews();
        if (topSearches.isEmpty()) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
        // One LayoutParams object with 4-pixel side margins is shared by every box, so all boxes
        // get the same spacing.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(4, 0, 4, 0);
        for (String s : topSearches) {
            TextView tv = new TextView(activity);
            tv.setLayoutParams(lp);
            tv.setGravity(Gravity.CENTER);
            tv.setBackgroundResource(R.drawable.search_boxes);
            tv.setTextAppearance(activity, R.style.af_basic);
            tv.setText(s);
            // Every box shares this widget as its listener, and onClick tells the boxes apart only
            // by their text.
            tv.setOnClickListener(this);
            li.addView(tv);
        }
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent(activity, SearchActivity.class);
        i.setAction(Intent.ACTION_SEARCH);
        // The clicked box's text, e.g. "chess", is parsed as the Intent's data URI, which is how
        // the keyword reaches SearchActivity along with the ACTION_SEARCH action.
        i.setData(Uri.parse(((TextView)v).getText().toString()));
        activity.startActivity(i);
        
    }
    
}
