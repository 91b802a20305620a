/*
 * Reloads the video ad for the stored appId when run, then logs the retry. Any delay is set by
 * whoever schedules this task.
 */
package com.prilador.sdk;

import com.prilador.sdk.utils.SDKLog;

/**
 * 重新加载视频广告
 */
class ReloadVideoAdTask implements Runnable {
	final VideoAd videoAd;
	final String appId;
	ReloadVideoAdTask(VideoAd videoAd, String appId) {
		this.videoAd = videoAd;
		this.appId = appId;
	}

	@Override
	public void run() {
		videoAd.loadVideoAd(appId);
		SDKLog.e(getClass().getName(), "6秒后再次执行-loadVideoAd:" + appId);
	}
}
