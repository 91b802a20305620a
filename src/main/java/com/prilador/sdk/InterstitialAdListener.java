/*
 * Callbacks for one interstitial ad: ready, error, shown and closed.
 */
package com.prilador.sdk;

/**
 * 插屏广告监听; 广告页内的点击由 onWebClick 通知
 */
public interface InterstitialAdListener extends WebClickListener {
	void onAdReady();

	void onAdError(String reason);

	void onAdShow();

	void onAdClose();
}
