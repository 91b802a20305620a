package com.prilador.sdk;

import java.util.ArrayList;

/**
 * SDK共享的可变状态
 */
public class Constants {
	/** 关闭/声音按钮的边长（dp） */
	public static int CLOSE_BUTTON = 23;
	/** 已上报的展示链接 */
	public static ArrayList<String> impressionList = new ArrayList<String>();
	/** 已上报的点击链接 */
	public static ArrayList<String> whiteList = new ArrayList<String>();
	/** 落地页点击链接，关闭时上报 */
	public static ArrayList<String> click_send = new ArrayList<String>();
	/** 服务端 ctrl.video_interstitia_full，0 为横屏全屏插屏 */
	public static int videoInterstitialFull = 0;
	/** AppInfo 中的SDK标记字段名 */
	public static String appFlagKey = "sdkflag";
}
