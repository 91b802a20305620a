/*
 * Builds the geo part of ad requests from the newest last-known location among enabled providers,
 * but only when coarse location permission is granted.
 */
package com.prilador.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.prilador.sdk.utils.SDKLog;

import org.json.JSONObject;

/**
 * 地理位置，作为广告请求的 "geo"：有定位权限和最近位置时为经纬度，否则为空对象
 */
public class GeoInfo {
	public static JSONObject infoJson = new JSONObject();

	public static void init(Context context) {
		JSONObject json = new JSONObject();
		try {
			// Any exception here is logged, and the object published is then empty, because the
			// coordinates are put only at the end.
			if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
					== PackageManager.PERMISSION_GRANTED) {
				LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				Location loc = null;
				for (String provider : lm.getProviders(true)) {
					Location l = lm.getLastKnownLocation(provider);
					// The fix with the latest timestamp wins; for example, a network fix at t=100
					// beats a GPS fix at t=90.
					if (l != null && (loc == null || l.getTime() > loc.getTime())) {
						loc = l;
					}
				}
				if (loc != null) {
					json.put("lat", loc.getLatitude());
					json.put("lon", loc.getLongitude());
				}
			}
		} catch (Exception e) {
			SDKLog.e("GeoInfo", "init err:" + e.getMessage());
		}
		// The field is assigned even when no location is found, so a later call can clear an
		// earlier location.
		infoJson = json;
	}
}
