/*
 * Requests, loads and displays an HTML interstitial ad. requestAd runs network, config-switch,
 * throttle, in-flight and frequency checks, then posts a JSON description of device, app and slot;
 * onResult validates the returned AdEntity against package rules and loads its placeholder-filled
 * HTML into a new WZAdWebView. When that page finishes, WebListener marks the ad ready, and show
 * passes the web view to InterstitialAdActivity through a wrapper that sizes it per orientation,
 * then reports impressions. loadAdContent and showInterstitialAd display a supplied AdEntity
 * without requesting. adState, loaded, webView, entity and the shared webClient carry state
 * between these steps.
 */
package com.prilador.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.prilador.sdk.api.ErrorCode;
import com.prilador.sdk.api.UniplayAdAPI;
import com.prilador.sdk.basic.RuleManage;
import com.prilador.sdk.callback.AdRuleValidator;
import com.prilador.sdk.net.HttpUtil;
import com.prilador.sdk.net.TaskEntity;
import com.prilador.sdk.utils.NetworkHelper;
import com.prilador.sdk.utils.ScreenUtils;
import com.prilador.sdk.utils.SDKLog;
import com.prilador.sdk.utils.SettingsStore;
import com.prilador.sdk.utils.Utils;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 插屏广告
 */
public class InterstitialAd implements AdRuleValidator, TaskEntity.TaskCallback {

	/**
	 * Zero means no logo; any other value is read as a drawable, turned into bytes and passed to
	 * the activity under the video_topleft_logo key by every display path.
	 */
	int logoResId = 0;

	/**
	 * adState values: REQUESTING is set only by requestAd once all its checks pass, and it blocks
	 * both another requestAd and show until a callback or page load returns it to IDLE.
	 */
	static final int STATE_IDLE = 0;
	static final int STATE_REQUESTING = 1;
	/**
	 * 广告位ID
	 */
	private String slotId = "interst";
	/**
	 * 应用ID
	 */
	private String appId;
	/**
	 * -1 means not yet chosen; the constructors and init replace it with AdSize.getPhoneType(),
	 * and the result feeds both the requested size and the on-screen sizing math.
	 */
	private int adSize =-1;
	protected int adState;
	protected WZAdWebView webView;
	private String htmlTemplate;

	private boolean loaded;
	private Context context;
	private InterstitialAdListener listener;
	/**
	 * Value substituted for {_CLOSE-TIME_} in the ad HTML; -1, zero or any negative number leaves
	 * the placeholder untouched.
	 */
	private int closeTime = -1;

	/**
	 * Static, so shared by every instance; when true, isReady reports true even if this instance
	 * has not loaded anything.
	 */
	private static boolean globalReady;
	/**
	 * One client per instance, reused by every web view this instance creates, so its pageListener
	 * decides what happens when any later page finishes.
	 */
	private AdWebClient webClient;
	/**
	 * Set only by init; on the listener-based constructors it stays null and the fail-count and
	 * request-limit bookkeeping in onResult and onError is skipped.
	 */
	private SettingsStore adRecord;
	@Override
	public String replaceCloseTime(int time, String adHtml) {
		// Both -1 and other non-positive values are rejected; String.replace swaps every
		// occurrence, so with time 5 each {_CLOSE-TIME_} becomes "5".
		if (time != -1 && time >0 && adHtml.contains("{_CLOSE-TIME_}")) {
			SDKLog.debug("info", this.getClass().getName() + "replaceHtmlTimeAndLogo-setCloseTiem:"+time);
			adHtml = adHtml.replace("{_CLOSE-TIME_}", time+"");
		}
		return adHtml;
	}
	@Override
	public String replaceAdLogo(String logo, String adHtml) {
		// TextUtils.isEmpty covers both null and "", so an unset template leaves the HTML
		// unchanged; otherwise every {_AD-LOGO_} is replaced.
		if (!TextUtils.isEmpty(logo) && adHtml.contains("{_AD-LOGO_}")) {
			SDKLog.debug("info", this.getClass().getName() + "replaceHtmlTimeAndLogo-AD_LOGO:"+logo);
			adHtml = adHtml.replace("{_AD-LOGO_}", logo);
		}
		return adHtml;
	}
	/**
	 * @param closeTime 广告关闭时间
	 * */
	public void setCloseTime(int closeTime) {
		this.closeTime = closeTime;
	}
	/**
	 * @param template 替换 {_AD-LOGO_} 的内容
	 * */
	public void setTemplate(String template) {
		this.htmlTemplate = template;
	}

