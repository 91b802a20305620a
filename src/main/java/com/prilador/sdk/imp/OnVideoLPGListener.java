/*
 * One callback with no arguments, so the listener learns nothing about which ad triggered it.
 */
package com.prilador.sdk.imp;

/**
 * 视频落地页点击开始下载时回调
 */
public interface OnVideoLPGListener {
	void onVideoLPGClickListener();
}
