package com.prilador.sdk;

import android.content.Context;

import com.prilador.sdk.utils.DownLoadUtil;
import com.prilador.sdk.utils.MD5;
import com.prilador.sdk.utils.SDKLog;

/**
 * 缓存视频素材到 DownloadService.DL_PATH + MD5(url), 同 {@link DownLoadUtil#downloadAd}
 */
class DownLoadContentFile {
	private final String url;
	private final String md5;
	private final String uAppid;

	DownLoadContentFile(String url, Context context, String md5, String uAppid) {
		this.url = url;
		this.md5 = md5;
		this.uAppid = uAppid;
	}

	/**
	 * @return 素材已完整缓存
	 */
	boolean downloadContent() {
		boolean done = DownLoadUtil.downloadAd(MD5.getMD5(url), md5, url);
		SDKLog.e(getClass().getName(), "u_appid:" + uAppid + " 缓存素材:" + done);
		return done;
	}
}
