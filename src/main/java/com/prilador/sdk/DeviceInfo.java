/*
 * Gathers the OS, device model, screen metrics, language and network type into a static JSON
 * object used as the request's device part, and keeps the screen width in its own field.
 */
package com.prilador.sdk;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.prilador.sdk.utils.NetworkHelper;
import com.prilador.sdk.utils.SDKLog;

import org.json.JSONObject;

import java.util.Locale;

/**
 * 设备信息，作为广告请求的 "device"
 */
public class DeviceInfo {
	public static int screenWidth;
	public static JSONObject infoJson;

	public static void collectDeviceInfo(Context context) {
		try {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// The width is set before the JSON is built, so it is kept even if a later step
			// throws.
			screenWidth = dm.widthPixels;
			JSONObject json = new JSONObject();
			json.put("os", "android");
			json.put("osv", Build.VERSION.RELEASE);
			json.put("make", Build.MANUFACTURER);
			json.put("model", Build.MODEL);
			json.put("sw", screenWidth);
			json.put("sh", dm.heightPixels);
			json.put("dpi", dm.densityDpi);
			json.put("lang", Locale.getDefault().getLanguage());
			NetworkHelper net = NetworkHelper.getInstance(context);
			// A disconnected device gives none; a connected one gives mobile, and any other
			// connected network is reported as wifi.
			json.put("nettype", !net.isConnected() ? "none" : net.isMobileNetwork() ? "mobile" : "wifi");
			// The object is published only after every field is in, so a failure leaves the
			// previous value, which is null before the first success.
			infoJson = json;
		} catch (Exception e) {
			SDKLog.e("DeviceInfo", "collectDeviceInfo err:" + e.getMessage());
		}
	}
}
