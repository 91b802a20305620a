/*
 * Thin wrappers over android.util.Log. The one-argument forms use the shared SDK tag, and
 * String.valueOf prints a null message as "null".
 */
package com.prilador.sdk.utils;

import android.util.Log;

/**
 * SDK日志
 */
public class SDKLog {
	private static final String TAG = "UniplaySDK";

	public static void debug(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void debug(String msg) {
		debug(TAG, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String msg) {
		e(TAG, msg);
	}
}
