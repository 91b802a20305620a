package com.prilador.sdk.utils;

import android.util.Log;

/**
 * SDK日志，isDebug 为 false 时只输出错误日志
 */
public class SDKLog {
	private static final String TAG = "UniplaySDK";
	public static boolean isDebug = true;

	public static void debug(String tag, String msg) {
		if (isDebug) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void debug(String msg) {
		debug(TAG, msg);
	}

	public static void i(String msg) {
		if (isDebug) {
			Log.i(TAG, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String msg) {
		e(TAG, msg);
	}
}
