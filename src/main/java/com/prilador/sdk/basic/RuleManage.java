/*
 * Singleton applying ad rules. It decides from installed packages whether an ad may be shown,
 * fills close-time and logo placeholders into ad HTML, and throttles requests per ad type using
 * failure counts and timestamps kept in SettingsStore. Rule URLs are reported over HTTP whenever a
 * package rule is checked.
 */
package com.prilador.sdk.basic;

import android.content.Context;
import android.text.TextUtils;

import com.prilador.sdk.ClickParser;
import com.prilador.sdk.rule.AdFrequencyLimiter;
import com.prilador.sdk.rule.AdRuleValidator;
import com.prilador.sdk.rule.HtmlPlaceholderReplacer;
import com.prilador.sdk.net.HttpUtil;
import com.prilador.sdk.utils.AppUtils;
import com.prilador.sdk.utils.SDKLog;
import com.prilador.sdk.utils.SettingsStore;
import com.prilador.sdk.utils.Utils;

import java.util.ArrayList;

public class RuleManage implements AdRuleValidator, AdFrequencyLimiter,
		HtmlPlaceholderReplacer {
	private static RuleManage INSTANCE = new RuleManage();

	public static RuleManage getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean isValid(Context context, String denyPkg, String havePkg,
			ArrayList<String> ruleUrlList) {
		boolean isValidAd = false;
		// With no package rule the ad is valid and no rule URLs are reported.
		if (TextUtils.isEmpty(denyPkg) && TextUtils.isEmpty(havePkg)) {
			SDKLog.debug("info", "RuleManage" + "--isValid:" + true);
			return true;
		}
		if (ruleUrlList != null) {
			// Rule URLs are reported whenever a package rule exists, before the result is known.
			reportRuleUrls(ruleUrlList);
		}
		// denyPkg takes precedence: when both are given, havePkg is never checked. Here the ad is
		// valid exactly when checkPackages returns false.
		if (!TextUtils.isEmpty(denyPkg)) {
			boolean isDenypkg = !AppUtils.checkPackages(context, denyPkg);
			SDKLog.debug("info", "RuleManage" + "--denypkg:" + denyPkg
					+ "---------isDenypkg:" + isDenypkg);
			return isDenypkg;// 是拒绝包名,找到就不走原来流程,否则走
		}
		if (!TextUtils.isEmpty(havePkg)) {
			// Only havePkg is set here, and the ad is valid exactly when checkPackages returns
			// true.
			boolean isHavepkg = AppUtils.checkPackages(context, havePkg);
			SDKLog.debug("info", "RuleManage" + "--havepkg:" + havePkg
					+ "---------isHavepkg:" + isHavepkg);
			return isHavepkg;// 是必须要的包，没找到就不走原来流程，否则走-
		}
		return isValidAd;
	}

	/**
	 * ruleurl 上报
	 * 
	 * @param ruleUrlList
	 */
	private void reportRuleUrls(ArrayList<String> ruleUrlList) {
		SDKLog.debug("info", "RuleManage" + "--上报ruleurl:"
				+ ruleUrlList.toString());
		try {
			for (String url : ruleUrlList) {
				// Code 264 with a ClickParser and no callback, so responses are not acted on; an
				// exception stops reporting the remaining URLs.
				HttpUtil.sendRequest(url, 264,
						new ClickParser(), null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String replaceCloseTime(int closeTime, String htmlCode) {
		// Only positive times are inserted, so -1 and 0 leave the placeholder. Every occurrence is
		// replaced literally; for example, 5 turns {_CLOSE-TIME_} into 5.
		if (closeTime != -1 && closeTime > 0
				&& htmlCode.contains("{_CLOSE-TIME_}")) {
			SDKLog.debug("info",
					getClass().getName() + "replaceHtmlTimeAndLogo-setCloseTiem:"
							+ closeTime);
			htmlCode = htmlCode.replace("{_CLOSE-TIME_}", closeTime + "");
		}
		return htmlCode;

	}

	@Override
	public String replaceAdLogo(String logo, String htmlCode) {
		// An empty or null logo leaves the HTML as it is.
		if (!TextUtils.isEmpty(logo) && htmlCode.contains("{_AD-LOGO_}")) {
			SDKLog.debug("info",
					getClass().getName()
							+ "replaceHtmlTimeAndLogo-AD_LOGO:" + logo);
			htmlCode = htmlCode.replace("{_AD-LOGO_}", logo);

		}
		return htmlCode;
	}

	/**
	 * 频控.
	 */
	@Override
	public boolean checkFrequency(Context context, String adType) {
		// Each known type follows the same steps. Below frequency failures the request is allowed.
		// At or above it, the first check stamps the current time, and requests stay blocked while
		// Utils.isWithinInterval says that stamp and now lie within time. After that the count and
		// stamp are reset and the request is allowed. Example: frequency 5 and 5 failures with no
		// stamp sets the stamp to now and returns false.
		try {
			SettingsStore store = SettingsStore.getInstance(context);
			int frequency = store.getFrequency(adType);
			int time = store.getLimitTime(adType);
			SDKLog.debug(getClass().getName(), adType + ":频次:" + frequency);
			SDKLog.debug(getClass().getName(), adType + ":时间:" + time);
			if (adType.equals("splash")) {
				int failNum = store.getSplashFailCount();
				String failTime = store.getSplashFailTime();
				SDKLog.debug(getClass().getName(), adType
						+ ":失败次数:" + failNum);

				if (failNum < frequency) {
					return true;
				}
				// The stamp is set only when it is empty, so the window runs from the first check
				// at the limit and is not pushed forward by later checks.
				if (failTime.isEmpty()) {
					store.setSplashFailTime(Utils
							.formatCurrentTime("yyyy-M-d HH:mm:ss"));
				}
				if (Utils.isWithinInterval(store.getSplashFailTime(),
						Utils.formatCurrentTime("yyyy-M-d HH:mm:ss"), time)) {
					return false;
				}
				// Clearing both lets the next failures count from zero.
				store.setSplashFailCount(0);
				store.setSplashFailTime("");
				return true;
			}
			if (adType.equals("banner")) {
				int failNum = store.getBannerFailCount();
				String failTime = store.getBannerFailTime();
				SDKLog.debug(getClass().getName(), adType
						+ ":失败次数:" + failNum);

				if (failNum < frequency) {
					return true;
				}
				if (failTime.isEmpty()) {
					store.setBannerFailTime(Utils
							.formatCurrentTime("yyyy-M-d HH:mm:ss"));
				}
				if (Utils.isWithinInterval(store.getBannerFailTime(),
						Utils.formatCurrentTime("yyyy-M-d HH:mm:ss"), time)) {
					return false;
				}
				store.setBannerFailCount(0);
				store.setBannerFailTime("");
				return true;
			}
			if (adType.equals("interst")) {
				int failNum = store.getInterstitialFailCount();
				String failTime = store.getInterstitialFailTime();
				SDKLog.debug(getClass().getName(), adType
						+ ":失败次数:" + failNum);

				if (failNum < frequency) {
					return true;
				}
				if (failTime.isEmpty()) {
					store.setInterstitialFailTime(Utils
							.formatCurrentTime("yyyy-M-d HH:mm:ss"));
				}
				if (Utils.isWithinInterval(store.getInterstitialFailTime(),
						Utils.formatCurrentTime("yyyy-M-d HH:mm:ss"),
						time)) {
					return false;
				}
				store.setInterstitialFailCount(0);
				store.setInterstitialFailTime("");
				return true;
			}
			if (adType.equals("video")) {
				int failNum = store.getVideoFailCount();
				String failTime = store.getVideoFailTime();
				SDKLog.debug(getClass().getName(), adType
						+ ":失败次数:" + failNum);

				if (failNum < frequency) {
					return true;
				}
				if (failTime.isEmpty()) {
					store.setVideoFailTime(Utils
							.formatCurrentTime("yyyy-M-d HH:mm:ss"));
				}
				if (Utils.isWithinInterval(store.getVideoFailTime(),
						Utils.formatCurrentTime("yyyy-M-d HH:mm:ss"), time)) {
					return false;
				}
				store.setVideoFailCount(0);
				store.setVideoFailTime("");
				return true;
			}
			if (adType.equals("feed")) {
				int failNum = store.getFeedFailCount();
				String failTime = store.getFeedFailTime();
				SDKLog.debug(getClass().getName(), adType
						+ ":失败次数:" + failNum);

				if (failNum < frequency) {
					return true;
				}
				if (failTime.isEmpty()) {
					store.setFeedFailTime(Utils
							.formatCurrentTime("yyyy-M-d HH:mm:ss"));
				}
				if (Utils.isWithinInterval(store.getFeedFailTime(),
						Utils.formatCurrentTime("yyyy-M-d HH:mm:ss"), time)) {
					return false;
				}
				store.setFeedFailCount(0);
				store.setFeedFailTime("");
				return true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return true;
	}

}
