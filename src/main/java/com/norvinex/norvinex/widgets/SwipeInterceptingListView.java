/*
 * ListView that, in each of its three constructors, sets descendant focusability to
 * FOCUS_BEFORE_DESCENDANTS, so the list itself is offered focus before any of its row views.
 */
package com.norvinex.norvinex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class SwipeInterceptingListView extends ListView {

    public SwipeInterceptingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDescendantFocusability(ListView.FOCUS_BEFORE_DESCENDANTS);
    }

    public SwipeInterceptingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDescendantFocusability(ListView.FOCUS_BEFORE_DESCENDANTS);
    }

    public SwipeInterceptingListView(Context context) {
        super(context);
        setDescendantFocusability(ListView.FOCUS_BEFORE_DESCENDANTS);
    }

}
