/*
 * Downloads the video of the VideoAd's current ad and stores whether it succeeded in the shared
 * isVideoReady flag. It then sends 261 or 262 without an appId, so the handler notifies the plain
 * videoAdListener. Any exception counts as a failure.
 */
package com.prilador.sdk;

import com.prilador.sdk.utils.DownLoadUtil;
import com.prilador.sdk.utils.MD5;

class VideoDownloadTask implements Runnable {
	final VideoAd videoAd;

	VideoDownloadTask(VideoAd videoAd) {
		this.videoAd = videoAd;
	}

	@Override
	public void run() {
		try {
			VideoAd.isVideoReady = DownLoadUtil.downloadAd(
							MD5.getMD5(videoAd.ad.videoUrl),
							videoAd.ad.videoMd5,
							videoAd.ad.videoUrl);
			if (VideoAd.isVideoReady) {
				videoAd.mHandler
						.sendEmptyMessage(261);
			} else {
				videoAd.mHandler
						.sendEmptyMessage(262);
			}
		} catch (Exception e) {
			videoAd.mHandler.sendEmptyMessage(262);
		}
	}
}
