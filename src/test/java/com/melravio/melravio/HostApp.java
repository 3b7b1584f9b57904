package com.melravio.melravio;

import android.provider.Settings;

import com.melravio.melravio.app.MyApp;

import org.robolectric.Shadows;

import java.util.UUID;

/**
 * The app as the host device starts it: a device has an ANDROID_ID before any app runs, which
 * Robolectric's settings leave unset, and a device without Play services binds none of its
 * services, where Robolectric would connect them with no binder (robolectric.properties names
 * this application).
 */
public class HostApp extends MyApp {

    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID,
                UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        Shadows.shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
