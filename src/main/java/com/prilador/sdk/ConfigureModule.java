/*
 * Keeps SDK settings as fixed defaults in one static JSON object under "module/key" names; both
 * methods lock on the class.
 */
package com.prilador.sdk;

import android.content.Context;

import com.prilador.sdk.utils.SDKLog;

import org.json.JSONObject;

/**
 * SDK配置（本地默认值），键为 模块 + 配置名
 */
public class ConfigureModule {
	private static final JSONObject config = new JSONObject();

	/**
	 * 同步配置：渠道 c、各广告位开关 adswitch、横幅刷新间隔 intervaltime（秒）
	 */
	public static synchronized void syncConfig(Context context, String appKey) {
		// The context and app key are never read, so each call only rewrites the same defaults.
		try {
			config.put("/c", "");
			config.put("banner/adswitch", Boolean.TRUE);
			config.put("splash/adswitch", Boolean.TRUE);
			config.put("interst/adswitch", Boolean.TRUE);
			config.put("banner/intervaltime", 30);
		} catch (Exception e) {
			SDKLog.e("ConfigureModule", "syncConfig err:" + e.getMessage());
		}
	}

	public static synchronized Object getConfigValue(String module, String key) {
		// Module and key are joined with a slash, so (banner, intervaltime) reads 30; an unknown
		// key gives null.
		return config.opt(module + "/" + key);
	}

	// AdView 在 AdManager.init 之前读取 intervaltime：默认值在类加载时就已就绪
	static {
		syncConfig(null, null);
	}
}
