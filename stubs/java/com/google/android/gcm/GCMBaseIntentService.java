/*
 * Stand-in for the old GCM client library gcm.jar (not served here):
 * com.google.android.gcm.GCMBaseIntentService.
 * Base of the app's GCM intent service. It takes the intents GCMRegistrar and
 * GCMBroadcastReceiver send and turns them into the callbacks the app implements:
 * REGISTRATION with a registration_id stores the id and calls onRegistered, with "unregistered"
 * clears it and calls onUnregistered, with "error" calls onError; RECEIVE calls onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + Arrays.toString(senderIds));
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
            String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
            String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(this, registrationId);
                onRegistered(this, registrationId);
            } else if (unregistered != null) {
                String oldRegistrationId = GCMRegistrar.getRegistrationId(this);
                GCMRegistrar.setRegistrationId(this, "");
                onUnregistered(this, oldRegistrationId);
            } else if (error != null) {
                onError(this, error);
            } else {
                Log.w(GCMRegistrar.TAG, "Registration intent without id, error or unregistered extra");
            }
        } else if (GCMRegistrar.INTENT_FROM_GCM_MESSAGE.equals(action)) {
            onMessage(this, intent);
        } else {
            Log.w(GCMRegistrar.TAG, "GCMBaseIntentService ignores action " + action);
        }
    }
}