	/**
	 * Default page listener: a finished page marks this ad loaded and idle and signals onAdReady,
	 * after which show can be called.
	 */
	private class WebListener implements WebViewListener {

		@Override
		public void onPageStarted(WebView view) {}

		@Override
		public void onPageFinished(WebView view) {
			// On the request path this is where a successful request leaves REQUESTING; onResult
			// does not reset adState on success.
			loaded = true;
			adState = STATE_IDLE;
			if (listener != null) {
				listener.onAdReady();
			}
		}

		@Override
		public void onWebClick(WebView view) {
			try {
				SDKLog.debug("onWebViewClick", "111onWebViewClick");

				// setPackage limits the broadcast to the host app's own package, so receivers in
				// other apps do not get it.
				Intent intent = new Intent();
				intent.setAction("com.prilador.sdk.clocseInterstitialAdActivity");
				intent.setPackage(context.getPackageName());
				context.sendBroadcast(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public InterstitialAd() {
		super();
	}
	private AdEntity entity;
	/**
	 * @param listener 广告插屏监听
	 * */
	public InterstitialAd(Context context , InterstitialAdListener listener) {
		// Does not call init: appId and adRecord stay null, AdManager and Utils are not
		// initialised here and no sign-in happens.
		super();
		this.context = context;
		this.listener = listener;
		this.context = context;
		// adSize is always -1 at this point because of its field initialiser, so the phone-type
		// size is always picked.
		if(adSize ==-1){
			adSize = AdSize.getPhoneType();
		}
		webClient = new AdWebClient(context);
		webClient.pageListener = new WebListener();
		// An offline device only gets the error callback; the object is still built, and requestAd
		// repeats the check later.
		if(!NetworkHelper.getInstance(context).isConnected()){
			if (listener != null) {
				listener.onAdError("Network Error");
			}
			return;
		}
		
	}

	public InterstitialAd(Context context, String appId) {
		// init runs before any setListener call, so its network-error branch finds listener null
		// and only skips sign-in.
		init(context, appId);
	}

	private void init(Context context, String appId) {
		SDKLog.debug(this.getClass().getName() ,"-init-");
		this.context = context;
		adRecord = SettingsStore.getInstance(context);
		if(adSize ==-1){
			adSize = AdSize.getPhoneType();
		}
		// Normalised copy used in the request JSON, e.g. " AbC 12 " becomes "abc12";
		// AdManager.init and signIn below receive the argument unchanged.
		this.appId =appId.replace(" ", "").toLowerCase();
		AdManager.getInstance().init(context, appId);
		webClient = new AdWebClient(context);

		webClient.pageListener = new WebListener();

		Utils.init(context);
        if(!NetworkHelper.getInstance(context).isConnected()){
            if (listener != null) {
                listener.onAdError("Network Error");
            }
            return;
        }
		UniplayAdAPI.getInstance().signIn(context,appId,slotId);
	}

    public void initConstants() {
        // Writes a static shared by the whole SDK, so it affects every ad shown afterwards, not
        // just this instance.
        Constants.CLOSE_BUTTON = 38;
    }

	/**
	 * @return 是否已经加载完成
	 * */
	public boolean isReady() {
		
		// globalReady wins over the instance flag; otherwise loaded is true only between a
		// finished page under WebListener and the next requestAd or display call.
		if (globalReady) {
			return globalReady;
		}
		return loaded;
	}

	/**
	 * 设置插屏监听接口
	 * */
	public void setListener(InterstitialAdListener listener) {
		this.listener = listener;
	}
	/**
	 * 设置广告插屏顶部图片Id
	 *  R.drawable.*
	 * */
	public void setLogoResId(int resId) {
		this.logoResId = resId;
	}
	/**
	 * 加载广告内容，页面加载完成后直接展示插屏
	 * @param context
	 * @param ad
	 */
	public  void loadAdContent(final Context context ,final AdEntity ad) {
		// Any failure while building or loading, including a null ad, is reported as
		// PARAMETER_ERR_LIMIT.
		try {
			String adHtml = ad.html;
			webView = new WZAdWebView(context);
			webView.setAd(ad);
			// Replaces the shared client's listener, so this page's finish launches the activity
			// at once instead of signalling onAdReady; later loads through webClient on this
			// instance also use this listener.
			webClient.pageListener = new WebViewListener() {

				@Override
				public void onPageFinished(WebView web) {
					AdActivityContentWrapper wrapper = new AdActivityContentWrapper() {
						@Override
						public View createView(Activity activity) {
							return webView;
						}

						@Override
						public ViewGroup.LayoutParams createLayoutParams() {
							try {
								int orientation = InterstitialAd.this.context.getResources().getConfiguration().orientation;
								// Landscape: the shorter screen side minus 55 px becomes the width
								// and the height keeps the ad's aspect ratio; e.g. a 1920x1080
								// screen and a 600x500 size give width 1025, scale 1.708 and
								// height 854.
								if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
									DisplayMetrics dm = InterstitialAd.this.context.getResources().getDisplayMetrics();
									int width = dm.widthPixels;
									int height = dm.heightPixels;
									if (width >= height) {
										width = dm.heightPixels - 55;
										float scale = Float.valueOf(width) / Float.valueOf(AdSize.getWidth(adSize));
										height = (int) (AdSize.getHeight(adSize)* scale);
									} else {
										width = dm.widthPixels - 55;
										float scale = Float.valueOf(width) / Float.valueOf(AdSize.getWidth(adSize));
										height = (int) (AdSize.getHeight(adSize)* scale);
									}

									SDKLog.debug("AdActivityContentWrapper", " " + width + " " + height +" width "+dm.widthPixels +" "+ dm.heightPixels+" ");
									return new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
								}

								// Portrait: the size is scaled from dp by density and shrunk only
								// if wider than the screen; e.g. 320x480 at density 3.5 is 1120
								// px, over a 1080 px screen, so width becomes 1070, scale 3.344
								// and height 1605.
								if (orientation == Configuration.ORIENTATION_PORTRAIT) {
									DisplayMetrics dm = InterstitialAd.this.context.getResources().getDisplayMetrics();
									float density = InterstitialAd.this.context.getResources().getDisplayMetrics().density;
									int width = (int) ((AdSize.getWidth(adSize) * density));
									int height = (int) ((AdSize.getHeight(adSize) * density));
									if (width > dm.widthPixels) {
										int bswidth = dm.widthPixels - 10;
										float scale = Float.valueOf(bswidth) / Float.valueOf(AdSize.getWidth(adSize));
										width = bswidth;
										height = (int) (AdSize.getHeight(adSize)* scale);
									}

									SDKLog.debug("AdActivityContentWrapper", " " + width + " " + height);
									return new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
								}

							} catch (Exception e) {
								e.printStackTrace();
								SDKLog.debug("AdActivityContentWrapper", e.getMessage());
							}
							// Reached for any other orientation value or after an exception,
							// leaving sizing to the wrapper's default.
							return super.createLayoutParams();
						}
						@Override
						public void onDetached() {
							// Closing is reported when the activity detaches the view; on this
							// path the listener receives no onAdReady or onAdShow.
							super.onDetached();
							if (listener != null) {
								listener.onAdClose();
							}
						}

						@Override
						public void release() {}
					};
					Bundle metaData = new Bundle();
					if (logoResId != 0) {
						metaData.putByteArray("video_topleft_logo", PicUtils.bitmapToBytes(PicUtils.drawableToBitmap(context.getResources().getDrawable(logoResId))));
					}
					// launch takes a Context rather than an Activity, and impressions are reported
					// as soon as the activity is launched, without waiting for show.
					InterstitialAdActivity.launch(context, wrapper, metaData);
					reportImpressions();

				}

				@Override
				public void onWebClick(WebView web) {
					// Unlike WebListener, a click here only logs and sends no broadcast.
					SDKLog.debug("onWebViewClick", "222frontWebView-onWebViewClick");

				}

				@Override
				public void onPageStarted(WebView web) {

				}
			};
			webView.getSettings().setSupportZoom(false);
			webView.setBackgroundColor(0x00000000);
			webView.setWebViewClient(webClient);
			webClient.setAd(ad);
			// Placeholders are filled before loading: close time first, then the template in place
			// of the logo marker.
			adHtml = replaceCloseTime(closeTime, adHtml);
			adHtml = replaceAdLogo(htmlTemplate,adHtml);
			webView.loadDataWithBaseURL("", adHtml, "text/html", "UTF-8", "");
			// reportImpressions reads this entity's impression URLs when the page finishes.
			entity = ad;
		} catch (Throwable e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onAdError(ErrorCode.PARAMETER_ERR_LIMIT.getCode());
			}
		}
	}
	/**
	 * 请求广告
	 * */
	public void requestAd() {
        try {
            // Checks run in this order and each failure returns before any state changes, so a
            // rejected call never sets lastRequestTime or REQUESTING.
            if(!NetworkHelper.getInstance(context).isConnected()){
                if (listener != null) {
                    listener.onAdError("Network Error");
                }
                SDKLog.debug(this.getClass().getName() ,"isConnected:");
                return;
            }

            // The cast unboxes the config value; a null or non-Boolean value throws and is
            // reported through the catch as PARAMETER_ERR_LIMIT.
            if (!(boolean) ConfigureModule.getConfigValue("interst", "adswitch")){
                if (listener != null) {
                    listener.onAdError("Adswitch Disable");
                }
                SDKLog.debug(this.getClass().getName() ,"getConfigureData:");
                return;
            }

            // Throttle shared by all instances through AdManager: with the last request at t and
            // now at t+5000 ms, 5000 < 6000 rejects the call; abs also rejects a stored time that
            // lies ahead of the clock.
            if(Math.abs(AdManager.lastRequestTime- System.currentTimeMillis())<6000){
                if (listener != null) {
                    listener.onAdError(ErrorCode.APP_FREQUENCY_LIMIT.getCode());
                }
                SDKLog.debug(this.getClass().getName() ,"\u8bf7\u6c42\u592a\u9891\u7e41:");
                return;
            }
            // One request per instance at a time; the flag is cleared by onResult failures,
            // onError, WebListener's page finish or the catch below.
            if (adState == STATE_REQUESTING) {
                if (listener != null) {
                    listener.onAdError(ErrorCode.REQUEST_STATE_LIMIT.getCode());
                }
                SDKLog.debug(this.getClass().getName() ,"adViewState:"+adState);
                return;
            }

            // Per-slot limits are decided by RuleManage; onResult stores the server's noAdNum and
            // noAdWait for this slot through adRecord.
            if(!RuleManage.getInstance().checkFrequency(context,slotId)){
                if (listener != null) {
                    listener.onAdError(ErrorCode.NOT_SEND_REQUEST_ONEHOUS_LIMIT.getCode());
                }
                return;
            }

            // Set only after every check passes; since this happens before building the JSON, a
            // failure below still starts the six-second throttle.
            AdManager.lastRequestTime = System.currentTimeMillis();
            loaded = false;
            adState = STATE_REQUESTING;

            JSONObject json = new JSONObject();
            json.put("appid", appId);
            json.put("slotid", slotId);
            json.put("vsdk", 50704);
            //1 插屏
            json.put("adt", 1);
            json.put("adw", AdSize.getWidth(adSize));
            json.put("adh", AdSize.getHeight(adSize));
            // A null config value makes toString throw, which the catch reports as
            // PARAMETER_ERR_LIMIT.
            json.put("chn", ConfigureModule.getConfigValue("", "c").toString());

            //订单方向 1横 2竖
            if (context.getResources().getConfiguration().orientation ==Configuration.ORIENTATION_LANDSCAPE) {
                json.put("dso", 1);
            } else {
                // Any non-landscape value, including an undefined orientation, is sent as 2.
                json.put("dso", 2);
            }

            //手机
            json.put("device", DeviceInfo.infoJson);
            //应用
            json.put("app", AppInfo.infoJson);
            //地理位置
            json.put("geo", GeoInfo.infoJson);
            SDKLog.debug("InterstitialAd", "loadInterstitialAd "+ json.toString());
            // Request code 259 tags this call so onResult and onError act only on its outcome,
            // where task.result is expected to be an AdEntity.
            HttpUtil.post("https://api.adserver.example/phone/get.php", new StringEntity(
                            json.toString(), "utf-8"),
                    259,
                    new AdParser(), InterstitialAd.this);
            AdManager.trackRequest();
        }catch (Throwable e){
            e.printStackTrace();
            // Resetting to IDLE keeps a failed build from blocking later calls with
            // REQUEST_STATE_LIMIT, though lastRequestTime may already hold this attempt.
            adState = STATE_IDLE;
            if (listener != null) {
                listener.onAdError(ErrorCode.PARAMETER_ERR_LIMIT.getCode());
            }
            return;
        }
	}

	private void reportImpressions() {
		
		try {
			SDKLog.debug("info", "--imp上报--");
			// A null entity or impression list throws and is swallowed here, so nothing is
			// reported; each URL is sent with code 257, which onResult and onError ignore because
			// they only act on 259.
			for (String url :entity.impressionUrls) {
				SDKLog.debug("info", "--imp_url--"+url);
				HttpUtil.sendRequest(url,	257,	new ClickParser(), this);
			}
			// The list is also kept in a static field shared by the SDK.
			Constants.impressionList = entity.impressionUrls;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public  void show(Activity activity) {
		// Returns silently while a request is in flight; loaded is not checked, so the wrapper
		// hands over whatever webView currently holds.
		if (adState == STATE_REQUESTING) {
			return;
		}
		contentWrapper = new AdActivityContentWrapper() {

			@Override
			public View createView(Activity activity) {
				return webView;
			}

			@Override
			public ViewGroup.LayoutParams createLayoutParams() {
				try {
					int orientation = context.getResources().getConfiguration().orientation;
					
					// Same sizing rules as in loadAdContent: landscape fits the shorter side minus
					// 55 px, portrait scales dp by density and shrinks to screen width minus 10
					// px.
					if (orientation == Configuration.ORIENTATION_LANDSCAPE) {// 横屏
						
						DisplayMetrics dm = context.getResources().getDisplayMetrics();  
						int width = dm.widthPixels;
						int height = dm.heightPixels;
						if(width >=height){
							 width = dm.heightPixels-55;
							 float scale = Float.valueOf(width)/Float.valueOf(AdSize.getWidth(adSize));
							  height = (int)(AdSize.getHeight(adSize)*scale);
						}else{
							 width = dm.widthPixels-55;
							 float scale = Float.valueOf(width)/Float.valueOf(AdSize.getWidth(adSize));
							  height = (int)(AdSize.getHeight(adSize)*scale);
						}
						SDKLog.debug("AdActivityContentWrapper", " "+width +" "+height +" width "+dm.widthPixels +" "+ dm.heightPixels+" ");
						return new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
					}

					if (orientation == Configuration.ORIENTATION_PORTRAIT) {//竖屏
						DisplayMetrics dm = context.getResources().getDisplayMetrics();  
						float density = context.getResources().getDisplayMetrics().density;
						int width = (int) (AdSize.getWidth(adSize) * density);
						int height = (int) (AdSize.getHeight(adSize) * density);
						if(width >dm.widthPixels){
							 int bswidth = dm.widthPixels-10;
							  float scale = Float.valueOf(bswidth)/Float.valueOf(AdSize.getWidth(adSize));
							  width = bswidth;
							  height = (int)(AdSize.getHeight(adSize)*scale);
						}
						
						SDKLog.debug("AdActivityContentWrapper", " "+width +" "+height);
						return new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					SDKLog.debug("AdActivityContentWrapper",e.getMessage());
				}
				return super.createLayoutParams();
			}

			@Override
			public void release() {
			}

			@Override
			public void onDetached() {
				// onAdClose follows the activity removing the view, not the call to show.
				super.onDetached();
				if (listener != null) {
					listener.onAdClose();
				}
			}
		};
		Bundle metaData = new Bundle();
		if (logoResId != 0) {
			metaData.putByteArray("video_topleft_logo", PicUtils.bitmapToBytes(PicUtils.drawableToBitmap(context.getResources().getDrawable(logoResId))));
		}

		// Impressions and the show count are recorded as soon as the activity is started, and
		// loaded is cleared so isReady turns false until another page finishes.
		InterstitialAdActivity.startAd(activity, contentWrapper, metaData);
		reportImpressions();
		AdManager.trackShow();
		loaded = false;
		if (listener != null) {
			listener.onAdShow();
		}

	}

	private AdActivityContentWrapper contentWrapper;

	/**
	 * 按 appid 回调的插屏 (视频广告的html素材)
	 */
	public InterstitialAd(Context context, final String appId, final InterstitialAdStateListener stateListener) {
		// Delegates to the listener constructor, so init is not run; each callback is forwarded
		// with the appId captured here.
		this(context, new InterstitialAdListener() {
			@Override public void onAdReady() { stateListener.onInterstitialAdReady(appId); }
			@Override public void onAdError(String reason) { stateListener.onInterstitialAdFailed(reason, appId); }
			@Override public void onAdShow() { stateListener.onInterstitialAdShow(appId); }
			@Override public void onAdClose() { stateListener.onInterstitialAdClose(appId); }
			@Override public void onWebClick() { stateListener.onInterstitialAdClick(appId); }
		});
	}

	public void showInterstitialAd(Activity activity, AdEntity ad, String appId) {
		// appId is not used; this behaves like the two-argument form.
		showInterstitialAd(activity, ad);
	}

	/**
	 * Builds and shows in one step: the HTML load starts, then the activity starts right away
	 * without waiting for the page to finish. The web view gets the listener and the client's
	 * current pageListener directly.
	 */
	public void showInterstitialAd(Activity activity,AdEntity ad) {
		String adHtml = ad.html;
		webView = new WZAdWebView(context);
		webView.setAd(ad);
		webView.getSettings().setSupportZoom(false);
		webView.setBackgroundColor(0x00000000);
		webView.setWebViewClient(webClient);
		webView.setInterstitialAdListener(listener);
		webView.setWebClick(webClient.pageListener);
		webClient.setAd(ad);
		adHtml = replaceCloseTime(closeTime, adHtml);
		adHtml = replaceAdLogo(htmlTemplate,adHtml);
		webView.loadDataWithBaseURL("", adHtml, "text/html", "UTF-8", "");
		entity = ad;
		// This path bypasses requestAd and onResult, so fetch and show are both counted here.
		AdManager.trackFetched();
		contentWrapper = new AdActivityContentWrapper() {

			@Override
			public View createView(Activity activity) {
				return webView;
			}

			@Override
			public ViewGroup.LayoutParams createLayoutParams() {
				try {
					int orientation = context.getResources().getConfiguration().orientation;

					if (orientation == Configuration.ORIENTATION_LANDSCAPE) {// 横屏

						DisplayMetrics dm = context.getResources().getDisplayMetrics();
						int width = dm.widthPixels;
						int height = dm.heightPixels;
						if(width >=height){
							 width = dm.heightPixels-55;
							 float scale = Float.valueOf(width)/Float.valueOf(AdSize.getWidth(adSize));
							  height = (int)(AdSize.getHeight(adSize)*scale);
						}else{
							 width = dm.widthPixels-55;
							 float scale = Float.valueOf(width)/Float.valueOf(AdSize.getWidth(adSize));
							  height = (int)(AdSize.getHeight(adSize)*scale);
						}

						// Overrides apply in order: a positive server size replaces the computed
						// one, then videoInterstitialFull == 0 replaces both with the full screen,
						// so the full-screen flag wins in landscape.
						if(ad.adWidth >0 && ad.adHeight >0){
							width = ad.adWidth;
							height = ad.adHeight;
						}

						if(Constants.videoInterstitialFull ==0){
							width = ScreenUtils.getScreenWidth(context);
							height = ScreenUtils.getScreenHeight(context);
						}

						SDKLog.debug("AdActivityContentWrapper", " "+width +" "+height +" width "+dm.widthPixels +" "+ dm.heightPixels+" ");
						return new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
					}

					if (orientation == Configuration.ORIENTATION_PORTRAIT) {//竖屏
						DisplayMetrics dm = context.getResources().getDisplayMetrics();
						float density = context.getResources().getDisplayMetrics().density;
						int width = (int) (AdSize.getWidth(adSize) * density);
						int height = (int) (AdSize.getHeight(adSize) * density);
						if(width >dm.widthPixels){
							int bswidth = dm.widthPixels-10;
							float scale = Float.valueOf(bswidth)/Float.valueOf(AdSize.getWidth(adSize));
							width = bswidth;
							height = (int)(AdSize.getHeight(adSize)*scale);
						}

						// In portrait only the server size can override; the full-screen flag is
						// ignored.
						if(ad.adWidth >0 && ad.adHeight >0){
							width = ad.adWidth;
							height = ad.adHeight;
						}

						SDKLog.debug("AdActivityContentWrapper", " "+width +" "+height);
						return new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
					}

				} catch (Exception e) {
					e.printStackTrace();
					SDKLog.debug("AdActivityContentWrapper",e.getMessage());
				}
				return super.createLayoutParams();
			}

			@Override
			public void release() {
			}

			@Override
			public void onDetached() {
				super.onDetached();
				if (listener != null) {
					listener.onAdClose();
				}
			}
		};
		Bundle metaData = new Bundle();
		if (logoResId != 0) {
			metaData.putByteArray("video_topleft_logo", PicUtils.bitmapToBytes(PicUtils.drawableToBitmap(context.getResources().getDrawable(logoResId))));
		}

		// The activity receives the raw server values, including zero or negative sizes that the
		// layout code above ignores.
		metaData.putInt("adw", ad.adWidth);
		metaData.putInt("adh", ad.adHeight);
		metaData.putInt("waitsec", ad.waitSeconds);
		metaData.putInt("noxy", ad.noXy);
		// The full-screen flag is added only in landscape with videoInterstitialFull at 0,
		// matching the landscape branch of createLayoutParams.
		if(context.getResources().getConfiguration().orientation ==Configuration.ORIENTATION_LANDSCAPE && Constants.videoInterstitialFull ==0){
			metaData.putBoolean("video_interstitia_full",true);
		}
		InterstitialAdActivity.startAd(activity, contentWrapper, metaData);
		reportImpressions();
		AdManager.trackShow();
		loaded = false;
		if (listener != null) {
			listener.onAdShow();
		}

	}


    @Override
    public void onResult(Object result) {
        // Only the ad request (code 259) is handled; impression calls sent with code 257 also
        // reach this callback and are ignored.
        TaskEntity task = (TaskEntity) result;
        if (task.requestCode == 259) {
            AdEntity ad = (AdEntity) task.result;
            // resCode 0 means the server returned an ad; anything else is a failure.
            if (ad.resCode == 0) {

                // The ad is accepted only if RuleManage.isValid passes for its deny and required
                // package lists and rule URLs.
                if (RuleManage.getInstance().isValid(context, ad.denyPackages, ad.havePackages, ad.ruleUrls)) {
                    // A valid ad clears the failure streak and stores the server's request limit
                    // and period for this slot.
                    if (adRecord != null) {
                        adRecord.setInterstitialFailCount(0);
                        adRecord.setInterstitialFailTime("");
                        adRecord.setRequestLimit(slotId, ad.noAdNum);
                        adRecord.setRequestPeriod(slotId, ad.noAdWait);
                    }

                    // Nothing in this branch resets adState; in the shown code
                    // WebListener.onPageFinished is what returns it to IDLE.
                    String adHtml = ad.html;
                    webView = new WZAdWebView(context);
                    webView.setAd(ad);
                    webView.getSettings().setSupportZoom(false);
                    webView.setBackgroundColor(0x00000000);
                    webView.setWebViewClient(webClient);
                    webView.setInterstitialAdListener(listener);
                    webClient.setAd(ad);
                    webView.setWebClick(webClient.pageListener);
                    adHtml = replaceCloseTime(closeTime, adHtml);
                    adHtml = replaceAdLogo(htmlTemplate, adHtml);
                    webView.loadDataWithBaseURL("", adHtml, "text/html", "UTF-8", "");

                    entity = ad;
                    AdManager.trackFetched();
                } else {
                    // State is reset before the listener runs, so a retry from inside onAdError
                    // passes the in-flight check, though the six-second throttle still applies.
                    adState = STATE_IDLE;
                    if (listener != null) {
                        listener.onAdError(ErrorCode.PKG_RULE_LIMIT.getCode());
                    }
                    if (adRecord != null) {
                        // The failure streak grows by one and the time is stamped with a pattern
                        // whose month and day are not zero-padded.
                        adRecord.setInterstitialFailCount(adRecord.getInterstitialFailCount() + 1);
                        adRecord.setInterstitialFailTime(Utils.formatCurrentTime("yyyy-M-d HH:mm:ss"));
                    }
                }

            } else {
                adState = STATE_IDLE;
                if (listener != null) {
                    //服务器返回数据有误
                    if (ad.message == null || ad.message.isEmpty()) {
                        // An empty or missing message maps to FOUND_AD_ERR and any message to
                        // AD_NOT_FOUND; the message text itself is not passed on.
                        listener.onAdError(ErrorCode.FOUND_AD_ERR.getCode());
                    } else {
                        listener.onAdError(ErrorCode.AD_NOT_FOUND.getCode());
                    }
                }
                if (adRecord != null) {
                    adRecord.setInterstitialFailCount(adRecord.getInterstitialFailCount() + 1);
                    adRecord.setInterstitialFailTime(Utils.formatCurrentTime("yyyy-M-d HH:mm:ss"));
                }

            }
        }
    }

    @Override
    public void onError(Object error) {
        try {
            // toString runs before the cast, so a null or non-TaskEntity error throws; the catch
            // swallows it and adState is left unchanged.
            SDKLog.debug("InterstitialAd", "onError " + error.toString());
            TaskEntity task = (TaskEntity) error;
            if (task.requestCode == 259) {
                if (listener != null) {
                    // Unlike onResult, the listener runs before adState returns to IDLE, so a
                    // requestAd made inside onAdError is rejected with REQUEST_STATE_LIMIT.
                    listener.onAdError(task.error.message);
                }
                adState = STATE_IDLE;
                if (adRecord != null) {
                    adRecord.setInterstitialFailCount(adRecord.getInterstitialFailCount() + 1);
                    adRecord.setInterstitialFailTime(Utils.formatCurrentTime("yyyy-M-d HH:mm:ss"));

                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
