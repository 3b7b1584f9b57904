/*
 * Stand-in for the Fabric SDK (not served here): io.fabric.sdk.android.Fabric.
 * Fabric.with sets Fabric up once per process, as the real one does: the first call logs the
 * kits it was given, later calls return the same instance and change nothing. No reports are
 * sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static final String TAG = "Fabric";

    private static Fabric sInstance;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric();
            StringBuilder names = new StringBuilder();
            if (kits != null) {
                for (Kit kit : kits) {
                    if (names.length() > 0) {
                        names.append(", ");
                    }
                    names.append(kit.getIdentifier());
                }
            }
            Log.i(TAG, "Initialized for " + context.getPackageName() + " with kits [" + names + "]");
        }
        return sInstance;
    }
}
