/*
 * Checks app installation by asking PackageManager for package info; any lookup failure counts as
 * not installed.
 */
package com.prilador.sdk.utils;

import android.content.Context;

public class AppUtils {

	/**
	 * 包名列表（, ; | 分隔）中任一应用已安装则返回true
	 */
	public static boolean checkPackages(Context context, String pkgList) {
		if (pkgList == null) {
			return false;
		}
		// For "a.b; c.d|e" each part is trimmed and tried in order, stopping at the first
		// installed one; empty parts are rejected by isAppInstalled.
		for (String pkg : pkgList.split("[,;|]")) {
			if (isAppInstalled(context, pkg.trim())) {
				return true;
			}
		}
		return false;
	}

	public static boolean isAppInstalled(Context context, String pkg) {
		if (pkg == null || pkg.isEmpty()) {
			return false;
		}
		try {
			context.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
