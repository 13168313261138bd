/*
 * Supplies the rows of the notification wall's list and reacts to taps on them. getView builds a
 * row for each af_Notification, starts its icon loads and records it in printables. Each row's
 * click listener logs a read event and works out from the notification's action or type what the
 * tap does. A tap may open a URL, switch the parent wall to a web view or feedback page, run a
 * registered in-app action, or resolve a link in the background through doClickAsyncTask. The
 * context and the parent wall are set from outside and are used by the clicks.
 */
package com.norvinex.appbooster.jar;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norvinex.appbooster.jar.tools.af_ImageLoader;
import com.norvinex.appbooster.jar.tools.af_Network;
import com.norvinex.appbooster.jar.tools.af_Notification;
import com.norvinex.appbooster.jar.tools.af_Printables;
import com.norvinex.appbooster.jar.tools.af_db;
import com.norvinex.appbooster.jar.tools.af_lang;
import com.norvinex.appbooster.jar.xml.af_xml_notification;

import java.util.List;

class af_NotificationAdapter extends BaseAdapter implements af_Config {
    private Context c;
    private final List<af_Notification> mNotifications;
    private final af_Printables printables;
    private af_NotificationsWall parent = null;
    private af_InAppActionManager mInAppAction;
    
    public af_NotificationAdapter(Context c1, List<af_Notification> ns, 
    		af_InAppActionManager m) {
        mNotifications = ns;
        printables = new af_Printables();
        c = c1;
        mInAppAction = m;
    }

    /**
     * Rows, clicks and background tasks created afterwards use whichever context was set last.
     */
    public void setContext(Context c1) {
    	c = c1;
    }
    
    /**
     * Must be set before a row that leads to the web view or feedback branches is clicked, because
     * those branches call parent without a null check.
     */
    public void setParent(af_NotificationsWall p) {
        parent = p;
    }

    @Override
    public int getCount() {
        return mNotifications == null ? 0 : mNotifications.size();
    }

    @Override
    public Object getItem(int location) {
        return mNotifications == null ? null : mNotifications.get(location);
    }

    @Override
    public long getItemId(int id) {
        return id;
    }
    
    public af_Printables getPrintables() {
        return printables;
    }

