/*
 * A button view inflated from killall_button that shows a number in textViewKill_number.
 */
package com.norvinex.norvinex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvinex.norvinex.R;

public class KillAllButton extends RelativeLayout {

      Context c;

      public KillAllButton(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
      }

      public KillAllButton(Context context) {
            super(context);
            init(context);
      }

      private void init(Context c) {
            LayoutInflater li = LayoutInflater.from(c);
            li.inflate(R.layout.killall_button, this);
            this.c = c;
      }

      /**
       * The int is turned into text by concatenation, so setNb(3) shows "3" and a negative value
       * keeps its minus sign.
       */
      public void setNb(int i) {
    	  ((TextView)findViewById(R.id.textViewKill_number)).setText(i+"");
      }


}
