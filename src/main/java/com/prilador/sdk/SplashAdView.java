/*
 * Loads one splash ad into a caller's container. The constructor runs init, which signs in and
 * calls requestAd at once. A request is blocked by the config switch, by a shared six-second gap
 * and by RuleManage's frequency check. Otherwise it posts a JSON body with request code 259.
 * onResult checks the package rules, stores the server's limits, builds a WZAdWebView and fills
 * the close-time and logo placeholders. When the page finishes, onAdLoaded shows the ad. Failures
 * go to listener.onAdFailed and usually raise the stored fail count.
 */
package com.prilador.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;

import com.prilador.sdk.animation.SwitchAnimation;
import com.prilador.sdk.animation.SwitchAnimeFactory;
import com.prilador.sdk.api.ErrorCode;
import com.prilador.sdk.api.UniplayAdAPI;
import com.prilador.sdk.rule.AdRuleValidator;
import com.prilador.sdk.basic.RuleManage;
import com.prilador.sdk.net.HttpUtil;
import com.prilador.sdk.net.TaskEntity;
import com.prilador.sdk.utils.SDKLog;
import com.prilador.sdk.utils.SettingsStore;
import com.prilador.sdk.utils.Utils;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 开屏广告
 */
public class SplashAdView implements AdRuleValidator,TaskEntity.TaskCallback{

	private Context context;
	/**
	 * slotId is always "splash". It is used for sign-in, for the request body, for the frequency
	 * check and for the stored per-slot limits.
	 */
	private String appId,slotId = "splash";
	private SplashListener listener;
	private ViewGroup container;
	private AdEntity adEntity;


	private  int adSize;
	private  int closeTime = -1;
	private String logoUrl;
	private SettingsStore store;

	protected  WZAdWebView webView;
	private  AdWebClient webClient;
	/**
	 * Lets the inner SplashWebViewListener reach onAdLoaded on this instance.
	 */
	private SplashAdView self;

	public void resetFlag() {
		Constants.CLOSE_BUTTON = 0x26;
	}

	public SplashAdView(Context context, ViewGroup container, String appId, SplashListener listener) {
		super();
		// init below replaces this application context with the caller's context, and the caller's
		// context is the one kept.
		this.context = context.getApplicationContext();
		this.container = container;
		this.appId = appId;
		this.self = this;
		this.listener = listener;
		adSize =  -1;
		init(context);

	}
	
	
	private void init(Context context) {
		this.context = context;
		store = SettingsStore.getInstance(context);
		Utils.init(context);
		AdManager.getInstance().init(context,appId);
		UniplayAdAPI.getInstance().signIn(context, appId, slotId);
		// The constructor sets adSize to -1 just before calling init, so this branch always runs
		// and the auto size is used.
		if(adSize == -1) {
			adSize = AdSize.getAutoType();
		}

		webClient = new AdWebClient(context);
		webClient.pageListener = new SplashWebViewListener();
		// The request starts inside the constructor. setCloseTime and setLogoUrl therefore only
		// take effect if they are called before the response arrives.
		requestAd();

	}

