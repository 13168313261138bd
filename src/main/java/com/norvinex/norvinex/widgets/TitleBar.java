/*
 * Title bar with a search button and a settings button: init inflates the layout into itself and
 * wires both buttons to onClick, which either opens the activity's search UI or starts the
 * settings screen for a result with a slide-up animation. The Context it is built with must be an
 * Activity, since it is cast and kept for these calls.
 */
package com.norvinex.norvinex.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.norvinex.norvinex.DefaultActivity;
import com.norvinex.norvinex.R;
import com.norvinex.norvinex.SettingsActivity;
import com.norvinex.norvinex.tools.Reflect;

public class TitleBar extends RelativeLayout implements View.OnClickListener {

    public TitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    public TitleBar(Context c, AttributeSet attrs) {
        super(c, attrs);
        init(c);
    }
    
    public TitleBar(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.title_bar, this);
        // In the layout editor preview no listeners are set and no cast is done, so activity stays
        // null there.
        if (!isInEditMode()) {
            findViewById(R.id.title_search).setOnClickListener(this);
            findViewById(R.id.title_settings).setOnClickListener(this);
            activity = (Activity)context;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_search :
                // No initial query is given and global search is off, so the activity's own search
                // is shown.
                activity.startSearch(null, false, null, false);
                break;
                
            case R.id.title_settings :
                // SETTINGS is the request code the activity's onActivityResult receives when settings
                // returns.
                activity.startActivityForResult(new Intent(activity, SettingsActivity.class), DefaultActivity.SETTINGS);
                Reflect.tryoverridePendingTransition(activity,
                        R.anim.slide_up_in,
                        R.anim.no_anim);
                break;
        }
    }

    
    Activity activity;
}
