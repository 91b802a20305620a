package com.brilavan.core.kinetic.jni;

import android.app.Activity;
import android.content.Context;

import com.brilavan.core.kinetic.api.CoreManager;

/**
 * Channel values, read from the app's settings (SharedPreferences "wb_chnl"): "clogin" = "1" shows
 * the channel's login at start, "more" = "1" forces it. A value that is not set is null.
 */
public class MmChnlManager {
    private static final String PREFS = "wb_chnl";

    public static String getCLogin() {
        return nativeGetValue("clogin");
    }

    public static String nativeGetValue(String key) {
        Activity activity = CoreManager.getInstance().getActivity();
        if (activity == null) {
            return null;
        }
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
    }
}
