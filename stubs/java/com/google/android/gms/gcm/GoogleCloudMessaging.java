/*
 * Stand-in for Google Play services GCM (not served here):
 * com.google.android.gms.gcm.GoogleCloudMessaging (play-services-auth has no such package).
 * The app only obtains the instance; registration itself goes through
 * com.google.android.gcm.GCMRegistrar.
 */
package com.google.android.gms.gcm;

import android.content.Context;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging sInstance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }
}
