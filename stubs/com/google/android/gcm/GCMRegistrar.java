// Stand-in for the GCM client GCMRegistrar: no push server here, so register hands the app's GCMIntentService a registration id of the stand-in's own making, the way the GCM service answers.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** The stored registration id, or "" when the device is not registered. */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /** The answer (a new id) is delivered to the app's GCMIntentService, which stores it and calls onRegistered. */
    public static void register(Context context, String... senderIds) {
        Intent answer = callbackIntent(context);
        answer.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
        context.startService(answer);
    }

    /** The answer is delivered to the app's GCMIntentService, which clears the id and calls onUnregistered. */
    public static void unregister(Context context) {
        Intent answer = callbackIntent(context);
        answer.putExtra(EXTRA_UNREGISTERED, getRegistrationId(context));
        context.startService(answer);
    }

    public static boolean isRegisteredOnServer(Context context) {
        return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    static void setRegistrationId(Context context, String regId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    /** The GCM client's convention: the app's service is <package>.GCMIntentService. */
    private static Intent callbackIntent(Context context) {
        Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        return intent;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
