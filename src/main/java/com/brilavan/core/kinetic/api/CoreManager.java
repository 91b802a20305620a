/*
 * Keeps one lazily created instance holding the Activity last passed to init. getActivity returns
 * null until init runs, and each later init replaces the stored activity.
 */
package com.brilavan.core.kinetic.api;

import android.app.Activity;

/**
 * Holds the current game activity, set by the game's start.
 */
public class CoreManager {
    private static CoreManager sInstance;

    private Activity mActivity;

    public static synchronized CoreManager getInstance() {
        if (sInstance == null) {
            sInstance = new CoreManager();
        }
        return sInstance;
    }

    public void init(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }
}
