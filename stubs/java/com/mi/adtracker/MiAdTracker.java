/*
 * Plain stand-in for the ad network's tracker SDK (not available here): the calls the ad SDK makes
 * when its channel is "mi", each only logged.
 */
package com.mi.adtracker;

import android.content.Context;
import android.util.Log;

public class MiAdTracker {
    private static final String TAG = "MiAdTracker";

    public static void trackInit(Context context, String trackerId) {
        Log.i(TAG, "trackInit " + trackerId);
    }

    public static void trackRequestAd() {
        Log.i(TAG, "trackRequestAd");
    }

    public static void trackShowAd() {
        Log.i(TAG, "trackShowAd");
    }

    public static void trackFetchedAd() {
        Log.i(TAG, "trackFetchedAd");
    }
}
