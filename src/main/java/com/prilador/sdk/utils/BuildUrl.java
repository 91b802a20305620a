/*
 * Builds the common query string for requests from the app key, the host package, its versionName,
 * SDK_VERSION, the OS level and the device model.
 */
package com.prilador.sdk.utils;

import android.content.Context;
import android.os.Build;

import java.net.URLEncoder;

public class BuildUrl {
	public static final int SDK_VERSION = 50704;

	/**
	 * 请求公共参数，以 "&" 开头
	 */
	public static String buildParams(Context context, String appKey) {
		StringBuilder sb = new StringBuilder();
		try {
			String pkg = context.getPackageName();
			String ver = "";
			// A missing versionName or a failed lookup gives an empty ver instead of aborting the
			// whole string.
			try {
				String v = context.getPackageManager().getPackageInfo(pkg, 0).versionName;
				ver = v != null ? v : "";
			} catch (Exception e) {
			}
			// Values are URL-encoded as UTF-8, and String.valueOf turns a null appKey into "null".
			// If encoding throws partway, the text appended so far is returned.
			sb.append("&appkey=").append(URLEncoder.encode(String.valueOf(appKey), "utf-8"))
					.append("&pkg=").append(URLEncoder.encode(pkg, "utf-8"))
					.append("&ver=").append(URLEncoder.encode(ver, "utf-8"))
					.append("&vsdk=").append(SDK_VERSION)
					.append("&os=android&osv=").append(Build.VERSION.SDK_INT)
					.append("&model=").append(URLEncoder.encode(String.valueOf(Build.MODEL), "utf-8"));
		} catch (Exception e) {
			SDKLog.e("BuildUrl", "buildParams err:" + e.getMessage());
		}
		return sb.toString();
	}
}
