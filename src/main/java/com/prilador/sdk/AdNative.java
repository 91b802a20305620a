/*
 * Fetches native feed ads from the ad server for the "feed" slot, keeps every loaded ad in a list,
 * and later reports impressions and clicks and opens the ad's target. Call init or
 * initWithListener first, since they set the context and app id. Then call requestAd, then
 * showImpression or onClickAt with the index carried by the NativeAdInfo from onAdLoaded. Every
 * HTTP call returns to this object's onResult or onError, told apart by request code: 259 ad
 * fetch, 263 click-id resolution, 260 impression, 257 click report. A click either resolves a
 * click id first (clickType 1) or goes straight to openAdTarget, which launches a deep link,
 * starts DownloadService for package files, or shows AdActivity; requestState and the static
 * currentAd are shared across these paths.
 */
package com.prilador.sdk;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;

import com.prilador.sdk.api.ErrorCode;
import com.prilador.sdk.api.UniplayAdAPI;
import com.prilador.sdk.basic.RuleManage;
import com.prilador.sdk.entity.GdtEntity;
import com.prilador.sdk.net.HttpUtil;
import com.prilador.sdk.net.TaskEntity;
import com.prilador.sdk.parser.GdtParser;
import com.prilador.sdk.utils.DatabaseUtils;
import com.prilador.sdk.utils.NetworkHelper;
import com.prilador.sdk.utils.Record;
import com.prilador.sdk.utils.SDKLog;
import com.prilador.sdk.utils.SettingsStore;
import com.prilador.sdk.utils.Utils;

import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Acts as its own TaskCallback, so the result of every request it posts comes back to this object.
 */
public class AdNative implements TaskEntity.TaskCallback {
    private Context context;
    private String slotId = "feed";
    private EventListener listener;
    private DownloadService.DownloadBinder downloadBinder;
    private String appId;
    private SettingsStore preferences;
    private static volatile AdNative instance;

    static final int FLAG_DEFAULT = 0;
    static final int FLAG_ACTIVE = 1;
    /**
     * -1 means unset; init and initWithListener replace it with AdSize.getPhoneType().
     */
    private int adSize = -1;
    /**
     * -1 before any request, 1 while a fetch is in flight, 0 once it succeeds or fails; both
     * request methods return at once while it is 1.
     */
    int requestState = -1;
    /**
     * 0 means unset; a request substitutes 300 and stores it back into the field.
     */
    private int adHeight = 0;
    private int adWidth = 0;
    /**
     * The ad that a click or click-id response acts on; set by each successful fetch and by
     * clickAdAt or onClickAt when their index is in range.
     */
    private static AdEntity currentAd;//适配老接口追加
    /**
     * Grows by one per loaded ad and is not trimmed here; the index given to each NativeAdInfo is
     * its position in this list.
     */
    private ArrayList<AdEntity> adList = new ArrayList();
    /**
     * -999 marks that no touch was recorded; openAdTarget substitutes whatever is stored, so an ad
     * clicked without coordinates gets "-999.0" in place of each placeholder.
     */
    private float upY = -999.00f;
    private float upX = -999.00f;
    private float downY = -999.00f;
    private float downX = -999.00f;

    /**
     * Lazily creates the shared instance on the first call.
     */
    public static synchronized AdNative getInstance() {
        if (instance == null) {
            synchronized (AdListenerHolder.class) {
                if (instance == null) {
                    instance = new AdNative();
                }
            }
        }
        return instance;
    }