    /**
     * Builds a new row on every call and ignores convertView, so each scroll or
     * notifyDataSetChanged creates fresh views and attaches a new click listener.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        af_xml_notification n;

        rowView = new af_xml_notification(c, mNotifications.get(position));

        n = (af_xml_notification) rowView;

        // Records the notification id with one of two codes, chosen by the read flag.
        printables.add(mNotifications.get(position).id,
                mNotifications.get(position).read ? 14 : 3);

        if (mNotifications.get(position).iconurl != null) {
            af_ImageLoader.start(mNotifications.get(position).iconurl, n.iv_icon,
                    false, mNotifications.get(position).read);
        } else if (mNotifications.get(position).smalliconurl != null) {
            // Sizes the small icon as 20 dp converted to pixels with rounding: at density 2.0, 20
            // * 2.0 + 0.5 = 40.5, which truncates to 40.
            final float scale = c.getResources()
                    .getDisplayMetrics().density;
            af_ImageLoader.start((int) (20 * scale + 0.5f), mNotifications.get(position).smalliconurl,
                    n.tv_title, 0, mNotifications.get(position).read);
        }

        // The sponsored label takes precedence over the more link; when both flags are false, the
        // label keeps whatever the row was built with.
        if (mNotifications.get(position).sponsored) {
            n.tv_sponsored.setText(mNotifications.get(position).sponsoredLabel);
        } else if (mNotifications.get(position).goOut) {
            final float scale = c.getResources()
                    .getDisplayMetrics().density;
            af_ImageLoader.start((int) (14 * scale + 0.5f), mNotifications.get(position).moreImage,
                    n.tv_sponsored, 2, mNotifications.get(position).read);

            n.tv_sponsored.setText(mNotifications.get(position).moreLabel);
        }

        n.tv_title.setText(mNotifications.get(position).title);
        n.tv_content.setText(mNotifications.get(position).content);

        setClicks(rowView, mNotifications.get(position));

        return rowView;
    }

    private void setClicks(View v, final af_Notification n) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Test notifications send no event. The first click marks the notification read
                // and passes true; later clicks pass false.
                if (!n.test) {
                    if (!n.read) {
                        n.read = true;
                        new af_db.setEventAsyncTask().execute(c, n, "1", true);
                    } else {
                        new af_db.setEventAsyncTask().execute(c, n, "1", false);
                    }
                }

                // A known action overrides the stored type: "url" leads to the browser branch,
                // "webview" to the in-wall web view and "getapps" to the background lookup. Any
                // other action keeps the existing type.
                if(n.action != null) {
                	if(n.action.equals("url")) {
                		n.type = 3;
                	} else if(n.action.equals("webview")) {
                		n.type = 2;
                	} else if(n.action.equals("getapps")) {
                		n.type = 1;
                	}
                }
                
                n.url = af_Network.tweakUrl(c, n.url, n.id, n.type);

                switch (n.type) {
                    case 1:
                    case 4:
                    case 6:
                    case 7:
                        // These types resolve the final address off the main thread before opening
                        // it.
                        new doClickAsyncTask().execute(n.url);
                        break;
                    case 2:
                    case 5:
                    case 9:
                        if (n.url != null) {
							parent.swich(af_NotificationsWall.MODE.WEBVIEW,
                                    n.url,
                                    n.title);
                        }
                        break;
                    case 3:
                        if (n.url != null) {
                            Intent i = new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(n.url));
                            // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from
                            // a context that is not an Activity.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            c.startActivity(i);

                            notifyDataSetChanged();
                        }
                        break;
                    case 8:
						parent.swich(
								af_NotificationsWall.MODE.FEEDBACK,
								af_Network.tweakUrl(c,
										APPBOOSTER_FEEDBACK_URL, null, 0),
								af_lang.getInstance(c)
										.getLocalizedString("SENDFEEDBACK"));
                        break;
                    // Runs the method registered for the trigger; refreshing the list afterwards
                    // shows the read state set above.
                    case 11:
                        mInAppAction.launchInAppAction(n.inAppActionTrigger, n.inAppActionArg);
                        notifyDataSetChanged();
                        break;
                    case 10:
                    	notifyDataSetChanged();
                    default:
                        break;
                }

                // Passes false only for type 2, the in-wall web view, and true for every other
                // type.
                af_NotificationsManager.getInstance().updateUICount(n.type == 2 ? false : true);
            }
        });
    }

    /**
     * close posts a message whose data holds action "close" to the handler given at construction,
     * and that handler decides what closing does.
     */
    public final class JavaScriptInterface {
        private Handler mHandler;

        JavaScriptInterface(Handler h) {
            mHandler = h;
        }

        public void close() {
            Message msg = mHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putString("action", "close");
            msg.setData(b);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Shows a cancelable loading dialog, resolves the address with af_Network.getappps in the
     * background, then opens the result. If the user cancels the dialog first, isShowing is false
     * in onPostExecute and nothing opens; a null result also opens nothing.
     */
    private final class doClickAsyncTask extends AsyncTask<String, Void, String> {
        private ProgressDialog pd = null;

        @Override
        protected void onPreExecute() {
            pd = ProgressDialog.show(c, "", 
            		af_lang.getInstance(c).getLocalizedString("LOADING"), true);
            pd.setCancelable(true);
        }

        @Override
        protected String doInBackground(String... params) {
            return af_Network.getappps(c, params[0]);
        }

        @Override
        protected void onPostExecute(String url) {
            boolean showing = pd.isShowing();
            if (showing) {
                pd.dismiss();
            }
            if (url != null && showing) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(myIntent);
                notifyDataSetChanged();
            }
        }
    }
}
