/*
 * Interstitial callbacks that carry the appid of each event, so one listener can serve several
 * ids.
 */
package com.prilador.sdk;

/**
 * 插屏广告监听, 按 appid 区分
 */
public interface InterstitialAdStateListener {
	void onInterstitialAdClick(String appid);

	void onInterstitialAdShow(String appid);

	void onInterstitialAdReady(String appid);

	void onInterstitialAdFailed(String reason, String appid);

	void onInterstitialAdClose(String appid);
}
