/*
 * Bridges the ad page's JavaScript to native click handling, impression reporting and splash
 * callbacks. setShowUrl splits impression URLs joined by "@@", filters them against
 * Constants.impressionList and sends each one through HttpUtil. adWebClick stores the click data,
 * notifies the optional listeners and calls dispatchClick. When clickType is 1, dispatchClick
 * first requests the landing page with request code 263 and reaches openAd from onResult or
 * onError. Otherwise it calls openAd at once. openAd puts the touch coordinates from setClickPoint
 * into the landing page, then picks a download, app launch, deep link, system view or AdActivity
 * path from adEntity.action.
 */
package com.prilador.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.prilador.sdk.entity.GdtEntity;
import com.prilador.sdk.net.HttpUtil;
import com.prilador.sdk.net.TaskEntity;
import com.prilador.sdk.parser.GdtParser;
import com.prilador.sdk.utils.AppUtils;
import com.prilador.sdk.utils.DatabaseUtils;
import com.prilador.sdk.utils.Record;
import com.prilador.sdk.utils.SDKLog;
import com.prilador.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class JavaScriptInterface implements TaskEntity.TaskCallback {

	/**
	 * The ad every click path reads. setAd must be called before any click, because dispatchClick
	 * dereferences it with no null check. onResult rewrites its URL lists and landingPage in
	 * place.
	 */
	private AdEntity adEntity;

	/**
	 * Assigned when DownloadService binds through serviceConnection, and set back to null on
	 * disconnect.
	 */
	private DownloadService.DownloadBinder downloadBinder;
	private Context context;
	private AdClickListener adClickListener;
	private SplashListener splashListener;
	private WebClickListener webClickListener;
	private ShowUrlListener showUrlListener;
	private AdEventListener eventListener;
	/**
	 * Raw click data from the last adWebClick. It is kept in a field so that the asynchronous
	 * onResult and onError can reopen the ad with it after request 263 returns.
	 */
	private String clickUrl;
	public JavaScriptInterface(Context context) {
		this.context = context;

	}

	public void setShowUrlListener(ShowUrlListener callback) {
		this.showUrlListener = callback;
	}

	public void setAdClickListener(AdClickListener adClickListener) {
		this.adClickListener = adClickListener;
	}

	public void setSplashListener(SplashListener splashListener) {
		this.splashListener = splashListener;
	}

	public void setWebClickListener(WebClickListener webClickListener) {
		this.webClickListener = webClickListener;
	}

	public void setEventListener(AdEventListener eventListener) {
		this.eventListener = eventListener;
	}

	public void setAd(AdEntity adEntity) {
		this.adEntity = adEntity;
	}

	@JavascriptInterface
	public void setShowUrl(String showUrl) {
		SDKLog.debug("JavaScriptInterface--------->", "setShowUrl " + showUrl);
		try {
			ArrayList<String> showList = new ArrayList<String>();
			StringTokenizer st_show = new StringTokenizer(showUrl, "@@");
			while (st_show.hasMoreTokens()) {
				showList.add(st_show.nextToken());
			}

			SDKLog.debug("info", "JavaScriptInterface--------->"
					+ "过滤前showList.size " + showList.size());
			// The sizes logged before and after show how many URLs Utils.filterUrls removed
			// against Constants.impressionList.
			showList = Utils.filterUrls(showList, Constants.impressionList);
			SDKLog.debug("info", "JavaScriptInterface--------->"
					+ "过滤后showList.size " + showList.size());
			reportShowUrls(showList);

		} catch (Exception e) {
		}

	}
	/**
	 * Bound with BIND_AUTO_CREATE in each download branch, right after startService, so the
	 * service is both started and bound.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			downloadBinder = (DownloadService.DownloadBinder) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			downloadBinder = null;
		}

	};

	private long lastClickTime = 0l;
	/**
	 * The listeners are each optional and are notified in a fixed order (ad click, splash, web
	 * click) before any navigation happens.
	 */
	@JavascriptInterface
	public void adWebClick(String clickData) {
		this.clickUrl = clickData;
		SDKLog.debug("JavaScriptInterface--------->", "adWebClick " + clickData);
		if (adClickListener != null) {
			adClickListener.onAdClick();
		}

		if (splashListener != null) {
			splashListener.onAdClick();
		}

		if (webClickListener != null) {
			webClickListener.onWebClick();
		}
		dispatchClick(clickData);

	}

	/**
	 * With clickType 1 the path is asynchronous: the reply for request code 263 comes back to this
	 * object's onResult or onError, and both of those call openAd. Any other clickType opens the
	 * ad immediately with the given data.
	 */
	private void dispatchClick(String clickUrl) {

		SDKLog.debug("clktype", "ad.clktype ----:"+adEntity.clickType);
		if (adEntity.clickType == 1) {
			HttpUtil.sendRequest(adEntity.landingPage, 263, new GdtParser(), this);
		} else {
			openAd(clickUrl);
		}
	}
	/**
	 * All four coordinates default to -999 until setClickPoint is called. In that case
	 * replacePoints writes "-999.0" into the URL.
	 */
	private float downX = -999,downY = -999,upX = -999,upY = -999;
	/*
	 * 打开广告
	 */
	private void openAd(String clickData) {

		try {
			// The result is stored back into landingPage, so the placeholders are replaced on the
			// first call. A later openAd on the same ad finds none left.
			adEntity.landingPage = replacePoints(adEntity.landingPage);

			// The deep link branch breaks out of this labelled block after a successful launch.
			// This skips the download and AdActivity fallbacks but still reaches the click
			// reporting below.
			openIntent:
			if (adEntity.action == 2) {
				// For action 2, only a landingPage that ends in ".apk", or that
				// Utils.isDownloadUrl accepts, is downloaded. Anything else opens in AdActivity.
				if (adEntity.landingPage.endsWith(".apk")
						|| Utils.isDownloadUrl(adEntity.landingPage)) {
					// The saved record's id goes into the "id" extra together with action "b".
					// This is how DownloadService receives the ad data that saveRecord wrote.
					long id = saveRecord(adEntity);
					Intent downloadIntent = new Intent(context.getApplicationContext(),DownloadService.class);
					downloadIntent.putExtra("action", "b");
					downloadIntent.putExtra("id", id);
					downloadIntent.putExtra("dtimes",adEntity.dTimes);

					context.getApplicationContext().startService(downloadIntent);
					context.getApplicationContext().bindService(downloadIntent, serviceConnection,Context.BIND_AUTO_CREATE);
					Utils.showToast(context, "正在下载中...请稍候!");
				} else {
					Intent activityIntent = new Intent(context,AdActivity.class);
					activityIntent.putExtra("url", adEntity.landingPage);
					activityIntent.putExtra("dtimes",adEntity.dTimes);
					if (!TextUtils.isEmpty(adEntity.deepLinkUrl)) {
						activityIntent.putExtra("dplink", adEntity.deepLinkUrl);
					}

					// The lists are checked with isEmpty, so the parser must leave them non-null.
					// Empty lists are simply not passed as extras.
					if (!adEntity.downloadSuccUrls.isEmpty()) {
						activityIntent.putExtra("downsucc ",adEntity.downloadSuccUrls);
					}
					if (!adEntity.installSuccUrls.isEmpty()) {
						activityIntent.putExtra("installsucc",adEntity.installSuccUrls);
					}
					if (!adEntity.appActiveUrls.isEmpty()) {
						activityIntent.putExtra("appactive",adEntity.appActiveUrls);
					}
					context.startActivity(activityIntent);

				}
			} else if (adEntity.action == 3) {
				// For action 3, the app is launched if it is already installed. Otherwise its
				// package is downloaded the same way as an action 2 download.
				if (AppUtils.isAppInstalled(context, adEntity.packageName)) {
					Intent intent = context.getPackageManager().getLaunchIntentForPackage(adEntity.packageName);
					// NEW_TASK is required because the context may not be an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				} else {
					long id = saveRecord(adEntity);
					Intent downloadIntent = new Intent(context.getApplicationContext(),DownloadService.class);
					downloadIntent.putExtra("action", "b");
					downloadIntent.putExtra("id", id);
					downloadIntent.putExtra("dtimes",adEntity.dTimes);

					context.getApplicationContext().startService(downloadIntent);
					context.getApplicationContext().bindService(downloadIntent, serviceConnection,Context.BIND_AUTO_CREATE);
					Utils.showToast(context, "正在下载中...请稍候!");
				}
			} else if (adEntity.action == 4) {
				// For action 4, landingPage is handed to the system as an ACTION_VIEW intent.
				Intent i = new Intent();
				i.setAction("android.intent.action.VIEW");
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setData(Uri.parse(adEntity.landingPage));
				context.startActivity(i);
			} else {
				// For any other action, the deep link is tried first, and only when
				// Utils.deviceCanHandleIntent reports that something can handle it.
				if (!TextUtils.isEmpty(adEntity.deepLinkUrl)) {
					Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(adEntity.deepLinkUrl));
					if (Utils.deviceCanHandleIntent(context, i)) {
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						context.startActivity(i);
						break openIntent;
					}
				}

				if (adEntity.landingPage.endsWith("apk")
						|| adEntity.landingPage.contains(".apk")
						|| Utils.isDownloadUrl(adEntity.landingPage)) {
					long id = saveRecord(adEntity);
					Intent downloadIntent = new Intent(context.getApplicationContext(),DownloadService.class);
					downloadIntent.putExtra("action", "b");
					downloadIntent.putExtra("id", id);
					downloadIntent.putExtra("dtimes",adEntity.dTimes);

					context.getApplicationContext().startService(downloadIntent);
					context.getApplicationContext().bindService(downloadIntent, serviceConnection,Context.BIND_AUTO_CREATE);
					Utils.showToast(context, "正在下载中...请稍候!");

				} else {

					Intent activityIntent = new Intent(context, AdActivity.class);
					if (!TextUtils.isEmpty(adEntity.deepLinkUrl)) {
						activityIntent.putExtra("dplink",adEntity.deepLinkUrl);
					}

					activityIntent.putExtra("dtimes",adEntity.dTimes);

					activityIntent.putExtra("url",adEntity.landingPage);
					// The "st" and "kt" extras are only passed to AdActivity in this branch. "kt"
					// is added only when trackUrls is non-empty.
					activityIntent.putExtra("st",adEntity.showSeconds);
					if (adEntity.trackUrls.size()> 0) {
						activityIntent.putExtra("kt",adEntity.trackUrls);
					}


			        if (!adEntity.downloadSuccUrls.isEmpty()) {
						activityIntent.putExtra("downsucc ",adEntity.downloadSuccUrls);
					}
					if (!adEntity.installSuccUrls.isEmpty()) {
						activityIntent.putExtra("installsucc",adEntity.installSuccUrls);
					}
					if (!adEntity.appActiveUrls.isEmpty()) {
						activityIntent.putExtra("appactive",adEntity.appActiveUrls);
					}
					context.startActivity(activityIntent);
			}
			}

			// This is reached after any branch that did not throw. clickData is split on '@' just
			// as in setShowUrl, and the pieces are passed to reportClick. An exception earlier in
			// openAd skips this step.
			if (showUrlListener != null) {
				ArrayList<String> showList = new ArrayList<String>();
				StringTokenizer st_show = new StringTokenizer(clickData, "@@");
				while (st_show.hasMoreTokens()) {
					showList.add(st_show.nextToken());
				}
				showUrlListener.reportClick(showList);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Copies the ad's download fields into a Record and flattens each URL list with
	 * Utils.listToString. It returns the id that DatabaseUtils.insertRecord gives for the new row.
	 */
	public long saveRecord(AdEntity ad) {
		Record record = new Record();
		record.setUrl(ad.landingPage);
		record.setPackageName(ad.packageName);

		record.setCallbackNames(Utils.listToString(ad.callbackNames));

		record.setInstallAction(ad.installAction);
		record.setDownloadSuccUrls(Utils.listToString(ad.downloadSuccUrls));
		record.setInstallSuccUrls(Utils.listToString(ad.installSuccUrls));
		record.setAppActiveUrls(Utils.listToString(ad.appActiveUrls));
		record.setMd5(ad.md5);
		record.setSinFlag(ad.sinFlag);
		record.setReportType(ad.reportType);
		record.setAppName(ad.appName);
		record.setAppIcon(ad.appIcon);
		return DatabaseUtils.insertRecord(context, record);
	}

	/**
	 * Sends each URL with request code 260 and a null callback, so no result comes back to this
	 * class. An exception stops the rest of the loop.
	 */
	public void reportShowUrls(ArrayList<String> showList) {
		SDKLog.debug("info", "JavaScriptInterface--js setShowUrl--"
				+ "显示上报--");
		try {

			for (String url : showList) {
				SDKLog.debug("info", "JavaScriptInterface--js setShowUrl--"
						+ "显示上报url:--" + url);
				HttpUtil.sendRequest(url, 260,
						new ClickParser(), null);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the log line differs from splashFinish. Both methods end the splash through
	 * onAdDismiss.
	 */
	@JavascriptInterface
	public void splashDismiss() {

		if (splashListener != null) {
			splashListener.onAdDismiss();
		}
		SDKLog.debug("JavaScriptInterface--------->", "splashClose");
	}

	@JavascriptInterface
	public void splashFinish() {

		if (splashListener != null) {
			splashListener.onAdDismiss();
		}
		SDKLog.debug("JavaScriptInterface--------->", "splashFinish");
	}
	@Override
	public void onResult(Object data) {
		TaskEntity taskEntity = (TaskEntity) data;
		if (263 == taskEntity.requestCode) {

			GdtEntity gdtEntity = (GdtEntity)taskEntity.result;
			SDKLog.debug("clktype", "替换前 ----:"+clickUrl.toString());
			if(!TextUtils.isEmpty(gdtEntity.getResultCode()) && gdtEntity.getResultCode().equals("0") &&!TextUtils.isEmpty(gdtEntity.getClickId())) {
				SDKLog.debug("clktype", "-----  替换 ----:");
				clickUrl = clickUrl.replaceAll("__CLICK_ID__",gdtEntity.getClickId());
				adEntity.downloadSuccUrls = Utils.replaceClickId(adEntity.downloadSuccUrls,gdtEntity.getClickId());
				adEntity.installSuccUrls = Utils.replaceClickId(adEntity.installSuccUrls, gdtEntity.getClickId());
				adEntity.appActiveUrls = Utils.replaceClickId(adEntity.appActiveUrls, gdtEntity.getClickId());
				adEntity.landingClickUrls = Utils.replaceClickId(adEntity.landingClickUrls, gdtEntity.getClickId());
				adEntity.landingCloseUrls = Utils.replaceClickId(adEntity.landingCloseUrls, gdtEntity.getClickId());

				adEntity.landingPage = gdtEntity.getTargetUrl(adEntity.noXy);

			}
			SDKLog.debug("clktype", "替换后 ----:"+clickUrl.toString());
			openAd(clickUrl);

		}
	}

	@Override
	public void onError(Object data) {
		TaskEntity taskEntity = (TaskEntity) data;
		if (263 == taskEntity.requestCode) {
			SDKLog.debug("clktype", "请求出错直接打开 ----:");
			openAd(clickUrl);
		}
	}

	/**
	 * Must run before the click for real coordinates to reach replacePoints. Otherwise the -999
	 * defaults are used.
	 */
	public void setClickPoint(float downX, float downY, float upX, float upY) {
		this.downX = downX;
		this.downY = downY;
		this.upX = upX;
		this.upY = upY;
	}
	/*
	 * 替换url中的点击坐标：按下(x,y)、抬起(x,y)
	 */
	String replacePoints(String url) {
		SDKLog.debug(getClass().getName(), "replace-坐标"+downX+":"+downY+":"+upX+";"+upY);
		// Each placeholder takes the float's string form. For example, downX 120.5 turns
		// "IT_CLK_PNT_DOWN_X" into "120.5".
		url = url.replaceAll("IT_CLK_PNT_DOWN_X",downX + "").replaceAll("IT_CLK_PNT_DOWN_Y",downY + "")
				.replaceAll("IT_CLK_PNT_UP_X",upX + "").replaceAll("IT_CLK_PNT_UP_Y",upY + "");

		return url;
	}

}
