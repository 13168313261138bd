// Stand-in for Google's GCMBaseIntentService (push): dispatches the intents that
// GCMBroadcastReceiver and GCMRegistrar hand to the app's service to onRegistered, onUnregistered,
// onError and onMessage, and keeps the registration id for GCMRegistrar.getRegistrationId.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        // The sender ids are dropped here; the library keeps them and uses them again when it
        // retries registration.
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onMessage(Context context, Intent intent);

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (GCMBroadcastReceiver.ACTION_REGISTRATION.equals(intent.getAction())) {
            String regId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            if (error != null) {
                onError(context, error);
            } else if (intent.getStringExtra("unregistered") != null) {
                String old = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.prefs(context).edit().remove(GCMRegistrar.KEY_REG_ID).commit();
                onUnregistered(context, old);
            } else if (regId != null) {
                GCMRegistrar.prefs(context).edit().putString(GCMRegistrar.KEY_REG_ID, regId).commit();
                onRegistered(context, regId);
            }
        } else if (GCMBroadcastReceiver.ACTION_RECEIVE.equals(intent.getAction())) {
            // Every received intent goes to onMessage here, whereas the library routes
            // deleted-messages notices to onDeletedMessages.
            onMessage(context, intent);
        }
    }
}
