/*
 * Plain data holder for one ad response: creative fields, sizes and timing values, plus many lists
 * of tracking URLs reported at each stage such as impression, click, landing, video, download,
 * install and activation. All fields are mutable and public or package-private, every collection
 * starts empty rather than null, and toString prints most of them under short keys.
 */
package com.prilador.sdk;

import com.prilador.sdk.entity.WordsEntity;

import java.util.ArrayList;
import java.util.HashMap;

public class AdEntity {

	/**
	 * Stays -1 until a response sets a result code.
	 */
	public int resCode = -1;
	public String message;// 广告结果信息
	public int adType;// 广告类型
	public String imageUrl; // 图
	public String title;
	public String description;
	public String text;
	public ArrayList<String> clickUrls = new ArrayList<String>();
	public ArrayList<String> impressionUrls = new ArrayList<String>();
	public int action;
	public String landingPage;
	public int adWidth, adHeight; // 广告宽高
	public String logoUrl;
	public String html;
	public String iconUrl; // 图标
	public String videoUrl;
	public String linkUrl;
	public String landingPic;
	/**
	 * Groups URL lists under integer type keys.
	 */
	public HashMap<Integer, ArrayList<String>> paramsByType = new HashMap<Integer, ArrayList<String>>();
	public int duration;
	public int keepSeconds;
	public String videoHtml;
	public ArrayList<String> landingClickUrls = new ArrayList<String>();
	public ArrayList<String> landingCloseUrls = new ArrayList<String>();
	public ArrayList<String> videoStartUrls = new ArrayList<String>();
	public ArrayList<String> videoCompleteUrls = new ArrayList<String>();
	public ArrayList<String> videoImpressionUrls = new ArrayList<String>();
	public int showSeconds;
	public String packageName;// 应用包名
	public ArrayList<String> downloadSuccUrls = new ArrayList<String>();
	public ArrayList<String> installSuccUrls = new ArrayList<String>();
	public ArrayList<String> trackUrls = new ArrayList<String>();
	public ArrayList<String> appActiveUrls = new ArrayList<String>();
	public ArrayList<String> callbackNames = new ArrayList<String>();
	public int sinFlag;
	public String md5;// MD5校验
	public int reportType;
	public String installAction;
	public int gotoMi;
	public String appName;
	public String appIcon; // 应用图标
	public int isTouch;
	public int hideLogo;
	public String deepLinkUrl; // 深度链接
	public String adLogo;
	public int clickType;
	public int isButton;
	public int buttonId;
	public int logoId;
	public int buttonSize;
	public int hideDownloadTip;
	public int isblur;
	public int dTimes;
	public int waitSeconds;
	public int issuona;
	/**
	 * Defaults kept when a response gives no value: noXy 0, noAdNum 5, noAdWait 1.
	 */
	public int noXy = 0;
	public int noAdNum = 5;
	public int noAdWait = 1;
	public boolean isPlayGame;
	public String denyPackages;
	public String havePackages;
	public String videoMd5;
	public int isMute;
	public boolean ishn;
	public long vdeltm;
	/**
	 * Package-private, so only classes in this package can read or fill the rule URLs and words.
	 */
	ArrayList<String> ruleUrls = new ArrayList<String>();
	ArrayList<WordsEntity> words = new ArrayList<WordsEntity>();
	
	/**
	 * Output labels do not always follow field names: trackUrls prints as "kt" and callbackNames
	 * as "cname". Fields such as dTimes, waitSeconds, videoMd5 and isMute are left out.
	 */
	@Override
	public String toString() {
		return "AdEntity{" + "res=" + resCode + ", msg='" + message + '\''
				+ ", adt=" + adType + ", img='" + imageUrl + '\'' + ", title='"
				+ title + '\'' + ", desc='" + description + '\'' + ", txt='"
				+ text + '\'' + ", click=" + clickUrls + ", imp="
				+ impressionUrls + ", act=" + action + ", lpg='" + landingPage
				+ '\'' + ", adw=" + adWidth + ", adh=" + adHeight + ", logo='"
				+ logoUrl + '\'' + ", html='" + html + '\'' + ", icon='"
				+ iconUrl + '\'' + ", vurl='" + videoUrl + '\'' + ", lurl='"
				+ linkUrl + '\'' + ", lpic='" + landingPic + '\''
				+ ", pt="
				+ paramsByType + ", duation=" + duration + ", keep="
				+ keepSeconds + ", vhtml='" + videoHtml + '\''
				+ ", lpgclick=" + landingClickUrls + ", lpgclose="
				+ landingCloseUrls + ", vs=" + videoStartUrls + ", vc="
				+ videoCompleteUrls + ", vi=" + videoImpressionUrls + ", st="
				+ showSeconds + ", pkg='" + packageName + '\''
				+ ", downsucc=" + downloadSuccUrls + ", installsucc="
				+ installSuccUrls + ", kt=" + trackUrls + ", appactive="
				+ appActiveUrls + ", sin=" + sinFlag + ", md5='" + md5 + '\''
				+ ", rpt=" + reportType + ", cname=" + callbackNames
				+ ", iaction='" + installAction + '\'' + ", gotomi=" + gotoMi
				+ ", appname='" + appName + '\'' + ", appicon='" + appIcon
				+ '\'' + ", istouch=" + isTouch + ", hidelogo=" + hideLogo
				+ ", dplink='" + deepLinkUrl + '\'' + ", adlogo='" + adLogo + '\''
				+ ", clktype=" + clickType + ", isplaygame=" + isPlayGame
				+ ", denypkg='" + denyPackages + '\'' + ", havepkg='"
				+ havePackages + '\'' + ", ruleurl=" + ruleUrls + ", words="
				+ words + '}';
	}
}
