/*
 * Callbacks for one video ad's life cycle, from ready or failed through start, progress, complete
 * and close; every one of them carries the appid.
 */
package com.prilador.sdk.imp;

/**
 * 视频广告监听, 按 appid 区分
 */
public interface OnVideoAdStateListener {
	void onVideoAdReadySuccess(String appid);

	void onVideoAdFailed(String reason, String appid);

	void onVideoAdStart(String appid);

	void onVideoAdProgress(int current, int total, String appid);

	void onVideoAdComplete(String appid);

	void onVideoAdClose(String appid);
}