    public void init(Context ctx, String appid) {

        // Context and app id are stored before the network check, so when offline they are set but
        // signIn and Utils.init are skipped and preferences stays null, which turns off the
        // fail-count bookkeeping in onResult and onError.
        context = ctx;
        appId = appid;
        if (adSize == -1) {//默认用此初始化
            adSize = AdSize.getPhoneType();
        }
        if (!NetworkHelper.getInstance(ctx).isConnected()) {
            if (listener != null) {
                listener.onAdFailed("Network Error");
            }
            return;
        }
        // Drops spaces and lowercases, e.g. " AbC 12" becomes "abc12"; the normalized id is what
        // signIn and later requests send.
        appId = appid.replace(" ", "").toLowerCase();
        Utils.init(ctx);
        // Seeds the last request time only on first run, when the stored value is 0.
        if (SettingsStore.getInstance(context).getLastRequestTime() == 0) {
            SettingsStore.getInstance(context).updateLastRequestTime();
        }
        AdManager.getInstance().init(context, appid);
        UniplayAdAPI.getInstance().signIn(context, appId, slotId);
        preferences = SettingsStore.getInstance(context);
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Same steps as init, but the listener is set first, so an offline failure reaches the
     * listener passed here.
     */
    public void initWithListener(Context ctx, String appid, EventListener listener) {
        context = ctx;
        appId = appid;
        this.listener = listener;
        if (adSize == -1) {//默认用此初始化
            adSize = AdSize.getPhoneType();
        }
        if (!NetworkHelper.getInstance(ctx).isConnected()) {
            if (listener != null) {
                listener.onAdFailed("Network Error");
            }
            return;
        }
        appId = appid.replace(" ", "").toLowerCase();
        Utils.init(ctx);
        if (SettingsStore.getInstance(context).getLastRequestTime() == 0) {
            SettingsStore.getInstance(context).updateLastRequestTime();
        }
        AdManager.getInstance().init(context, appid);
        UniplayAdAPI.getInstance().signIn(context, appId, slotId);
        preferences = SettingsStore.getInstance(context);
    }

    private boolean isTimeout(long past, long now) {
        if ((now - past) / 1000 < 30) {
            return false;
        }
        return true;
    }

    public void setAdSize(int width, int height) {
        adWidth = width;
        adHeight = height;
    }

    /**
     * Posts one ad fetch whose answer arrives later in onResult or onError under code 259; the
     * listener is replaced even when the call returns early.
     */
    public void requestAd(EventListener listener) {
        this.listener = listener;
        if (requestState == 1) {
            return;
        }
        try {
            // When the frequency rule refuses, requestState is left as it was and only the
            // listener hears of it.
            if (!RuleManage.getInstance().checkFrequency(context, slotId)) {
                if (listener != null) {

                    listener.onAdFailed(ErrorCode.NOT_SEND_REQUEST_ONEHOUS_LIMIT.getCode());
                }
                SDKLog.debug(getClass().getName(), "----7isSend:");
                return;
            }
            // Set before the JSON is built so a second call during this one returns early; each
            // failure path below puts it back to 0.
            requestState = 1;
            SDKLog.debug("mHandler", "请求广告");
            JSONObject json = new JSONObject();
            json.put("appid", appId);
            json.put("slotid", slotId);
            json.put("vsdk", 50704);
            json.put("adt", 1);
            // Example: setAdSize(0, 250) sends adw 300 and adh 250, and adWidth stays 300 for
            // later requests.
            if (adWidth == 0) {
                adWidth = 300;
            }
            if (adHeight == 0) {
                adHeight = 300;
            }
            json.put("adw", adWidth);
            json.put("adh", adHeight);
            json.put("chn", ConfigureModule.getConfigValue("", "c").toString());
            // 动态请求横竖广告
            int windowOrientation = context.getResources().getConfiguration().orientation;
            // dso is 1 for landscape and 2 for every other orientation, including undefined.
            if (windowOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                json.put("dso", 1);
            } else {
                json.put("dso", 2);
            }
            // Device info is required; without it nothing is sent and the request slot is freed.
            if (DeviceInfo.infoJson == null) {
                if (listener != null) {
                    listener.onAdFailed(ErrorCode.PARAMETER_ERR_LIMIT.getCode());
                }
                requestState = 0;
                return;
            }

            json.put("device", DeviceInfo.infoJson);
            json.put("app", AppInfo.infoJson);
            json.put("geo", GeoInfo.infoJson);
            SDKLog.debug("Request", json.toString());
            // Code 259 marks this as the fetch, so onResult reads the parsed result as an
            // AdEntity.
            HttpUtil.post("https://api.adserver.example/phone/get.php", new StringEntity(json.toString(), "utf-8"), 259, new AdParser(), this);
            AdManager.trackRequest();
        } catch (Exception e) {
            if (listener != null) {
                listener.onAdFailed(ErrorCode.PARAMETER_ERR_LIMIT.getCode());
            }
            e.printStackTrace();
            requestState = 0;
        }
    }

    /**
     * Sends the same request as requestAd but keeps the listener already set through setListener
     * or initWithListener.
     */
    public void requestAdWithListener() {
        if (requestState == 1) {
            return;
        }
        try {
            if (!RuleManage.getInstance().checkFrequency(context, slotId)) {
                if (listener != null) {

                    listener.onAdFailed(ErrorCode.NOT_SEND_REQUEST_ONEHOUS_LIMIT.getCode());
                }
                SDKLog.debug(getClass().getName(), "----7isSend:");
                return;
            }
            requestState = 1;
            SDKLog.debug("mHandler", "请求广告");
            JSONObject json = new JSONObject();
            json.put("appid", appId);
            json.put("slotid", slotId);
            json.put("vsdk", 50704);
            json.put("adt", 1);


            if (adWidth == 0) {
                adWidth = 300;
            }
            if (adHeight == 0) {
                adHeight = 300;
            }
            json.put("adw", adWidth);
            json.put("adh", adHeight);
            json.put("chn", ConfigureModule.getConfigValue("", "c").toString());
            // 动态请求横竖广告
            int windowOrientation = context.getResources().getConfiguration().orientation;
            if (windowOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                json.put("dso", 1);
            } else {
                json.put("dso", 2);
            }
            if (DeviceInfo.infoJson == null) {
                if (listener != null) {
                    listener.onAdFailed(ErrorCode.PARAMETER_ERR_LIMIT.getCode());
                }
                requestState = 0;
                return;
            }

            json.put("device", DeviceInfo.infoJson);
            json.put("app", AppInfo.infoJson);
            json.put("geo", GeoInfo.infoJson);
            SDKLog.debug("Request", json.toString());
            HttpUtil.post("https://api.adserver.example/phone/get.php", new StringEntity(json.toString(), "utf-8"), 259, new AdParser(), this);
            AdManager.trackRequest();
        } catch (Exception e) {
            if (listener != null) {
                listener.onAdFailed(ErrorCode.PARAMETER_ERR_LIMIT.getCode());
            }
            e.printStackTrace();
            requestState = 0;
        }
    }


    @Override
    public void onResult(Object result) {
        TaskEntity entity = (TaskEntity) result;
        // Fetch result: success needs resCode 0 and a pass of the package and URL rules checked by
        // RuleManage.
        if (259 == entity.requestCode) {
            AdEntity data = (AdEntity) entity.result;
            if (data.resCode == 0) {
                if (RuleManage.getInstance().isValid(context, data.denyPackages, data.havePackages, data.ruleUrls)) {
                    currentAd = data;
                    NativeAdInfo adInfo = new NativeAdInfo(data.imageUrl, data.title, data.adLogo, data.text);
                    adInfo.setIconUrl(data.iconUrl);
                    adInfo.setLandingPage(data.landingPage);
                    adInfo.setAction(data.action);
                    // The index is taken before the add, so it equals the ad's position in adList;
                    // the third loaded ad gets index 2, which callers pass back to showImpression
                    // and onClickAt.
                    adInfo.setIndex(adList.size());//设置数组的索引
                    adList.add(currentAd);
                    if (listener != null) {
                        listener.onAdLoaded(data.message, adInfo);
                    }

                    requestState = 0;
                    SettingsStore.getInstance(context).updateLastRequestTime();
                    //记录请求广告的时间和追踪数据
                    AdManager.trackFetched();
                    // preferences is null when init stopped at the network check, so this
                    // bookkeeping is skipped then.
                    if (preferences != null) {
                        // A success clears the consecutive failure count and time and stores the
                        // server's per-slot limit and wait values.
                        preferences.setFeedFailCount(FLAG_DEFAULT);
                        preferences.setFeedFailTime("");
                        preferences.setRequestLimit(slotId, data.noAdNum);
                        preferences.setRequestPeriod(slotId, data.noAdWait);
                    }
                } else {
                    if (listener != null) {
                        listener.onAdFailed(ErrorCode.PKG_RULE_LIMIT.getCode());
                    }
                    requestState = 0;
                    if (preferences != null) {
                        preferences.setFeedFailCount(preferences.getFeedFailCount() + 1);
                        preferences.setFeedFailTime(Utils.formatCurrentTime("yyyy-M-d HH:mm:ss"));
                    }
                }
            } else {
                if (listener != null) {
                    // A non-empty server message maps to AD_NOT_FOUND, an empty or missing one to
                    // FOUND_AD_ERR; the message text itself is not passed on.
                    if (data.message != null && !data.message.isEmpty()) {
                        listener.onAdFailed(ErrorCode.AD_NOT_FOUND.getCode());
                    } else {
                        listener.onAdFailed(ErrorCode.FOUND_AD_ERR.getCode());
                    }
                }
                requestState = 0;
                if (preferences != null) {
                    preferences.setFeedFailCount(preferences.getFeedFailCount() + 1);
                    preferences.setFeedFailTime(Utils.formatCurrentTime("yyyy-M-d HH:mm:ss"));
                }
            }
        }
        // Click-id response: on result code "0" with a click id, the id goes into the four URL
        // lists and the landing page may be swapped for the target URL chosen by noXy; otherwise
        // the URLs stay as they were, and the ad is opened either way.
        if (263 == entity.requestCode) {
            GdtEntity gdtbean = (GdtEntity) entity.result;
            SDKLog.debug("clktype", "替换前 ----:" + currentAd.clickUrls.toString());
            if (!TextUtils.isEmpty(gdtbean.getResultCode()) && gdtbean.getResultCode().equals("0") && !TextUtils.isEmpty(gdtbean.getClickId())) {
                SDKLog.debug("clktype", "-----  替换 ----:");


                currentAd.clickUrls = Utils.replaceClickId(currentAd.clickUrls, gdtbean.getClickId());
                currentAd.downloadSuccUrls = Utils.replaceClickId(currentAd.downloadSuccUrls, gdtbean.getClickId());
                currentAd.installSuccUrls = Utils.replaceClickId(currentAd.installSuccUrls, gdtbean.getClickId());
                currentAd.appActiveUrls = Utils.replaceClickId(currentAd.appActiveUrls, gdtbean.getClickId());

                if (!TextUtils.isEmpty(gdtbean.getTargetUrl(currentAd.noXy))) {
                    currentAd.landingPage = gdtbean.getTargetUrl(currentAd.noXy);
                }
            }
            SDKLog.debug("clktype", "替换后 ----:" + currentAd.clickUrls.toString());
            openAdTarget(currentAd);
        }
    }

    @Override
    public void onError(Object error) {
        // Failures of impression and click reports (codes 260 and 257) match neither branch and
        // are dropped; any throwable is printed, not rethrown.
        try {
            TaskEntity entity = (TaskEntity) error;
            if (259 == entity.requestCode) {
                if (preferences != null) {
                    preferences.setFeedFailCount(preferences.getFeedFailCount() + 1);
                    preferences.setFeedFailTime(Utils.formatCurrentTime("yyyy-M-d HH:mm:ss"));
                }
                if (listener != null) {
                    // Fills an empty message in place so the listener always gets text.
                    if (TextUtils.isEmpty(entity.error.message)) {
                        entity.error.message = "暂无广告数据";
                    }
                    listener.onAdFailed(entity.error.message);
                }
                requestState = 0;
            }
            // A failed click-id lookup still opens the ad with its unresolved URLs.
            if (263 == entity.requestCode) {
                SDKLog.debug("clktype", "----- onError----:");
                openAdTarget(currentAd);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /*****************
     * 适配新广告接口
     ****************/

    public void showImpression(int idx) {
        // An index outside adList throws inside the try and is swallowed, so nothing is reported;
        // each impression URL is sent on its own with code 260, whose responses onResult does not
        // handle.
        try {
            AdEntity ad = adList.get(idx);
            if (ad != null) {
                SDKLog.debug("info", "------显示上报----");
                ArrayList<String> impressionUrls = ad.impressionUrls;
                // Publishes the list through a static Constants field, visible beyond this
                // instance.
                Constants.impressionList = ad.impressionUrls;
                for (String url : impressionUrls) {
                    SDKLog.debug("info", "显示上报url:" + url);
                    HttpUtil.sendRequest(url, 260, new ClickParser(), this);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPlatformFlag() {
        // Writes a global value into Constants, which affects every user of that field, not only
        // this instance.
        Constants.CLOSE_BUTTON = 38;
    }

    @Deprecated
    public void clickAdAt(int idx) {
        // An out-of-range index leaves currentAd as the last fetched or clicked ad; clickType 1
        // resolves a click id first (code 263) and opens in onResult or onError, other types open
        // at once with the last stored coordinates.
        if (adList.size() > idx) {
            currentAd = adList.get(idx);
        }
        SDKLog.debug("clktype", "ad.clktype ----:" + currentAd.clickType);
        if (currentAd.clickType == 1) {
            HttpUtil.sendRequest(currentAd.landingPage, 263, new GdtParser(), this);
        } else {
            openAdTarget(currentAd);
        }
    }

    @Deprecated
    public void clickAdAtView(View view, int idx) {
        // Same flow as clickAdAt.
        if (adList.size() > idx) {
            currentAd = adList.get(idx);
        }
        SDKLog.debug("clktype", "ad.clktype ----:" + currentAd.clickType);
        if (currentAd.clickType == 1) {
            HttpUtil.sendRequest(currentAd.landingPage, 263, new GdtParser(), this);
        } else {
            openAdTarget(currentAd);
        }
    }

    /**
     * 点击事件取四个点的坐标
     **/

    public void onClickAt(int idx, float dx, float dy, float ux, float uy) {
        SDKLog.debug(getClass().getName(), ".x-y ----dx:" + dx + "--dy:" + dy + "--ux:" + ux + "--uy:" + uy);
        // Kept in fields because openAdTarget substitutes them again, which also covers a landing
        // page swapped in by the click-id response.
        this.downX = dx;
        this.downY = dy;
        this.upX = ux;
        this.upY = uy;
        if (adList.size() > idx) {
            currentAd = adList.get(idx);
        }
        // Substituted before the click-id request so the lookup URL already carries the touch
        // coordinates.
        currentAd.landingPage = replaceClickCoords(currentAd.landingPage, dx, dy, ux, uy);
        SDKLog.debug(getClass().getName(), "替换后lpg:" + currentAd.landingPage);
        SDKLog.debug("clktype", "ad.clktype ----:" + currentAd.clickType);
        if (currentAd.clickType == 1) {
            HttpUtil.sendRequest(currentAd.landingPage, 263, new GdtParser(), this);
        } else {
            openAdTarget(currentAd);
        }
    }

    String replaceClickCoords(String content, float dx, float dy, float ux, float uy) {
        SDKLog.debug(getClass().getName(), "替换前lpg:" + content + "---->.x-y ----dx:" + dx + "--dy:" + dy + "--ux:" + ux + "--uy:" + uy);
        // replaceAll takes regexes, but these placeholders are plain letters and underscores and
        // so match literally; floats become text by concatenation, e.g. 12.5 gives "12.5" and 100
        // gives "100.0". Absent placeholders leave the string unchanged, and content must be
        // non-null.
        return content.replaceAll("IT_CLK_PNT_DOWN_X", dx + "")
                .replaceAll("IT_CLK_PNT_DOWN_Y", dy + "")
                .replaceAll("IT_CLK_PNT_UP_X", ux + "")
                .replaceAll("IT_CLK_PNT_UP_Y", uy + "");
    }

    /**
     * Holds the download service's binder while bound; it is cleared when the service disconnects.
     */
    private ServiceConnection downloadConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            downloadBinder = (DownloadService.DownloadBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            downloadBinder = null;
        }
    };

    private void openAdTarget(AdEntity data) {
        // A missing ad or empty landing page is reported as a failure, and no click is reported or
        // tracked.
        if (data == null || TextUtils.isEmpty(data.landingPage)) {
            if (listener != null) {
                listener.onAdFailed("暂无落地页数据.");
            }
            return;
        } else {
            // Once substituted, the placeholders are gone from landingPage, so later substitutions
            // on the same ad change nothing.
            data.landingPage = replaceClickCoords(data.landingPage, downX, downY, upX, upY);
            if (!TextUtils.isEmpty(data.deepLinkUrl)) {
                //执行判断能否够跳转
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.deepLinkUrl));
                // The deep link is used only if some activity resolves it; it then skips the
                // download and AdActivity branches and reports before returning.
                if (Utils.deviceCanHandleIntent(context, intent)) {
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    context.startActivity(intent);
                    reportClickUrls(data);
                    AdManager.trackShow();
                    return;
                }
            }
            // 如果是个apk, 那么启动下载服务
            if (data.landingPage.endsWith("apk") || data.landingPage.contains(".apk") || Utils.isDownloadUrl(data.landingPage)) {
                // The ad's download details are saved first, and the returned row id is passed to
                // the service under "id".
                long id = saveAdRecord(data);

                Intent intent = new Intent(context.getApplicationContext(), DownloadService.class);
                intent.putExtra("action", "b");
                intent.putExtra("id", id);
                intent.putExtra("dtimes", data.dTimes);

                // Started and bound through the application context, so the service does not
                // depend on the caller's activity and downloadConnection receives its binder.
                context.getApplicationContext().startService(intent);
                context.getApplicationContext().bindService(intent, downloadConnection, Service.BIND_AUTO_CREATE);
                Utils.showToast(context, "正在下载中...请稍候!");
            } else {
                // Otherwise the landing page opens in AdActivity; optional extras are added only
                // when their lists are non-empty or the deep link is set.
                Intent intent = new Intent(context, AdActivity.class);
                intent.putExtra("url", data.landingPage);
                intent.putExtra("st", data.showSeconds);
                intent.putExtra("dtimes", data.dTimes);
                if (!TextUtils.isEmpty(data.deepLinkUrl)) {
                    intent.putExtra("dplink", data.deepLinkUrl);
                }
                if (data.trackUrls.size() > 0) {
                    intent.putExtra("kt", data.trackUrls);
                }
                if (!data.downloadSuccUrls.isEmpty()) {
                    intent.putExtra("downsucc ", data.downloadSuccUrls);
                }
                if (!data.installSuccUrls.isEmpty()) {
                    intent.putExtra("installsucc", data.installSuccUrls);
                }
                if (!data.appActiveUrls.isEmpty()) {
                    intent.putExtra("appactive", data.appActiveUrls);
                }
                context.startActivity(intent);
            }
        }
        // Reached by both the download and AdActivity branches; the deep-link branch reports on
        // its own before returning.
        reportClickUrls(data);
        AdManager.trackShow();
    }

    private long saveAdRecord(AdEntity data) {
        // Copies the ad's install and tracking data into a Record, joining lists with
        // Utils.listToString, and returns the id from DatabaseUtils.insertRecord.
        Record rd = new Record();
        rd.setUrl(data.landingPage);
        rd.setPackageName(data.packageName);
        rd.setCallbackNames(Utils.listToString(data.callbackNames));
        rd.setInstallAction(data.installAction);
        rd.setDownloadSuccUrls(Utils.listToString(data.downloadSuccUrls));
        rd.setInstallSuccUrls(Utils.listToString(data.installSuccUrls));
        rd.setAppActiveUrls(Utils.listToString(data.appActiveUrls));
        rd.setMd5(data.md5);
        rd.setSinFlag(data.sinFlag);
        rd.setReportType(data.reportType);
        rd.setAppName(data.appName);
        rd.setAppIcon(data.appIcon);
        return DatabaseUtils.insertRecord(context, rd);
    }


    @Deprecated
    public void showCurrentImpression() {
        // Reports impressions for currentAd, the most recently fetched or clicked ad, rather than
        // one chosen by index; does nothing before any ad has loaded.
        if (currentAd != null) {
            SDKLog.debug("info", "------显示上报----");
            ArrayList<String> impressionUrls = currentAd.impressionUrls;
            try {


                Constants.impressionList = currentAd.impressionUrls;
                for (String url : impressionUrls) {
                    SDKLog.debug("info", "显示上报url:" + url);
                    HttpUtil.sendRequest(url, 260, new ClickParser(), this);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Deprecated
    public void clickCurrentAd(Activity activity) {
        // Unlike clickAdAt, a click that needs no resolution goes to openCurrentAd, which launches
        // no deep link directly and substitutes no coordinates.
        SDKLog.debug("clktype", "ad.clktype ----:" + currentAd.clickType);
        if (currentAd.clickType == 1) {
            HttpUtil.sendRequest(currentAd.landingPage, 263, new GdtParser(), this);
        } else {
            openCurrentAd(currentAd.landingPage);
        }
    }

    private void openCurrentAd(String clickUrl) {
        // AdActivity receives clickUrl as passed, while the checks use currentAd.landingPage; the
        // shown caller passes that same value, so both match.
        if (currentAd != null && !TextUtils.isEmpty(currentAd.landingPage)) {
            // 如果是个apk, 那么启动下载服务
        if (currentAd.landingPage.endsWith(".apk") || currentAd.landingPage.contains(".apk") || Utils.isDownloadUrl(currentAd.landingPage)) {
                // Same download path as in openAdTarget, but AdActivity here gets no "st" or "kt"
                // extras.
                long id = saveAdRecord(currentAd);
                Intent intent = new Intent(context.getApplicationContext(), DownloadService.class);
                intent.putExtra("action", "b");
                intent.putExtra("id", id);
                intent.putExtra("dtimes", currentAd.dTimes);
                context.getApplicationContext().startService(intent);
                context.getApplicationContext().bindService(intent, downloadConnection, Service.BIND_AUTO_CREATE);
                Utils.showToast(context, "正在下载中...请稍候!");
            } else {
                Intent intent = new Intent(context, AdActivity.class);
                intent.putExtra("url", clickUrl);
                intent.putExtra("dtimes", currentAd.dTimes);
                if (!TextUtils.isEmpty(currentAd.deepLinkUrl)) {
                    intent.putExtra("dplink", currentAd.deepLinkUrl);
                }
                if (!currentAd.downloadSuccUrls.isEmpty()) {
                    intent.putExtra("downsucc ", currentAd.downloadSuccUrls);
                }
                if (!currentAd.installSuccUrls.isEmpty()) {
                    intent.putExtra("installsucc", currentAd.installSuccUrls);
                }
                if (!currentAd.appActiveUrls.isEmpty()) {
                    intent.putExtra("appactive", currentAd.appActiveUrls);
                }
                context.startActivity(intent);
            }
            reportCurrentClick();
            AdManager.trackShow();
        } else {
            if (listener != null) {
                listener.onAdFailed("暂无落地页数据.");
            }
        }
    }

    private void reportClickUrls(AdEntity entity) {
        SDKLog.debug("info", "------点击上报----");
        try {

            // Constants.whiteList is replaced by this ad's click URLs before they are sent; each
            // goes out with code 257, whose result onResult does not handle, and an exception
            // stops the remaining URLs and is only printed.
            Constants.whiteList = entity.clickUrls;
            for (String url : entity.clickUrls) {
                SDKLog.debug("info", "点击上报:" + url);
                HttpUtil.sendRequest(url, 257, new ClickParser(), this);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reportCurrentClick() {
        SDKLog.debug("info", "------点击上报----");
        try {

            // Same reporting as reportClickUrls, applied to currentAd.
            Constants.whiteList = currentAd.clickUrls;
            for (String url : currentAd.clickUrls) {
                SDKLog.debug("info", "点击上报:" + url);
                HttpUtil.sendRequest(url, 257, new ClickParser(), this);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
