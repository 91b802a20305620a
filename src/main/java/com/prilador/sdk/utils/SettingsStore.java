/*
 * Keeps SDK state in one private SharedPreferences file, reached through a lazily created
 * singleton. Each value lives under a fixed prefix plus a slot name, ad id, URL or MD5; slot
 * "banner", for example, uses NOADNUM_banner, NOADWAIT_banner, FAIL_COUNT_banner and
 * FAIL_TIME_banner. Every write uses apply(), which returns at once and saves to disk in the
 * background. The per-type fail accessors all go through the private helpers, so changing a slot
 * string moves where that type's data is kept.
 */
package com.prilador.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * SDK的持久化存储：appkey、签到日期、各广告位的频控参数与失败记录、视频缓存记录
 */
public class SettingsStore {
	private static SettingsStore instance;
	private final SharedPreferences sp;

	private SettingsStore(Context context) {
		sp = context.getApplicationContext().getSharedPreferences("uniplay_sdk",
				Context.MODE_PRIVATE);
	}

	public static synchronized SettingsStore getInstance(Context context) {
		if (instance == null) {
			instance = new SettingsStore(context);
		}
		return instance;
	}

	public boolean contains(String key) {
		return sp.contains(key);
	}

	public void setAppKey(String appKey) {
		sp.edit().putString("APPKEY", appKey).apply();
	}

	/**
	 * Returns an empty string when no date was saved for that aid.
	 */
	public String getSignInDate(String aid) {
		return sp.getString("SIGNIN_AID" + aid, "");
	}

	public void setSignInDate(String aid, String date) {
		sp.edit().putString("SIGNIN_AID" + aid, date).apply();
	}

	/**
	 * Returns 0 until updateLastRequestTime has stored System.currentTimeMillis().
	 */
	public long getLastRequestTime() {
		return sp.getLong("LAST_REQUEST_TIME", 0);
	}

	public void updateLastRequestTime() {
		sp.edit().putLong("LAST_REQUEST_TIME", System.currentTimeMillis()).apply();
	}

	/** 广告位无效广告数上限 noadnum */
	public void setRequestLimit(String slot, int noAdNum) {
		sp.edit().putInt("NOADNUM_" + slot, noAdNum).apply();
	}

	/** 广告位无效等待时间 noadwait（小时） */
	public void setRequestPeriod(String slot, int noAdWait) {
		sp.edit().putInt("NOADWAIT_" + slot, noAdWait).apply();
	}

	/**
	 * getFrequency reads what setRequestLimit wrote, and getLimitTime reads what setRequestPeriod
	 * wrote; a slot with no saved value gives 5 and 1.
	 */
	public int getFrequency(String slot) {
		return sp.getInt("NOADNUM_" + slot, 5);
	}

	public int getLimitTime(String slot) {
		return sp.getInt("NOADWAIT_" + slot, 1);
	}

	private int getFailCount(String slot) {
		return sp.getInt("FAIL_COUNT_" + slot, 0);
	}

	private void setFailCount(String slot, int count) {
		sp.edit().putInt("FAIL_COUNT_" + slot, count).apply();
	}

	private String getFailTime(String slot) {
		return sp.getString("FAIL_TIME_" + slot, "");
	}

	private void setFailTime(String slot, String time) {
		sp.edit().putString("FAIL_TIME_" + slot, time).apply();
	}

	public int getSplashFailCount() { return getFailCount("splash"); }
	public void setSplashFailCount(int count) { setFailCount("splash", count); }
	public String getSplashFailTime() { return getFailTime("splash"); }
	public void setSplashFailTime(String time) { setFailTime("splash", time); }

	public int getBannerFailCount() { return getFailCount("banner"); }
	public void setBannerFailCount(int count) { setFailCount("banner", count); }
	public String getBannerFailTime() { return getFailTime("banner"); }
	public void setBannerFailTime(String time) { setFailTime("banner", time); }

	/**
	 * The interstitial slot is stored under the key name "interst".
	 */
	public int getInterstitialFailCount() { return getFailCount("interst"); }
	public void setInterstitialFailCount(int count) { setFailCount("interst", count); }
	public String getInterstitialFailTime() { return getFailTime("interst"); }
	public void setInterstitialFailTime(String time) { setFailTime("interst", time); }

	public int getVideoFailCount() { return getFailCount("video"); }
	public void setVideoFailCount(int count) { setFailCount("video", count); }
	public String getVideoFailTime() { return getFailTime("video"); }
	public void setVideoFailTime(String time) { setFailTime("video", time); }

	public int getFeedFailCount() { return getFailCount("feed"); }
	public void setFeedFailCount(int count) { setFailCount("feed", count); }
	public String getFeedFailTime() { return getFailTime("feed"); }
	public void setFeedFailTime(String time) { setFailTime("feed", time); }

	/** 已缓存视频地址的MD5列表 */
	public String[] getVurlMd5Array() {
		return sp.getStringSet("VURL_MD5", new LinkedHashSet<String>()).toArray(new String[0]);
	}

	public void saveVurlMd5(String md5) {
		// The set returned by getStringSet must not be modified, so it is copied before the add;
		// storing a new set object is what lets apply() save the change. Adding the same MD5 twice
		// keeps a single entry.
		Set<String> set = new LinkedHashSet<String>(sp.getStringSet("VURL_MD5",
				new LinkedHashSet<String>()));
		set.add(md5);
		sp.edit().putStringSet("VURL_MD5", set).apply();
	}

	/** 视频最近一次播放时间（毫秒），未播放过为0 */
	public long getPlayVurlTime(String md5) {
		return sp.getLong("PLAY_TIME_" + md5, 0);
	}

	public void savaPlayVurlTime(String md5, long time) {
		sp.edit().putLong("PLAY_TIME_" + md5, time).apply();
	}

	/** 按下载地址保存安装成功、激活的上报链接 */
	public void savaInstallsucc(String url, String urls) {
		// Keyed by the full download URL; urls is the joined string.
		sp.edit().putString("INSTALLSUCC_" + url, urls).apply();
	}

	public void savaAppactive(String url, String urls) {
		sp.edit().putString("APPACTIVE_" + url, urls).apply();
	}
}
