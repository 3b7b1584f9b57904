/*
 * Stand-in for the AdWords conversion tracking SDK (not served here):
 * com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter.
 * Nothing is reported to AdWords; the call is written to android.util.Log.
 */
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public final class AdWordsAutomatedUsageReporter {

    private static final String TAG = "AdWordsUsageReporter";

    private AdWordsAutomatedUsageReporter() {
    }

    public static void enableAutomatedUsageReporting(Context context, String conversionId) {
        Log.i(TAG, "enableAutomatedUsageReporting: " + conversionId + " for " + context.getPackageName());
    }
}
