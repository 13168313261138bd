// Stand-in for Eric Harlow's drag-and-drop list sample's DragNDropListView: a ListView whose rows
// are dragged by their left quarter (the handle). A drag from one row to another is reported as
// onDrop(from, to), one released off the list's right side as onRemove(from); the rows are then
// redrawn. Touches elsewhere behave as in a plain ListView.
package com.ericharlow.DragNDrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragNDropListView extends ListView {
    private DropListener mDropListener;
    private RemoveListener mRemoveListener;
    private int mStartPosition = INVALID_POSITION;

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener l) {
        mDropListener = l;
    }

    public void setRemoveListener(RemoveListener l) {
        mRemoveListener = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getX() < getWidth() / 4) {
            mStartPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
            if (mStartPosition != INVALID_POSITION) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mStartPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            View row = getChildAt(mStartPosition - getFirstVisiblePosition());
            if (row != null) {
                // Dimming the row in place is the only drag feedback here; the sample instead
                // floats a copy of the row that follows the finger.
                row.setAlpha(0.5f);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            int from = mStartPosition;
            mStartPosition = INVALID_POSITION;
            if (action == MotionEvent.ACTION_UP) {
                if (ev.getX() >= getWidth()) {
                    if (mRemoveListener != null) {
                        mRemoveListener.onRemove(from);
                    }
                } else {
                    int to = pointToPosition(Math.max(0, (int) ev.getX()), (int) ev.getY());
                    if (to == INVALID_POSITION) {
                        to = ev.getY() < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
                    }
                    if (to != from && mDropListener != null) {
                        mDropListener.onDrop(from, to);
                    }
                }
            }
            invalidateViews();
        }
        return true;
    }
}
