package com.prilador.sdk;

import android.os.Handler;
import android.os.Message;

import com.prilador.sdk.utils.SDKLog;
import com.prilador.sdk.utils.Utils;

class VideoAdHandler extends Handler {
	final VideoAd videoAd;

	VideoAdHandler(VideoAd videoAd) {
		this.videoAd = videoAd;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 261:
			videoAd.adViewState = 0;
			SDKLog.e(getClass().getName(), "loadVideo:" + VideoAd.isVideoReady);
			String uniplayAppid = "" + msg.obj;
			SDKLog.e(getClass().getName(), "uniplayAppid2:" + uniplayAppid);
			if (!Utils.stringIsEmpty(uniplayAppid)) {
				if (videoAd.onVideoAdStateListener != null) {
						videoAd.onVideoAdStateListener.onVideoAdReadySuccess(uniplayAppid);
				}
			} else {
				if (videoAd.videoAdListener != null) {
					videoAd.videoAdListener.onVideoAdReady();
				}
			}
			break;
		case 262:
			videoAd.adViewState = 0;
			String uniplayAppid2 = "" + msg.obj;
			if (!Utils.stringIsEmpty(uniplayAppid2)) {
				if (videoAd.onVideoAdStateListener != null) {
						videoAd.onVideoAdStateListener.onVideoAdFailed("缓存失败", uniplayAppid2);
				}
			} else {
				if (videoAd.videoAdListener != null) {
					videoAd.videoAdListener.onVideoAdFailed("缓存失败");
				}
			}
			break;
		default:
			break;
		}
	}
}
