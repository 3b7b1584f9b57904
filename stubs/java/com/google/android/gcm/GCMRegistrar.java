/*
 * Stand-in for the old GCM client library gcm.jar (not served here):
 * com.google.android.gcm.GCMRegistrar.
 * There is no Google server to register with, so register() makes the registration id the GCM
 * server would give this app on this device (the same for every call: a UUID made from the
 * device's ANDROID_ID, the package and the sender ids) and hands it to the app's
 * GCMBaseIntentService subclass in a com.google.android.c2dm.intent.REGISTRATION intent, as the
 * server's answer would come. As in gcm.jar, the id is stored (SharedPreferences file
 * "com.google.android.gcm") only when that service handles the answer, so getRegistrationId
 * returns "" until then. Nothing will ever push messages to that id.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public final class GCMRegistrar {

    static final String TAG = "GCMRegistrar";

    static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    /** GCM's naming convention for the app's intent service, used when none is declared. */
    private static final String DEFAULT_INTENT_SERVICE_CLASS_NAME = ".GCMIntentService";

    private GCMRegistrar() {
    }

    /**
     * GCM needs API level 8 (Froyo) or later.
     */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
                    + Build.VERSION.SDK_INT + ")");
        }
    }

    /**
     * The manifest must declare a GCMBroadcastReceiver (or subclass) and a service extending
     * GCMBaseIntentService.
     */
    public static void checkManifest(Context context) {
        String packageName = context.getPackageName();
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get package info for " + packageName, e);
        }
        boolean hasReceiver = false;
        if (info.receivers != null) {
            for (ActivityInfo receiver : info.receivers) {
                if (isDeclaredSubclass(context, receiver.name, GCMBroadcastReceiver.class)) {
                    hasReceiver = true;
                    break;
                }
            }
        }
        if (!hasReceiver) {
            throw new IllegalStateException("No receiver extending " + GCMBroadcastReceiver.class.getName()
                    + " is declared in the manifest of " + packageName);
        }
        if (findIntentServiceClassName(context) == null) {
            throw new IllegalStateException("No service extending " + GCMBaseIntentService.class.getName()
                    + " is declared in the manifest of " + packageName);
        }
    }

    /**
     * Returns the stored registration id, or "" when the app is not registered.
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Registers for the given sender ids. The answer arrives at the app's intent service, which
     * stores the id and calls onRegistered.
     */
    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender ids");
        }
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String registrationId = UUID.nameUUIDFromBytes((device + ":" + context.getPackageName() + ":"
                + Arrays.toString(senderIds)).getBytes(StandardCharsets.UTF_8)).toString();
        Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        intent.setClassName(context.getPackageName(), getIntentServiceClassName(context));
        intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
        if (context.startService(intent) == null) {
            Log.w(TAG, "Could not start " + intent.getComponent() + " to deliver the registration id");
        }
    }

    static void setRegistrationId(Context context, String registrationId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
    }

    /**
     * The app's service extending GCMBaseIntentService as declared in its manifest, or by GCM
     * convention {@code <package>.GCMIntentService} when none is found.
     */
    static String getIntentServiceClassName(Context context) {
        String className = findIntentServiceClassName(context);
        return className != null ? className : context.getPackageName() + DEFAULT_INTENT_SERVICE_CLASS_NAME;
    }

    private static String findIntentServiceClassName(Context context) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SERVICES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (info.services != null) {
            for (ServiceInfo service : info.services) {
                if (isDeclaredSubclass(context, service.name, GCMBaseIntentService.class)) {
                    return fullClassName(context, service.name);
                }
            }
        }
        return null;
    }

    private static boolean isDeclaredSubclass(Context context, String declaredName, Class<?> base) {
        if (declaredName == null) {
            return false;
        }
        try {
            Class<?> declared = Class.forName(fullClassName(context, declaredName), false,
                    context.getClassLoader());
            return base.isAssignableFrom(declared);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static String fullClassName(Context context, String declaredName) {
        return declaredName.startsWith(".") ? context.getPackageName() + declaredName : declaredName;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
