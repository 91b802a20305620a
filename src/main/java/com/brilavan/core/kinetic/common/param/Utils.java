/*
 * Reads app parameters through a stored application context: the label and package, manifest
 * meta-data values by key, a per-install serial kept in shared preferences, and the phone's IMEI
 * and IMSI. init must run before any other call, because every method reads sContext and would
 * throw NullPointerException otherwise. Failed meta-data and phone lookups return an empty string
 * instead of null. The serial is generated whenever none is stored yet.
 */
package com.brilavan.core.kinetic.common.param;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.UUID;

/**
 * Platform parameters: app name and package, the maker's app id, project id and channel id
 * (the manifest's meta-data wb_appid, wb_prjid, wb_chlid), the install serial, IMEI and IMSI.
 */
public class Utils {
    private static final String TAG = "Utils";

    private static Context sContext;

    public static void init(Context context) {
        // Stores the application context rather than the caller's activity, so the static field
        // outlives any one activity.
        sContext = context.getApplicationContext();
    }

    public static String getAppName() {
        return String.valueOf(sContext.getApplicationInfo().loadLabel(sContext.getPackageManager()));
    }

    public static String get_package_name() {
        return sContext.getPackageName();
    }

    public static String get_appid() {
        return metaData("wb_appid");
    }

    public static String get_prjid() {
        return metaData("wb_prjid");
    }

    public static String get_mmid() {
        return metaData("wb_chlid");
    }

    /** The install serial: made at the first call and kept. */
    public static String get_lsn() {
        SharedPreferences prefs = sContext.getSharedPreferences("wb_platform", Context.MODE_PRIVATE);
        String lsn = prefs.getString("lsn", null);
        // On the first call nothing is stored, so a random UUID with its four dashes removed (32
        // hex characters) becomes the serial. apply writes it asynchronously, and later calls read
        // the same value back.
        if (lsn == null) {
            lsn = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("lsn", lsn).apply();
        }
        return lsn;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String get_imei() {
        TelephonyManager telephony = telephony();
        try {
            // A null from the telephony call and a SecurityException both become an empty string,
            // so callers never receive null.
            return telephony == null ? "" : nonNull(telephony.getImei());
        } catch (SecurityException e) {
            return "";
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String get_imsi() {
        TelephonyManager telephony = telephony();
        try {
            return telephony == null ? "" : nonNull(telephony.getSubscriberId());
        } catch (SecurityException e) {
            return "";
        }
    }

    private static TelephonyManager telephony() {
        // Returns null without READ_PHONE_STATE, which get_imei and get_imsi turn into an empty
        // string.
        if (sContext.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String metaData(String key) {
        try {
            ApplicationInfo info = sContext.getPackageManager().getApplicationInfo(sContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // A missing meta-data bundle or key yields an empty string, and non-string values such
            // as numbers become text through String.valueOf.
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "metaData " + key + " " + e);
            return "";
        }
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
