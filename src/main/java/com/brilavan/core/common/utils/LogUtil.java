package com.brilavan.core.common.utils;

import android.util.Log;

/**
 * The core's log: android.util.Log under the caller's tag.
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
