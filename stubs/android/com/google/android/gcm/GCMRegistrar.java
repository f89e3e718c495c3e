/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry serves.
 * Only the members the app calls. It keeps the registration id and the registered-on-server flag
 * in the app's preferences; register() sends the REGISTER intent to the push service, which does
 * not exist here: a run plays the push service by delivering the REGISTRATION intent itself.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class GCMRegistrar {

    static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String REGISTRATION_ID = "regId";
    private static final String ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** Nothing to check: the stand-in push service is always taken to be there. */
    public static void checkDevice(Context context) {
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(ACTION_REGISTER);
        intent.setPackage("com.google.android.gsf");
        // Puts the package name in the app extra, whereas the library sends a PendingIntent there.
        intent.putExtra("app", context.getPackageName());
        intent.putExtra("sender", String.join(",", senderIds));
        context.startService(intent);
    }

    /** The saved registration id, or "" when the device is not registered. */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(REGISTRATION_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        preferences(context).edit().putString(REGISTRATION_ID, regId).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        // The flag never expires here, whereas in the library it also lapses after its on-server
        // lifespan.
        return preferences(context).getBoolean(ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context).edit().putBoolean(ON_SERVER, flag).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
