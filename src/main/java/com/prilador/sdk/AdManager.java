/*
 * Process-wide singleton that sets up the SDK once. It creates the Uniplay data and download
 * folders on external storage, starts geo, app and device collection, syncs remote configuration
 * and stores the app key. The static track methods forward request, fetch and show events to
 * MiAdTracker only when the configured channel "c" equals "mi".
 */
package com.prilador.sdk;

import android.content.Context;
import android.os.Environment;

import com.mi.adtracker.MiAdTracker;
import com.prilador.sdk.utils.SettingsStore;

import java.io.File;

/**
 * SDK的初始化，封装的入口类
 */
public final class AdManager {
	private static AdManager instance = new AdManager();
	public static long showCount;
	public static long requestCount;
	/** 开屏、插屏最近一次请求广告的时间（毫秒） */
	public static long lastRequestTime;
	private boolean initialized = false;

	public static AdManager getInstance() {
		return instance;
	}

	/**
	 * SDK模块初始化
	 */
	public void init(Context context, String appkey) {
		// initialized is set even when setup throws, so a failed init is never retried in this
		// process.
		if (initialized) {
			return;
		}
		try {
			File file = new File(Environment.getExternalStorageDirectory()
					.toString() + File.separator + "Uniplay/" + "Data/");
			if (!file.exists()) {
				file.mkdirs();
			}
			File download = new File(Environment.getExternalStorageDirectory()
					.toString() + File.separator + "Uniplay/" + "Download/");
			if (!download.exists()) {
				download.mkdirs();
			}
			// 地理位置信息收集
			GeoInfo.init(context);
			// 应用信息收集
			AppInfo.init(context);
			// 设备信息收集
			DeviceInfo.collectDeviceInfo(context);
			ConfigureModule.syncConfig(context, appkey);
			SettingsStore.getInstance(context).setAppKey(appkey);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		try {
			// If getConfigValue returns null, toString throws, and the catch skips tracker setup
			// silently; the track methods below behave the same way.
			String channel = ConfigureModule.getConfigValue("", "c").toString();
			if (channel.equals("mi")){
				MiAdTracker.trackInit(context, "YOUR_MI_AD_TRACKER_ID");
			}
		} catch (Throwable e) {

		}
		initialized = true;
	}

	public static void trackRequest() {
		try {
			String channel = ConfigureModule.getConfigValue("", "c").toString();
			if (channel.equals("mi")){
				MiAdTracker.trackRequestAd();
			}
		} catch (Throwable e) {
	
		}
	}
	
	static void trackShow() {
		try {
			String channel = ConfigureModule.getConfigValue("", "c").toString();
			if (channel.equals("mi")){
				MiAdTracker.trackShowAd();
			}
		} catch (Throwable e) {
	
		}
	}

	static void trackFetched() {
		try {
			String channel = ConfigureModule.getConfigValue("", "c").toString();
			if (channel.equals("mi")){
				MiAdTracker.trackFetchedAd();
			}
		} catch (Throwable e) {
	
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

}