	public void requestAd() {

		try {
			// If the value is missing or is not a Boolean, the cast or unboxing throws. The catch
			// below then reports PARAMETER_ERR_LIMIT.
			boolean adSwitch = ((Boolean) ConfigureModule.getConfigValue("splash", "adswitch")).booleanValue();
			if(!adSwitch) {
				if(listener != null) {
					listener.onAdFailed("AdSwitch Disable");
				}
				return;
			}

			// AdManager.lastRequestTime is static, so the six-second gap is shared across the SDK.
			// For example, a request at 10,000 ms followed by one at 14,000 ms is rejected,
			// because 4,000 is less than 6,000. abs also rejects times within six seconds earlier
			// than the stored one.
			if(Math.abs(AdManager.lastRequestTime - System.currentTimeMillis()) < 6*1000L) {

				if(listener != null) {
					listener.onAdFailed(ErrorCode.APP_FREQUENCY_LIMIT.getCode());
				}
				return;
			}
			if (store != null && !RuleManage.getInstance().checkFrequency(context, slotId)) {
				// 每小时只请求次数检验。
				if(listener != null) {
					listener.onAdFailed(ErrorCode.NOT_SEND_REQUEST_ONEHOUS_LIMIT.getCode());
				}
				return;
			}
			// The timestamp is set before posting, so a second call is rejected even while this
			// one is pending. An exception later in this method still leaves the timestamp set.
			AdManager.lastRequestTime = System.currentTimeMillis();

			JSONObject jo = new JSONObject();
			jo.put("appid", appId);
			jo.put("slotid", slotId);
			jo.put("vsdk", 50704);
			jo.put("adt", 4);
			jo.put("adw", AdSize.getWidth(adSize));
			jo.put("adh", AdSize.getHeight(adSize));

		    jo.put("chn", ConfigureModule.getConfigValue("", "c").toString());
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			    jo.put("dso", 1);// 屏幕方向 1:landscape,2:portrait
		    } else {
			    jo.put("dso", 2);
			}

			jo.put("device", DeviceInfo.infoJson);

		    jo.put("app", AppInfo.infoJson);
			jo.put("geo", GeoInfo.infoJson);

			//request
			StringEntity se = new StringEntity(jo.toString(), "utf-8");
			// Request code 259 routes the reply to onResult or onError on this object.
			HttpUtil.post("https://api.adserver.example/phone/get.php", se,259,
					new AdParser(), this);
			AdManager.trackRequest();
		} catch (Exception e) {

			if(listener != null) {
				listener.onAdFailed(ErrorCode.PARAMETER_ERR_LIMIT.getCode());
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onResult(Object data) {
		TaskEntity taskEntity = (TaskEntity) data;
		if (taskEntity.requestCode == 259) {
			AdEntity adEntity = (AdEntity) taskEntity.result;
			// A resCode of 0 means an ad was returned. Any other value is reported as AD_NOT_FOUND
			// when a message is present, and as FOUND_AD_ERR otherwise.
			if (adEntity.resCode == 0) {
				if (RuleManage.getInstance().isValid(context,adEntity.denyPackages, adEntity.havePackages,adEntity.ruleUrls)) {

					if (store != null) {
						// A success clears the failure count and time, and stores the server's
						// noAdNum and noAdWait for this slot.
						store.setSplashFailCount(0);
						store.setSplashFailTime("");
						store.setRequestLimit(slotId,adEntity.noAdNum);
						store.setRequestPeriod(slotId,adEntity.noAdWait);
					}

					String adContent = adEntity.html;

					webView = new WZAdWebView(context);
					webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					webView.setAd(adEntity);
					webView.setSplashListener(listener);
					webView.getSettings().setSupportZoom(false);
					webView.setBackgroundColor(Color.TRANSPARENT);
					webView.setWebViewClient(webClient);
					webClient.setAd(adEntity);
					// The close time is filled in first, then the logo. Each step leaves the HTML
					// unchanged while its value is unset (closeTime -1, logoUrl null).
					adContent = replaceAdLogo(logoUrl, replaceCloseTime(closeTime, adContent));
					SDKLog.debug("info", getClass().getName()+"html:"+ adContent);
					webView.loadDataWithBaseURL("", adContent, "text/html","UTF-8", "");
					// onAdLoaded reads adType from this field, so it is assigned in the same call
					// that starts loading the page.
					this.adEntity = adEntity;

					AdManager.trackFetched();
				} else {
					// Clearing the timestamp after a rule rejection or no-fill lets a retry run at
					// once. onError does not clear it.
					AdManager.lastRequestTime = 0;
					if(listener != null) {
						listener.onAdFailed(ErrorCode.PKG_RULE_LIMIT.getCode());
					}
					if (store != null) {
						store.setSplashFailCount(store.getSplashFailCount() + 1);
						store.setSplashFailTime(Utils.formatCurrentTime("yyyy-M-d HH:mm:ss"));
					}
				}
			} else {
				AdManager.lastRequestTime = 0;
				if(listener != null) {
					if(adEntity.message != null && !adEntity.message.isEmpty()) {
						listener.onAdFailed(ErrorCode.AD_NOT_FOUND.getCode());
					} else {
						listener.onAdFailed(ErrorCode.FOUND_AD_ERR.getCode());
					}

				}
				if (store != null) {
					store.setSplashFailCount(store.getSplashFailCount() + 1);
					store.setSplashFailTime(Utils.formatCurrentTime("yyyy-M-d HH:mm:ss"));
				}
			}
		}
	}

	@Override
	public void onError(Object data) {
		// A network failure reports the error message and counts as a failure, but the six-second
		// gap stays in force.
		try {
			TaskEntity taskEntity = (TaskEntity) data;
			if (taskEntity.requestCode == 259) {
				if(listener != null) {
					listener.onAdFailed(taskEntity.error.message);
				}

				if (store != null) {
					store.setSplashFailCount(store.getSplashFailCount() + 1);
					store.setSplashFailTime(Utils.formatCurrentTime("yyyy-M-d HH:mm:ss"));
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public String replaceCloseTime(int closeTime,String adContent) {
		// Only positive values are substituted. For example, 5 replaces every literal
		// "{_CLOSE-TIME_}" with "5".
		if(closeTime != -1 && closeTime > 0) {
			if(adContent.contains("{_CLOSE-TIME_}")) {
				SDKLog.debug("info", getClass().getName()+"replaceHtmlTimeAndLogo-setCloseTiem:"+closeTime);
				adContent = adContent.replace("{_CLOSE-TIME_}", closeTime +"");
			}

		}

		return adContent;
	}

	@Override
	public String replaceAdLogo(String logoUrl,String adContent) {
		// Every literal "{_AD-LOGO_}" is replaced with the URL, but only when the URL is
		// non-empty.
		if(!TextUtils.isEmpty(logoUrl)) {
			if(adContent.contains("{_AD-LOGO_}")) {
				SDKLog.debug("info", getClass().getName()+"replaceHtmlTimeAndLogo-AD_LOGO:"+logoUrl);
				adContent = adContent.replace("{_AD-LOGO_}", logoUrl);
			}
		}

		return adContent;
	}

	public int getVisibility(){
		
		// Returns GONE before an ad has been received, because the web view does not exist yet.
		if(webView != null){
			return webView.getVisibility();
		} else {
			return View.GONE;
		}
	}

	public void setVisibility(int visibility){
		if(webView != null){
			webView.setVisibility(visibility);
		}
	}
	
	public void setCloseTime(int closeTime){
		this.closeTime = closeTime;
	}
	
	public void setLogoUrl(String logoUrl){
		this.logoUrl = logoUrl;
	}
	/**
	 * A no-op listener that is attached to the entrance animation.
	 */
	private class EmptyAnimationListener implements Animation.AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

	}

	private class SplashWebViewListener implements WebViewListener {

		@Override
		public void onClose() {
		}

		@Override
		public void onPageFinished(WebView view) {
			// A finished page load is what triggers showing the ad.
			self.onAdLoaded();
		}

		@Override
		public void onPageStarted(WebView view) {
		}

		@Override
		public void onWebClick(WebView view) {
		}

	}
	
	private void showWithAnimation() {
		// 加载动画
		SwitchAnimation sa = SwitchAnimeFactory.create(68);
		sa.getAnimation(adSize).setAnimationListener(new EmptyAnimationListener());
		webView.setAnimation(sa.getAnimation(adSize));

	}
	
	private void onAdLoaded() {
		try {

			// Clears the container so that it holds only the ad view.
			container.removeAllViews();
			container.addView(webView);
			showWithAnimation();
			container.requestFocus();

			if(listener != null) {
				listener.onAdPresent();
			}
			// For adType 4, message 258 is posted to end the splash after 5000 ms. Other types
			// instead run the page's getShowUrl function.
			if (adEntity.adType == 4) {
				handler.sendEmptyMessageDelayed(258, 5000L);
			} else{
				webView.loadUrl("javascript:getShowUrl()");
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(listener != null) {
				listener.onAdFailed("onLoadAdFinish_AdView Error");
			}
		}
		
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates this object. That
	 * thread must have a Looper for construction to succeed.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 258:
					if(listener != null){
						listener.onAdDismiss();
					}
					break;
			}
		};
	};

	/**
	 * Detaches the web view only. A pending message 258 is not removed, so it can still call
	 * onAdDismiss later.
	 */
	public void remove() {
		try {
			if (container != null && webView != null) {
				container.removeView(webView);
			}
		} catch (Exception e) {

		}

	}
}
