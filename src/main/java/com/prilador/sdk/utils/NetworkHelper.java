/*
 * A process-wide singleton over ConnectivityManager that reports whether the active network is
 * connected and whether it is mobile.
 */
package com.prilador.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelper {
	private static NetworkHelper instance;
	private final ConnectivityManager cm;

	/**
	 * Uses the application context, so the singleton does not pin the first caller's context;
	 * later calls ignore their context argument.
	 */
	private NetworkHelper(Context context) {
		cm = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static synchronized NetworkHelper getInstance(Context context) {
		if (instance == null) {
			instance = new NetworkHelper(context);
		}
		return instance;
	}

	public boolean isConnected() {
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Checks only the network type, so a mobile network that is still connecting counts as mobile.
	 */
	public boolean isMobileNetwork() {
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}
}
