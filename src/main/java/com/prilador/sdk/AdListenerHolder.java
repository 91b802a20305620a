/*
 * Holds one process-wide banner listener and passes on the video listener that VideoAd keeps.
 */
package com.prilador.sdk;

/**
 * 全局的广告监听器登记处
 */
public class AdListenerHolder {
	private static final AdListenerHolder INSTANCE = new AdListenerHolder();

	public static AdListenerHolder getInstance() {
		return INSTANCE;
	}

	private AdClickListener adClickListener;

	/** AdView.setAdListener 登记的 banner 监听 */
	public void setAdClickListener(AdClickListener listener) {
		adClickListener = listener;
	}

	public AdClickListener getAdClickListener() {
		return adClickListener;
	}

	/** 视频广告的监听，即 VideoAd 的监听 */
	public VideoAdListener getVideoAdListener() {
		// Nothing is stored here, so each call returns whatever listener VideoAd holds at that
		// moment.
		return VideoAd.getInstance().getVideoAdListener();
	}
}
