/*
 * Video ad callbacks covering ready or failed, start, progress, complete and close.
 */
package com.prilador.sdk;

/**
 * 视频广告监听 (默认广告位); 进度以秒计
 */
public interface VideoAdListener {
	void onVideoAdReady();

	void onVideoAdFailed(String reason);

	void onVideoAdStart();

	void onVideoAdProgress(int current, int total);

	void onVideoAdComplete();

	void onVideoAdClose();
}
