/*
 * Receives Google Cloud Messaging callbacks through GCMBaseIntentService, using the sender id
 * given to its constructor. Registration is the only callback with an effect: it stores the
 * registration id as the device token in Preferences. Incoming messages, errors and unregistration
 * are only logged.
 */
package com.melravio.melravio.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melravio.melravio.provider.Preferences;
import com.google.android.gcm.GCMBaseIntentService;

public class GcmIntentService extends GCMBaseIntentService {

    private static final String LOG_TAG = "GCMIntentService";

    public GcmIntentService() {
        super("YOUR_GCM_SENDER_ID");
        Log.i(LOG_TAG, "GCMIntentService constructor called");
    }

    /**
     * Lets a subclass or caller pass a sender id other than the one the no-argument constructor
     * uses.
     */
    protected GcmIntentService(String senderId) {
        super(senderId);
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.i(LOG_TAG, "GCMIntentService onError called: " + errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(LOG_TAG, "GCMIntentService onMessage called");
        // Only the message extra is read; other payload keys are ignored.
        String message = intent.getStringExtra("message");
        Log.i(LOG_TAG, "Message is: " + message);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(LOG_TAG, "GCMIntentService onRegistered called");
        Log.i(LOG_TAG, "Registration id is: " + registrationId);
        new Preferences(this).setDeviceToken(registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(LOG_TAG, "GCMIntentService onUnregistered called");
        Log.i(LOG_TAG, "Registration id is: " + registrationId);
    }

}
