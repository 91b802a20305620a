/*
 * Holds the string keys of the ad protocol in one place. Several of them match literals elsewhere
 * in the SDK. For example, "dplink", "dtimes", "kt", "st", "downsucc ", "installsucc" and
 * "appactive" are the intent extra keys in JavaScriptInterface.openAd, and "adt", "adw" and "adh"
 * are the keys in the splash request body. Changing a value here without changing those literals
 * would stop the two sides from matching.
 */
package com.prilador.sdk;

public class ParserTags {
	public static final String messageTag = "msg";
	public static final String gotoMi = "gotomi";
	public final static String adTag = "ad";

	public final static String adType = "adt";

	public final static String imageTag = "img";

	// 标题
	public final static String titleTag = "title";

	public final static String descTag = "desc";

	public final static String textTag = "txt";

	public final static String clickTag = "click";
	public final static String impressionTag = "imp";

	public final static String actionTag = "act";

	/**
	 * landingPage is the key for the URL that the click paths download, launch or open.
	 */
	public final static String landingPage = "lpg";
	public final static String adWidth = "adw";
	public final static String adHeight = "adh";
	// Logo
	public final static String logoTag = "logo";

	public final static String htmlTag = "html";

	public final static String iconTag = "icon";

	// deeplink
	public final static String deepLink = "dplink";
	public final static String adExt = "adext";
	public static final String adRule = "adrule";
	public static final String denyPackage = "denypkg";
	public static final String havePackage = "havepkg";
	public static final String ruleUrl = "ruleurl";
	public final static String showTime = "st";

	public static final String packageName = "pkg";

	public final static String sdkId = "sdk";

	public final static String firstKey = "key1";
	public final static String secondKey = "key2";
	public final static String paramsTag = "params";
	public final static String disableTag = "disable";

	public static final String adContent = "adcontent";

	/**
	 * The three provider names here are plain string constants. Nothing in these files reads them.
	 */
	public static final String pingCookieTag = "pingcoo";
	public static final String dianjoyProvider = "dianjoy";
	public static final String wanzhuanProvider = "wanzhuan";
	public static final String vungleProvider = "vungle";

	/**
	 * "kt" and showTime "st" double as the extra keys for trackUrls and showSeconds in openAd.
	 */
	public static final String keywordList = "kt";

	public static final String reportUrl = "rpt";

	public static final String md5Key = "md5";
	public static final String sinParam = "sin";
	public static final String channelName = "cname";
	public static final String installAction = "iaction";
	/**
	 * This value includes a trailing space. The extra key in openAd carries the same space, so
	 * trimming either one breaks the match.
	 */
	public static final String downSuccUrl = "downsucc ";
	public static final String installSuccUrl = "installsucc";
	public static final String appActiveUrl = "appactive";
	public static final String appName = "appname";
	public static final String appIcon = "appicon";
	public static final String apkUrl = "apkurl";
	public static final String videoExt = "videoext";
	public static final String videoUrl = "vurl";
	public static final String landingUrl = "lurl";
	public static final String landingPic = "lpic";
	public static final String pointType = "pt";
	public static final String duration = "duation";
	public static final String keepParam = "keep";
	public static final String videoHtml = "vhtml";
	public static final String landingClick = "lpgclick";
	public static final String landingClose = "lpgclose";
	public static final String videoStart = "vs";
	public static final String videoComplete = "vc";
	public static final String videoImpression = "vi";
	public static final String videoTrack = "vt";
	public static final String responseTag = "res";
	public static final String isTouch = "istouch";
	public static final String hideLogo = "hidelogo";
	public static final String bodyTag = "body";
	public static final String adLogoTag = "adlogo";
	public static final String controlTag = "ctrl";
	public static final String isButton = "isbtn";
	public static final String buttonId = "btnid";
	public static final String logoId = "logoid";
	public static final String buttonSize = "btnsz";
	/**
	 * "dtimes" is also the key every download and AdActivity intent uses for the ad's dTimes.
	 */
	public static final String downloadTimes = "dtimes";
	public static final String isDownload = "isdown";
	public static final String waitSeconds = "waitsec";
	public static final String hideDownloadTip = "hidedtip";
	public static final String noXy = "noxy";
	public static final String videoInterstitialFull = "video_interstitia_full";
	public static final String noAdNum = "noadnum";
	public static final String noAdWait = "noadwait";
	public static final String videoMd5 = "vmd5";
	/**
	 * From here on the fields are public static but not final. Any code can reassign them at
	 * runtime, and every later reader then sees the new key.
	 */
	public static String clickType = "clktype";
	public static String data = "data";
	public static String dstLink = "dstlink";
	public static String clickId = "clickid";
	public static String words = "words";
	public static String isVideo = "isvideo";
	public static String adId = "aid";
	public static String requestId = "rid";
	public static String partner = "par";
	public static String adDeepLink = "ad_deeplink";
	public static String isMute = "ismute";
	public static String isSuonaAd = "issuona";
	public static String ishn = "ishn";
	public static String isblur = "isblur";
	public static String vdeltm = "vdeltm";

}
