/*
 * Holds the parsed reply of a two-step click request, as filled by GdtParser; any field the reply
 * lacks keeps its default of "-1" or an empty string.
 */
package com.prilador.sdk.entity;

import com.prilador.sdk.utils.Utils;

/**
 * 两步点击（clktype==1）的结果：ret 为 "0" 时成功，clickid 替换 __CLICK_ID__，dstlink 为真实地址
 */
public class GdtEntity {
	public String ret = "-1";
	public String clickId = "";
	public String dstlink = "";

	public String getResultCode() {
		return ret;
	}

	public String getClickId() {
		return clickId;
	}

	/**
	 * noxy 为1时不带点击坐标，坐标宏替换为 -999
	 */
	public String getTargetUrl(int noxy) {
		// With noxy 1, every click-coordinate macro in dstlink is filled with -999 through
		// Utils.replaceXY. Any other value returns dstlink unchanged.
		if (noxy == 1) {
			return Utils.replaceXY(dstlink, -999, -999, -999, -999, "GdtEntity");
		}
		return dstlink;
	}

	@Override
	public String toString() {
		return "GdtEntity{ret=" + ret + ", clickid=" + clickId + ", dstlink=" + dstlink + "}";
	}
}
