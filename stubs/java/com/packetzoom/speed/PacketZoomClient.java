/*
 * Stand-in for the PacketZoom SDK (not served here): com.packetzoom.speed.PacketZoomClient.
 * The real client speeds up the app's HTTP traffic; here init only logs, and all traffic goes
 * through the platform's own network stack unchanged.
 */
package com.packetzoom.speed;

import android.content.Context;
import android.util.Log;

public final class PacketZoomClient {

    private static final String TAG = "PacketZoomClient";

    private PacketZoomClient() {
    }

    public static void init(Context context, String appId, String apiKey) {
        Log.i(TAG, "init for app id " + appId + ": no accelerator, network calls go direct");
    }
}
