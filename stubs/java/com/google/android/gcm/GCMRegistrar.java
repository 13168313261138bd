// Stand-in for Google's GCM client helper GCMRegistrar (push): no Google service here.
// register() hands out a local registration id and delivers it, as GCM does, in a REGISTRATION
// intent to the app's GCMIntentService; unregister() delivers the "unregistered" intent the same way.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    static final String PREFS = "com.google.android.gcm";
    static final String KEY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Empty here; the library's checkDevice throws UnsupportedOperationException on a device that
     * cannot use GCM.
     */
    public static void checkDevice(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    /**
     * senderIds are ignored; the uuid is saved once, so every call delivers the same id.
     */
    public static void register(Context context, String... senderIds) {
        SharedPreferences prefs = prefs(context);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).commit();
        }
        Intent intent = new Intent(GCMBroadcastReceiver.ACTION_REGISTRATION);
        intent.putExtra("registration_id", "local-" + uuid);
        GCMBroadcastReceiver.startAppService(context, intent);
    }

    public static void unregister(Context context) {
        Intent intent = new Intent(GCMBroadcastReceiver.ACTION_REGISTRATION);
        intent.putExtra("unregistered", context.getPackageName());
        GCMBroadcastReceiver.startAppService(context, intent);
    }

    // The app never calls setRegisteredOnServer, so the server side is never marked as known.
    public static boolean isRegisteredOnServer(Context context) {
        return false;
    }

    public static void onDestroy(Context context) {
    }
}
