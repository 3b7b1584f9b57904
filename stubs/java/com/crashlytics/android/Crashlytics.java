/*
 * Stand-in for Crashlytics (not served here): com.crashlytics.android.Crashlytics, the kit the
 * app hands to Fabric.with. It collects and sends nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics";
    }
}
