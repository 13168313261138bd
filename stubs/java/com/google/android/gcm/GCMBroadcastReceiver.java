// Stand-in for Google's GCMBroadcastReceiver (push): hands GCM intents (RECEIVE, REGISTRATION)
// with their extras to the app's service "<package>.GCMIntentService".
package com.google.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_RECEIVE.equals(intent.getAction()) || ACTION_REGISTRATION.equals(intent.getAction())) {
            startAppService(context, new Intent(intent));
            setResult(Activity.RESULT_OK, null, null);
        }
    }

    /**
     * No wake lock is taken before the service starts, unlike the library, which holds one until
     * the service has handled the intent.
     */
    static void startAppService(Context context, Intent intent) {
        intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
        context.startService(intent);
    }
}
