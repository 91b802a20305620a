/*
 * Contract for editing ad HTML; each method returns the changed HTML.
 */
package com.prilador.sdk.rule;

/**
 * 替换广告html中的占位符 {_CLOSE-TIME_}、{_AD-LOGO_}
 */
public interface AdRuleValidator {
	String replaceCloseTime(int closeTime, String html);

	String replaceAdLogo(String logoUrl, String html);
}
