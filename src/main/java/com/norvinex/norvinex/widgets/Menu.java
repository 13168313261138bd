/*
 * A five-tab bar whose parallel arrays tabs, active, inactive and categories are indexed by the
 * same tab position. A click on a tab goes through refresh, which redraws every tab and records
 * the matching index in mCurrentTab, and is then forwarded to the listener set with
 * setMetaOnClickListener. country_name is static, so a label set on one Menu also appears on later
 * instances when init runs.
 */
package com.norvinex.norvinex.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvinex.norvinex.R;

public class Menu extends LinearLayout implements View.OnClickListener {

      /**
       * The index order here fixes the meaning of tab numbers: 0 is tasks, 1 is home, 3 is the
       * country tab, and so on.
       */
      private int[]					tabs =			{ R.id.menu_tasks, R.id.menu_home, R.id.menu_myapps, R.id.menu_country, R.id.menu_people };
      private int[]					active =		{ R.drawable.taskactive, R.drawable.discoveractive, R.drawable.myappsactive, R.drawable.geoactive, R.drawable.peopleactive};
      private int[]					inactive =		{ R.drawable.taskinactive, R.drawable.discoverinactive, R.drawable.myappsinactive, R.drawable.placeinactive, R.drawable.peopleinactive };
      /**
       * Index 0, the tasks tab, has no category, so getCurrentCategory returns null while it is
       * selected.
       */
      private String[]				categories =	{ null, "home", "myapps", "geo", "people" };
      /**
       * Starts on index 1, the home tab, which init highlights.
       */
      private int					mCurrentTab =	1;
      private OnClickListener		mClickListener;
      static String					country_name =	null;

      /**
       * The constructor used when creating the menu manually
       */
      public Menu(Context context) {
            super(context);
            init(context);
      }

      /**
       * The constructor used by the xml
       */
      public Menu(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
      }

      /**
       * The value is stored even when null or empty, but only a non-empty name replaces the
       * country tab's label.
       */
      public void setcountry_name(String cn){
    	  country_name = cn;
    	  if (country_name != null && !country_name.equals("")){
    		   ((TextView)findViewById(tabs[3])).setText(country_name);
    	  }
      }


      void init(Context context) {
    		// Inflate this menu's layout into this view
    		LayoutInflater.from(context).inflate(R.layout.menu, this);

    		// The loop starts at 1, so the tasks tab at index 0 gets no click listener.
    		for (int i = 1; i < tabs.length; i++) {
    			findViewById(tabs[i]).setOnClickListener(this);
    		}

    		setOnClickListener(null);

    		if (!TextUtils.isEmpty(country_name)) {
    			((TextView) findViewById(tabs[3])).setText(country_name);
    		}

    		refresh(tabs[mCurrentTab]);
      }

      public String getCurrentCategory() { return categories[mCurrentTab]; }
      /**
       * Takes a tab index, not a view id. For example, 2 selects menu_myapps.
       */
      public void setCurrentTab(int t) {
    	  refresh(tabs[t]);
      }
      public int getCurrentTab() { return mCurrentTab; }
      public int getCurrentTabId() { return tabs[mCurrentTab]; }
      public void setMetaOnClickListener(OnClickListener ocl) { mClickListener = ocl; }

      /**
       * A click on menu_myapps, for example, draws it with activetab and myappsactive, draws the
       * other tabs inactive, and sets mCurrentTab to 2. An id that matches no tab leaves
       * mCurrentTab unchanged.
       */
      private void refresh(int id) {
    		for (int i = 0; i < tabs.length; i++) {
    			findViewById(tabs[i]).setBackgroundResource((id == tabs[i] ? R.drawable.activetab : R.drawable.menu_button));
    			((TextView) findViewById(tabs[i])).setCompoundDrawablesWithIntrinsicBounds(0, (id == tabs[i] ? active[i] : inactive[i]), 0, 0);

    			if (id == tabs[i])
    				mCurrentTab = i;
    		}
      }

      @Override
      public void onClick(View v) {
            // The tab is refreshed before forwarding, so the listener already sees the new current
            // tab and category.
            refresh(v.getId());
            mClickListener.onClick(v);
      }


}
