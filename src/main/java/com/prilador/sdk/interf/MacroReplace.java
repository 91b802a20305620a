/*
 * Contract for filling report-URL macros: play milliseconds, down and up click coordinates, and
 * TMS.
 */
package com.prilador.sdk.interf;

/**
 * 上报链接的宏替换
 */
public interface MacroReplace {
	String replacePlayMsec(String url, String ms);

	String replaceClickXY(String url, float dx, float dy, float ux, float uy);

	String replaceTMS(String url);
}
