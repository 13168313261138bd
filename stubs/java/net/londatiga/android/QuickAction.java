// Stand-in for Lorensius' QuickAction library's QuickAction: a small popup (PopupWindow) anchored
// under a view, showing its ActionItems in the order added; tapping item i calls onItemClick(i),
// then the popup is dismissed.
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class QuickAction {
    public interface OnActionItemClickListener {
        void onItemClick(int pos);
    }

    private final Context mContext;
    private final List<ActionItem> mItems = new ArrayList<ActionItem>();
    private OnActionItemClickListener mListener;
    private PopupWindow mWindow;

    public QuickAction(Context context) {
        mContext = context;
    }

    public void addActionItem(ActionItem action) {
        mItems.add(action);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Builds a plain dark strip of text items with their icons above, rebuilt on each call; the
     * library's popup has its own layout, an arrow pointing at the anchor and an animation.
     */
    public void show(View anchor) {
        if (mWindow != null && mWindow.isShowing()) {
            mWindow.dismiss();
        }
        int pad = (int) (8 * mContext.getResources().getDisplayMetrics().density);
        LinearLayout tracks = new LinearLayout(mContext);
        tracks.setBackgroundColor(0xEE222222);
        HorizontalScrollView scroller = new HorizontalScrollView(mContext);
        scroller.addView(tracks);
        final PopupWindow window = new PopupWindow(scroller, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        for (int i = 0; i < mItems.size(); i++) {
            final int pos = i;
            TextView item = new TextView(mContext);
            item.setText(mItems.get(i).title);
            item.setTextColor(Color.WHITE);
            item.setGravity(Gravity.CENTER);
            item.setPadding(pad, pad, pad, pad);
            item.setCompoundDrawablesWithIntrinsicBounds(null, mItems.get(i).icon, null, null);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onItemClick(pos);
                    }
                    window.dismiss();
                }
            });
            tracks.addView(item);
        }
        mWindow = window;
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mWindow.setOutsideTouchable(true);
        mWindow.showAsDropDown(anchor);
    }
}
