/*
 * Downloads one ad's video on a worker thread. It reports the outcome to the VideoAd's handler as
 * 261 (ready) or 262 (failed), with the appId as the message object. The static isVideoReady flag
 * is shared, and each download overwrites it with its own result.
 */
package com.prilador.sdk;

import android.os.Message;

import com.prilador.sdk.utils.DownLoadUtil;
import com.prilador.sdk.utils.MD5;
import com.prilador.sdk.utils.SDKLog;
import com.prilador.sdk.utils.Utils;

class AdDownloadTask implements Runnable {
	final VideoAd videoAd;
	final AdEntity adEntity;
	final String appId;

	AdDownloadTask(VideoAd videoAd, AdEntity adEntity, String appId) {
		this.videoAd = videoAd;
		this.adEntity = adEntity;
		this.appId = appId;
	}

	@Override
	public void run() {
		try {
			// The cache name is the MD5 of the video URL, and the ad's expected MD5 is passed to
			// downloadAd as well.
			VideoAd.isVideoReady = DownLoadUtil.downloadAd(
							MD5.getMD5(adEntity.videoUrl), adEntity.videoMd5, adEntity.videoUrl);
			// Readiness is recorded per app only when an appId is given.
			if(!Utils.stringIsEmpty(appId)){
				videoAd.adIsReadyMap.put(appId, VideoAd.isVideoReady);
			}
			if (VideoAd.isVideoReady) {
				Message msg = videoAd.mHandler.obtainMessage();
				SDKLog.e(getClass().getName(), "uniplayAppid1:"
						+ videoAd.uniplayAppid);
				msg.obj = appId;
				msg.what = 261;
				videoAd.mHandler.sendMessage(msg);
			} else {
				Message msg = videoAd.mHandler.obtainMessage();
				msg.obj = appId;
				msg.what = 262;
				videoAd.mHandler.sendMessage(msg);
			}
		} catch (Exception e) {
			// Any exception is reported as a failure for the same appId.
			videoAd.mHandler.obtainMessage(262, appId).sendToTarget();
		}
	}
}
