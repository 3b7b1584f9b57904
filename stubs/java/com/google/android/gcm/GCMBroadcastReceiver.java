/*
 * Stand-in for the old GCM client library gcm.jar (not served here):
 * com.google.android.gcm.GCMBroadcastReceiver.
 * Declared in the app's manifest for com.google.android.c2dm.intent.RECEIVE and REGISTRATION;
 * it passes those intents on to the app's service extending GCMBaseIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!GCMRegistrar.INTENT_FROM_GCM_MESSAGE.equals(action)
                && !GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
            Log.w(GCMRegistrar.TAG, "GCMBroadcastReceiver ignores action " + action);
            return;
        }
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClassName(context.getPackageName(), getGCMIntentServiceClassName(context));
        context.startService(serviceIntent);
    }

    /**
     * The service the intents go to: the one the manifest declares extending GCMBaseIntentService
     * (for this app, com.melravio.melravio.service.GcmIntentService), else
     * {@code <package>.GCMIntentService}.
     */
    protected String getGCMIntentServiceClassName(Context context) {
        return GCMRegistrar.getIntentServiceClassName(context);
    }
}
