/*
 * Caches the host app's name, package, version and install time in static fields, plus a JSON form
 * sent with ad requests, along with its cache and files paths. init fills them once, and later
 * calls return at once. If the package lookup throws, the defaults stay, infoJson may be null, and
 * the paths are still set with the flag raised, so the lookup is never retried.
 */
package com.prilador.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONObject;

public class AppInfo {
    public static String appName = "";
    public static String versionName = "";
    public static String packageName = "";
    public static int versionCode = 0x00;
    public static long firstInstallTime = 0x00;
    public static JSONObject infoJson;
    public static String cacheDir;
    public static String filesDir;


    /**
     * Set true after the first call whether or not the lookup succeeded.
     */
    private static boolean initialized = false;

    public static final boolean init(Context ctx) {
        if (initialized) {
            return initialized;
        } else {

            PackageManager pm = ctx.getPackageManager();
            try {
                ApplicationInfo info = ctx.getApplicationInfo();
                appName = info.loadLabel(pm).toString();
                packageName = ctx.getPackageName();
                PackageInfo packageInfo = pm.getPackageInfo(ctx.getPackageName(), 0);
                versionName = packageInfo.versionName;
                versionCode = packageInfo.versionCode;
                firstInstallTime = packageInfo.firstInstallTime;
                //上报jsonobject
                infoJson = new JSONObject();
                infoJson.put("an", appName);
                infoJson.put("pkg", packageName);
                infoJson.put("ver", versionName);
                infoJson.put("vc", versionCode);
                infoJson.put("ist", firstInstallTime);
                infoJson.put(Constants.appFlagKey, 1);
            } catch (Exception e) {

            }

            // 设置缓存路径
            cacheDir = ctx.getCacheDir().getAbsolutePath();
            filesDir = ctx.getFilesDir().getAbsolutePath();
            initialized = true;
            return initialized;
        }
    }

}
