/*
 * Cancelable dialog asking the user to pick a store from two buttons; a click optionally saves the
 * choice as a default preference, closes the dialog and passes the clicked view on to the listener
 * given through setSuperClickListener.
 */
package com.norvinex.norvinex.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import com.norvinex.norvinex.R;

public final class StoreDialog extends Dialog implements View.OnClickListener {
    
    private final Context mContext;
    private View.OnClickListener mClickListener;
    
    
    public StoreDialog(Context context) {
        super(context);
        mContext = context;
        
        setTitle(context.getString(R.string.Chooseyourstore));
        setContentView(R.layout.store_popup);
        setCancelable(true);
        
        findViewById(R.id.store_market).setOnClickListener(this);
        findViewById(R.id.store_amazon).setOnClickListener(this);
    }
    
    public void setSuperClickListener(View.OnClickListener listener) {
        mClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (((CheckBox)findViewById(R.id.store_check)).isChecked()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = preferences.edit();
            // The button id decides the stored value: the market button stores "market", and the
            // other button, the only other view using this listener, stores "amazon".
            editor.putString("preferered_store", v.getId() == R.id.store_market ? "market" : "amazon");
            editor.commit();
        }
        dismiss();
        // The listener must be set before any click, and it receives the original view so it can
        // tell which store was picked.
        mClickListener.onClick(v);
    }
}
