/*
 * Custom layout for a row of three search filter buttons (all, paid, free): it inflates its
 * children from a layout resource into itself, and setPrice marks one button as selected by
 * swapping background drawables. All three constructors go through the same init, so the widget
 * behaves the same whether it is built from XML or from code.
 */
package com.norvinex.norvinex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.norvinex.norvinex.R;

public class SearchBar extends RelativeLayout {

    public SearchBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public SearchBar(Context context) {
        super(context);
        init(context);
    }

    private void init(Context c) {
        // Passing this as the root attaches the inflated children directly to this RelativeLayout,
        // so later findViewById calls here find the three filter buttons.
        LayoutInflater.from(c).inflate(R.layout.search_filter_bar, this);
        
    }

    /**
     * 
     * @param price 0 : all, 1 : paid, 2 : free
     */
    public void setPrice(int price) {
        
        // Each case sets all three backgrounds, pressed for the chosen button and normal for the
        // other two, so no earlier selection stays highlighted; any value other than 0, 1 or 2
        // changes nothing.
        switch (price) {
            case 0 :
                findViewById(R.id.search_filter_all).setBackgroundResource(R.drawable.search_filter_right_background_pressed);
                findViewById(R.id.search_filter_free).setBackgroundResource(R.drawable.search_filter_left_background);
                findViewById(R.id.search_filter_paid).setBackgroundResource(R.drawable.search_filter_background);
                break;
            case 1 :
                findViewById(R.id.search_filter_all).setBackgroundResource(R.drawable.search_filter_right_background);
                findViewById(R.id.search_filter_free).setBackgroundResource(R.drawable.search_filter_left_background);
                findViewById(R.id.search_filter_paid).setBackgroundResource(R.drawable.search_filter_background_pressed);
                break;
            case 2 :
                findViewById(R.id.search_filter_all).setBackgroundResource(R.drawable.search_filter_right_background);
                findViewById(R.id.search_filter_free).setBackgroundResource(R.drawable.search_filter_left_background_pressed);
                findViewById(R.id.search_filter_paid).setBackgroundResource(R.drawable.search_filter_background);
                break;
        }
    }

}
