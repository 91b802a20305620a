/*
 * Loads, caches and shows video ads through one process-wide instance, in two modes that share the
 * request and download machinery. The default slot keeps its single ad in the field ad and its
 * readiness in the static isVideoReady flag, and reports to VideoAdListener; per-app-id ads live
 * in adMap and adIsReadyMap and report to OnVideoAdStateListener. init must run first, because it
 * sets the context, the settings store and the one-thread download pool. loadVideoAd queues a JSON
 * request with this object as result listener; onResult and onError check rules, update failure
 * counters, and either mark an HTML ad ready at once or hand a video ad to the pool. playVideoAd
 * then starts VideoAdActivity with the ad's fields as extras, or shows an InterstitialAd for HTML
 * ads, and the interstitial callbacks are forwarded to the listener of the matching mode.
 */
package com.prilador.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.prilador.sdk.api.ErrorCode;
import com.prilador.sdk.api.UniplayAdAPI;
import com.prilador.sdk.basic.RuleManage;
import com.prilador.sdk.imp.OnVideoAdStateListener;
import com.prilador.sdk.imp.OnVideoLPGListener;
import com.prilador.sdk.net.HttpUtil;
import com.prilador.sdk.net.TaskEntity;
import com.prilador.sdk.utils.MD5;
import com.prilador.sdk.utils.SettingsStore;
import com.prilador.sdk.utils.SDKLog;
import com.prilador.sdk.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Listens to HTTP results as TaskEntity.OnResultListener and to interstitial events through the
 * two interstitial interfaces, so a single object handles the whole life of an ad from request to
 * close.
 */
public class VideoAd implements InterstitialAdListener, InterstitialAdStateListener, TaskEntity.OnResultListener {
    /**
     * Indicates a request for an ad is not currently running.
     */
    static final int Default_State = 0;
    /**
     * Indicates a request for an ad is currently in-flight.
     */
    static final int Request_State = 1;
    /**
     * Volatile so the double-checked creation in getInstance never hands out a partly built
     * object.
     */
    private static volatile VideoAd instance;
    // 视频广告缓存是否成功标识
    static volatile boolean isVideoReady = false;
    /**
     * Holds the id from init with spaces removed and lowercased, for example " AbC d" becomes
     * "abcd"; only the default-slot request sends it.
     */
    String uniplayAppid;
    /**
     * Fixed slot name used for signIn, the frequency check and the per-slot request limit and
     * period kept in the store.
     */
    private String uniplaySlotid = "video";
    /**
     * One worker thread, created in init, so default and per-id downloads run one at a time in the
     * order they were submitted.
     */
    private ThreadPoolExecutor mThreadPool;
    VideoAdListener videoAdListener;
    private OnVideoLPGListener onVideoLPGListener;
    private SettingsStore store;
    /**
     * The default slot's ad: onResult assigns it only for requests without an app id, and
     * playVideoAd sets it to null once it has been shown.
     */
    AdEntity ad;
    private Context context;
    /**
     * Drawable resource id; 0 means unset, and only a non-zero value is turned into bytes for the
     * activity.
     */
    private int video_topleft_logo = 0;
    private String adLogo;


    /**
     * Per-app-id ads, stored by onResult and removed by playVideoAd(String) once the ad has been
     * handed to an activity or interstitial.
     */
    private Map<String, AdEntity> adMap = new HashMap<String, AdEntity>();
    /**
     * Per-app-id readiness; an absent key counts as not ready. onResult sets true for HTML ads,
     * and playVideoAd(String) ends by storing false.
     */
    Map<String, Boolean> adIsReadyMap = new HashMap<String, Boolean>();
    /**
     * Passed to the activity as the closeTiem extra; stays -1 unless setCloseTiem is called.
     */
    private int closeTiem = -1;
    /**
     * Holds Default_State or Request_State; the int default of 0 makes a new instance start as
     * Default_State.
     */
    protected int adViewState;

    public void setTopLeftLogo(int video_topleft_logo) {
        this.video_topleft_logo = video_topleft_logo;
    }

    public void setCloseTiem(int close) {
        this.closeTiem = close;
    }

    public void setAdLogo(String adLogo) {
        this.adLogo = adLogo;
    }

    public VideoAdListener getVideoAdListener() {
        return videoAdListener;
    }

    public void setVideoAdListener(VideoAdListener videoAdListener) {
        this.videoAdListener = videoAdListener;
    }

    private VideoAd() {
    }

    /**
     * Creates the instance on first call and returns the same object afterwards, so every caller
     * shares the listeners, maps, pool and request state.
     */
    public static synchronized VideoAd getInstance() {
        if (instance == null) {
            synchronized (VideoAd.class) {
                if (instance == null) {
                    instance = new VideoAd();
                }
            }
        }
        return instance;
    }

    /**
     * Public entry point that must run before any load or play; it returns the singleton, which is
     * this object.
     */
    public VideoAd init(Context context, String u_app_id, VideoAdListener videoAdListener) {
        this.init(context, u_app_id);
        this.setVideoAdListener(videoAdListener);
        return instance;
    }

    /**
     * The context is stored first because the calls below read this.context. The raw u_app_id goes
     * to AdManager and signIn, while uniplayAppid keeps the normalized form; a null id throws
     * NullPointerException at replace.
     */
    private VideoAd init(Context context, String u_app_id) {
        this.context = context;
        uniplayAppid = u_app_id.replace(" ", "").toLowerCase();
        Utils.DeleteDownLoadContentFileByTimeInterval(this.context);
        /** 初始化sdk配置 */
        AdManager.getInstance().init(this.context, u_app_id);
        /** 注册运行的APPID号 */
        UniplayAdAPI.getInstance().signIn(this.context, u_app_id, uniplaySlotid);

        // Repeated init keeps the existing pool, so downloads already queued are not lost.
        if (mThreadPool == null) {
            // 创建线程池,最大线程数为1
            mThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        }
        store = SettingsStore.getInstance(context);
        return this;
    }

    public VideoAd setOnLPGClickListener(OnVideoLPGListener onVideoLPGListener) {
        this.onVideoLPGListener = onVideoLPGListener;
        return this;
    }

    public OnVideoLPGListener getOnVideoLPGListener() {
        return onVideoLPGListener;
    }

    /**
     * A second call while a request is in flight is dropped with only a log line and no callback.
     */
    public void loadVideoAd() {
        if (adViewState == Request_State) {
            Log.i(this.getClass().getName(), "loading video");
            return;
        }
        // Cleared before the frequency check, so a refused request also leaves the default slot
        // not ready.
        this.isVideoReady = false;
        /**
         * 用户当小时内不在发送请求，返回false
         */
        if (!RuleManage.getInstance().checkFrequency(this.context, uniplaySlotid)) {
            if (videoAdListener != null) {
                videoAdListener.onVideoAdFailed(ErrorCode.NOT_SEND_REQUEST_ONEHOUS_LIMIT.getCode());
            }
            SDKLog.e(this.getClass().getName(), "----7isSend:");
            return;
        }
        try {
            // Set inside the try before the body is built, so any failure below is undone by the
            // catch.
            adViewState = Request_State;
            SDKLog.e("mHandler", "请求广告");
            //  构造请求包体
            JSONObject json = new JSONObject();
            // 平台APP_ID
            json.put("appid", uniplayAppid);
            // 广告位ID
            json.put("slotid", uniplaySlotid);
            //版本号
            json.put("vsdk", 60002);
            // 广告类型
            json.put("adt", 3);
            json.put("adw", 0);
            json.put("adh", 0);
            json.put("chn", ConfigureModule.getConfigValue("", "c").toString());

            // 方向
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                json.put("dso", 1);
            } else {
                json.put("dso", 2);
            }

            // 设备信息
            json.put("device", DeviceInfo.infoJson);
            // APP信息
            json.put("app", AppInfo.infoJson);
            // 地理位置信息
            json.put("geo", GeoInfo.infoJson);
            SDKLog.e("Request", json.toString());
            // Queued at the head with request code 259, the only code onResult and onError act on.
            // With no app id in the task, the result follows the default-slot branches.
            HttpUtil.AddTaskToQueueHead("https://v.adserver.example/phone/video.php", new StringEntity(
                            json.toString(), "utf-8"), 259, new AdParser(),
                    this);
            // 跟踪请求次数
            AdManager.trackRequest();
        } catch (Exception e) {
            // Any exception while building the JSON or the entity is reported as
            // PARAMETER_ERR_LIMIT, and the state is reset so a later load can run.
            if (videoAdListener != null) {
                videoAdListener.onVideoAdFailed(ErrorCode.PARAMETER_ERR_LIMIT.getCode());
            }
            e.printStackTrace();
            adViewState = Default_State;
        }
    }

    /**
     * Per-app-id variant: while a request is in flight it posts a ReloadVideoAdTask to mHandler to
     * run after 6000 ms instead of dropping the call. The id is sent as given, not normalized, and
     * failures before queuing are reported to videoAdListener.
     */
    public void loadVideoAd(String u_Appid) {

        if (adViewState == Request_State) {
            // 正在请求时延后重试
            mHandler.postDelayed(new ReloadVideoAdTask(this, u_Appid), 6000);
            return;
        }

        // Clears the default slot's static flag as well, even though this request is for a
        // specific app id.
        this.isVideoReady = false;
        /**
         * 用户当小时内不在发送请求，返回false
         */
        if (!RuleManage.getInstance().checkFrequency(this.context, uniplaySlotid)) {
            if (videoAdListener != null) {
                videoAdListener.onVideoAdFailed(ErrorCode.NOT_SEND_REQUEST_ONEHOUS_LIMIT.getCode());
            }
            SDKLog.e(this.getClass().getName(), "----7isSend:");
            return;
        }
        try {
            adViewState = Request_State;
            SDKLog.e("mHandler", "请求广告");
            //  构造请求包体
            JSONObject json = new JSONObject();
            // 平台APP_ID
            json.put("appid", u_Appid);
            // 广告位ID
            json.put("slotid", uniplaySlotid);
            //版本号
            json.put("vsdk", 60002);
            // 广告类型
            json.put("adt", 3);
            json.put("adw", 0);
            json.put("adh", 0);
            json.put("chn", ConfigureModule.getConfigValue("", "c").toString());

            // 方向
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                json.put("dso", 1);
            } else {
                json.put("dso", 2);
            }

            // 设备信息
            json.put("device", DeviceInfo.infoJson);
            // APP信息
            json.put("app", AppInfo.infoJson);
            // 地理位置信息
            json.put("geo", GeoInfo.infoJson);
            SDKLog.e("Request", json.toString());
            // This overload puts u_Appid into the task, so onResult sees task.u_appid and takes
            // the per-id branches that use adMap and onVideoAdStateListener.
            HttpUtil.AddTaskToQueueHead("https://v.adserver.example/phone/video.php", u_Appid, new StringEntity(json.toString(),
                            "utf-8"), 259, new AdParser(),
                    this);
            // 跟踪请求次数
            AdManager.trackRequest();
        } catch (Exception e) {
            if (videoAdListener != null) {
                videoAdListener.onVideoAdFailed(ErrorCode.PARAMETER_ERR_LIMIT.getCode());
            }
            e.printStackTrace();
            adViewState = Default_State;
        }
    }

    /**
     * Receives the cache result of the shared ad (261 ready, 262 failed) on the main thread.
     */
    Handler mHandler = new VideoAdHandler(this);

    /**
     * Checks run in order: empty id, id never loaded, silent return while loading and not ready,
     * then "caching" failure when not ready. A video URL opens VideoAdActivity, HTML opens an
     * interstitial, and neither reports no material.
     */
    public void playVideoAd(String u_Appid) {
        try {
            // With no state listener set, an empty id is not rejected here and falls through to
            // the adMap check.
            if ((u_Appid == null || TextUtils.isEmpty(u_Appid)) && onVideoAdStateListener != null) {
                onVideoAdStateListener.onVideoAdFailed("uniplayAppid不能为空!", u_Appid);
                return;
            }
            if (!adMap.containsKey(u_Appid)) {
                if (onVideoAdStateListener != null) {
                    onVideoAdStateListener.onVideoAdFailed("请先调用loadVideoAd(String u_Appid)方法,再调用此方法.", u_Appid);
                }
                SDKLog.e(this.getClass().getName(),
                        "请先调用loadVideoAd(String u_Appid)方法,再调用此方法.");
                return;
            }


            AdEntity ad = adMap.get(u_Appid);
            // While a request is still running the call returns silently, with no failure
            // callback.
            if (adViewState == Request_State && !isVideoReady(u_Appid)) {
                return;
            }
            if (!isVideoReady(u_Appid)) {
                if (onVideoAdStateListener != null) {
                    onVideoAdStateListener.onVideoAdFailed("视频缓存中.", u_Appid);
                }
                return;
            }

            // With a null context or ad nothing is shown and no callback fires; the id is still
            // marked not ready below.
            if (context != null && ad != null) {
                if (!TextUtils.isEmpty(ad.videoUrl)) {
                    Intent intent = new Intent(this.context, VideoAdActivity.class);
                    intent.putExtra("vhtml", ad.videoHtml);
                    intent.putExtra("vurl", ad.videoUrl);
                    intent.putExtra("lurl", ad.linkUrl);
                    intent.putExtra("lpg", ad.landingPage);
                    intent.putExtra("lpgclose", ad.landingCloseUrls);
                    // The merge runs only when both lists exist; otherwise lpgclick carries
                    // landingClickUrls unchanged, which may be null.
                    if (ad.landingClickUrls != null && ad.clickUrls != null) {
                        ad.landingClickUrls.addAll(ad.clickUrls);
                        SDKLog.e("info", "click去重前长度" + ad.landingClickUrls.size());
                        // Merging click into lpgclick and passing the list through a HashSet
                        // removes duplicate URLs but does not keep their order. ad.landingClickUrls is
                        // replaced, so the merged list stays on the entity.
                        ad.landingClickUrls = new ArrayList<String>(new HashSet<String>(ad.landingClickUrls));
                        SDKLog.e("info", "click去重后长度" + ad.landingClickUrls.size());
                    }
                    intent.putExtra("lpgclick", ad.landingClickUrls);
                    intent.putExtra("vs", ad.videoStartUrls);
                    intent.putExtra("vc", ad.videoCompleteUrls);
                    intent.putExtra("vi", ad.videoImpressionUrls);
                    intent.putExtra("keep", ad.keepSeconds);
                    intent.putExtra("imp", ad.impressionUrls);
                    intent.putExtra("pkg", ad.packageName);
                    intent.putExtra("cname", ad.callbackNames);
                    // The key includes a trailing space, so whoever reads this extra must use the
                    // exact same string.
                    intent.putExtra("downsucc ", ad.downloadSuccUrls);
                    intent.putExtra("installsucc", ad.installSuccUrls);
                    intent.putExtra("appactive", ad.appActiveUrls);

                    intent.putExtra("md5", ad.md5);
                    intent.putExtra("sin", ad.sinFlag);
                    intent.putExtra("rpt", ad.reportType);
                    intent.putExtra("appname", ad.appName);
                    intent.putExtra("appicon", ad.appIcon);
                    intent.putExtra(ParserTags.clickType, ad.clickType);

                    // A null paramsByType throws here, and the catch reports PARAMETER_ERR_LIMIT.
                    if (!ad.paramsByType.isEmpty()) {
                        intent.putExtra("pt", ad.paramsByType);
                    }
                    intent.putExtra("lpic", ad.landingPic);
                    intent.putExtra("hidelogo", ad.hideLogo);
                    intent.putExtra("istouch", ad.isTouch);
                    // Starting an activity from a Context that is not an Activity requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The drawable is converted to a bitmap and then to bytes so it can travel in
                    // the intent.
                    if (video_topleft_logo != 0) {
                        intent.putExtra("video_topleft_logo",
                                PicUtils.bitmapToBytes(PicUtils.drawableToBitmap(context.getResources()
                                        .getDrawable(video_topleft_logo))));
                    }
                    intent.putExtra("adLogo", adLogo);
                    intent.putExtra("closeTiem", closeTiem);
                    intent.putExtra("playgame", ad.isPlayGame);
                    intent.putExtra(ParserTags.words, ad.words);
                    intent.putExtra(ParserTags.adDeepLink, ad.deepLinkUrl);
                    intent.putExtra(ParserTags.isSuonaAd, ad.issuona);
                    intent.putExtra(ParserTags.isMute, ad.isMute);
                    intent.putExtra("isbtn", ad.isButton);
                    intent.putExtra("btnid", ad.buttonId);
                    intent.putExtra("logoid", ad.logoId);
                    intent.putExtra("btnsz", ad.buttonSize);
                    intent.putExtra("dtimes", ad.dTimes);
                    intent.putExtra("hidedtip", ad.hideDownloadTip);
                    intent.putExtra("noxy", ad.noXy);

                    // Only the per-id path sends the app id to the activity.
                    intent.putExtra("uniplayappid", u_Appid);

                    intent.putExtra(ParserTags.ishn, ad.ishn);
                    intent.putExtra(ParserTags.isblur, ad.isblur);

                    // Entries are removed only after startActivity returns; if it throws, they
                    // stay and the catch marks the id not ready.
                    this.context.startActivity(intent);

                    if (adMap.containsKey(u_Appid)) {
                        adMap.remove(u_Appid);
                    }
                    if (adIsReadyMap.containsKey(u_Appid)) {
                        adIsReadyMap.remove(u_Appid);
                    }
                } else if (!TextUtils.isEmpty(ad.html)) {
                    // A waitSeconds of 0 is replaced by 15 before the interstitial is shown.
                    if (ad.waitSeconds == 0) {
                        ad.waitSeconds = 15;
                    }
                    // The context is cast to Activity, so an init with any other Context type
                    // throws ClassCastException, which is caught and reported as
                    // PARAMETER_ERR_LIMIT. Passing u_Appid lets the onInterstitialAd callbacks
                    // name the id.
                    new InterstitialAd(this.context, u_Appid, this).showInterstitialAd((Activity) this.context,
                            ad, u_Appid);
                    if (adMap.containsKey(u_Appid)) {
                        adMap.remove(u_Appid);
                    }

                    if (adIsReadyMap.containsKey(u_Appid)) {
                        adIsReadyMap.remove(u_Appid);
                    }

                } else {
                    // The ad stays in adMap in this case, but the line below still marks it not
                    // ready.
                    if (onVideoAdStateListener != null) {
                        onVideoAdStateListener.onVideoAdFailed("暂无相关素材", u_Appid);
                    }
                }
            }
            // Reached on every path that gets past the guards without throwing, leaving a false
            // entry so isVideoReady(u_Appid) stays false until onResult stores a new ad.
            adIsReadyMap.put(u_Appid, false);
        } catch (Exception e) {
            if (onVideoAdStateListener != null) {
                onVideoAdStateListener.onVideoAdFailed(ErrorCode.PARAMETER_ERR_LIMIT.getCode(), u_Appid);
            }
            adIsReadyMap.put(u_Appid, false);
        }
    }

    /**
     * Returns false for a null id or an id with no entry; the local variable shadows the static
     * field of the same name.
     */
    public boolean isVideoReady(String u_Appid) {
        boolean isVideoReady = false;
        if (u_Appid != null && adIsReadyMap.containsKey(u_Appid)) {
            isVideoReady = adIsReadyMap.get(u_Appid);
        }
        return isVideoReady;
    }

    public boolean isVideoReady() {
        return isVideoReady;
    }

    /**
     * Writes a process-wide value in Constants; nothing in this class sets it back.
     */
    public void setCLoseBtnBig() {
        Constants.CLOSE_BUTTON = 38;
    }

    /**
     * Default-slot play: the same guards and extras as the per-id version, without the
     * uniplayappid extra, plus a play-time record used later to remove cached video files.
     */
    public void playVideoAd() {
        try {
            // Returns silently while a load is running, so a play issued too early is neither
            // reported nor retried.
            if (adViewState == Request_State && !isVideoReady) {
                return;
            }
            if (!isVideoReady) {
                if (videoAdListener != null) {
                    videoAdListener.onVideoAdFailed("请重新拉取素材.");
                }
                return;
            }

            if (context != null && ad != null) {
                if (!TextUtils.isEmpty(ad.videoUrl)) {
                    Intent intent = new Intent(this.context, VideoAdActivity.class);
                    intent.putExtra("vhtml", ad.videoHtml);
                    intent.putExtra("vurl", ad.videoUrl);
                    intent.putExtra("lurl", ad.linkUrl);
                    intent.putExtra("lpg", ad.landingPage);
                    intent.putExtra("lpgclose", ad.landingCloseUrls);
                    if (ad.landingClickUrls != null && ad.clickUrls != null) {
                        ad.landingClickUrls.addAll(ad.clickUrls);
                        SDKLog.e("info", "click去重前长度" + ad.landingClickUrls.size());
                        // Merging click into lpgclick and passing the list through a HashSet
                        // removes duplicate URLs but does not keep their order. ad.landingClickUrls is
                        // replaced, so the merged list stays on the entity.
                        ad.landingClickUrls = new ArrayList<String>(new HashSet<String>(ad.landingClickUrls));
                        SDKLog.e("info", "click去重后长度" + ad.landingClickUrls.size());
                    }
                    intent.putExtra("lpgclick", ad.landingClickUrls);
                    intent.putExtra("vs", ad.videoStartUrls);
                    intent.putExtra("vc", ad.videoCompleteUrls);
                    intent.putExtra("vi", ad.videoImpressionUrls);
                    intent.putExtra("keep", ad.keepSeconds);
                    intent.putExtra("imp", ad.impressionUrls);
                    intent.putExtra("pkg", ad.packageName);
                    intent.putExtra("cname", ad.callbackNames);
                    intent.putExtra("downsucc ", ad.downloadSuccUrls);
                    intent.putExtra("installsucc", ad.installSuccUrls);
                    intent.putExtra("appactive", ad.appActiveUrls);

                    intent.putExtra("md5", ad.md5);
                    intent.putExtra("sin", ad.sinFlag);
                    intent.putExtra("rpt", ad.reportType);
                    intent.putExtra("appname", ad.appName);
                    intent.putExtra("appicon", ad.appIcon);
                    intent.putExtra(ParserTags.clickType, ad.clickType);

                    if (!ad.paramsByType.isEmpty()) {
                        intent.putExtra("pt", ad.paramsByType);
                    }
                    intent.putExtra("lpic", ad.landingPic);
                    intent.putExtra("hidelogo", ad.hideLogo);
                    intent.putExtra("istouch", ad.isTouch);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (video_topleft_logo != 0) {
                        intent.putExtra("video_topleft_logo",
                                PicUtils.bitmapToBytes(PicUtils.drawableToBitmap(context.getResources()
                                        .getDrawable(video_topleft_logo))));
                    }
                    intent.putExtra("adLogo", adLogo);
                    intent.putExtra("closeTiem", closeTiem);
                    intent.putExtra("playgame", ad.isPlayGame);
                    intent.putExtra(ParserTags.words, ad.words);
                    intent.putExtra(ParserTags.adDeepLink, ad.deepLinkUrl);
                    intent.putExtra(ParserTags.isSuonaAd, ad.issuona);
                    intent.putExtra(ParserTags.isMute, ad.isMute);
                    intent.putExtra("isbtn", ad.isButton);
                    intent.putExtra("btnid", ad.buttonId);
                    intent.putExtra("logoid", ad.logoId);
                    intent.putExtra("btnsz", ad.buttonSize);
                    intent.putExtra("dtimes", ad.dTimes);
                    intent.putExtra("hidedtip", ad.hideDownloadTip);
                    intent.putExtra("noxy", ad.noXy);

                    intent.putExtra(ParserTags.ishn, ad.ishn);
                    intent.putExtra(ParserTags.isblur, ad.isblur);
                    SDKLog.debug(this.getClass().getName(), "VurlMd5 savaPlayVurlTime:" + System.currentTimeMillis());
                    // Stores the play time under the MD5 of the video URL; onResult later compares
                    // this time with vdeltm to decide whether the cached file is deleted.
                    store.savaPlayVurlTime(MD5.getMD5(ad.videoUrl), System.currentTimeMillis());
                    this.context.startActivity(intent);
                    // Dropping the ad means a second play without a new load shows nothing.
                    ad = null;
                } else if (!TextUtils.isEmpty(ad.html)) {
                    if (ad.waitSeconds == 0) {
                        ad.waitSeconds = 15;
                    }
                    // Uses the constructor without an app id, and this object is again the
                    // listener.
                    new InterstitialAd(this.context, this).showInterstitialAd((Activity) this.context, ad);
                    ad = null;
                } else {
                    if (videoAdListener != null) {
                        videoAdListener.onVideoAdFailed("暂无相关素材");
                    }
                }
            }
            // Reached after a show, a no-material failure, or a null context or ad, so each play
            // needs a new load.
            isVideoReady = false;
        } catch (Exception e) {
            if (videoAdListener != null) {
                videoAdListener.onVideoAdFailed(ErrorCode.PARAMETER_ERR_LIMIT.getCode());
            }
            isVideoReady = false;
        }
    }

    @Override
    public void onResult(Object result) {
        TaskEntity task = (TaskEntity) result;
        if (task.requestCode == 259) {
            AdEntity ad = (AdEntity) task.result;
            // resCode 0 is the only success code; any other value goes to the failure branch at
            // the end.
            if (ad.resCode == 0) {
                // Package and URL rules run before anything is stored; a rejection reports
                // PKG_RULE_LIMIT and counts as a failure.
                if (RuleManage.getInstance().isValid(context, ad.denyPackages, ad.havePackages, ad.ruleUrls)) {
                    // The shared ad is replaced even when it later turns out to have neither video
                    // nor HTML.
                    if (task.u_appid == null || TextUtils.isEmpty(task.u_appid)) {
                        this.ad = ad;
                    }
                    // An HTML ad needs no download and is marked ready here; an ad with neither
                    // video nor HTML is reported with ad.message and counted as a failure.
                    if (TextUtils.isEmpty(ad.videoUrl)) {
                        if (!TextUtils.isEmpty(ad.html)) {// 重置生效广告数
                            if (store != null) {
                                // A usable ad resets the failure count and time, and stores
                                // noAdNum and noAdWait as the slot's request limit and period.
                                store.setVideoFailCount(0);
                                store.setVideoFailTime("");
                                store.setRequestLimit(uniplaySlotid, ad.noAdNum);// 存储广告无效数
                                store.setRequestPeriod(uniplaySlotid, ad.noAdWait);// 存储广告无效时间
                            }

                            if (!Utils.stringIsEmpty(task.u_appid)) {
                                adMap.put(task.u_appid, ad);
                                adIsReadyMap.put(task.u_appid, true);
                                SDKLog.e(this.getClass().getName(), "u_appid" + task.u_appid + " html-adMap:" + adMap.size());
                                if (onVideoAdStateListener != null) {
                                    onVideoAdStateListener.onVideoAdReadySuccess(task.u_appid);
                                }
                            } else {
                                this.isVideoReady = true;
                                if (videoAdListener != null) {
                                    videoAdListener.onVideoAdReady();
                                }
                            }

                        } else {
                            if (!Utils.stringIsEmpty(task.u_appid)) {
                                if (onVideoAdStateListener != null) {
                                    onVideoAdStateListener.onVideoAdFailed(ad.message, task.u_appid);
                                }
                            } else {
                                if (videoAdListener != null) {
                                    videoAdListener.onVideoAdFailed(ad.message);
                                }
                            }

                            if (store != null) {
                                // Each failure adds one to the stored count and records the time
                                // as yyyy-M-d HH:mm:ss, with month and day not zero-padded.
                                store.setVideoFailCount(store.getVideoFailCount() + 1);
                                store.setVideoFailTime(Utils.formatCurrentTime("yyyy-M-d HH:mm:ss"));
                            }
                        }
                        // Both HTML outcomes end the request here; the video branch leaves
                        // Request_State in place while the download runs.
                        adViewState = Default_State;
                    } else {
                        // 重置生效广告数
                        if (store != null) {
                            store.setVideoFailCount(0);
                            store.setVideoFailTime("");
                            store.setRequestLimit(uniplaySlotid, ad.noAdNum);// 存储广告无效数
                            store.setRequestPeriod(uniplaySlotid, ad.noAdWait);// 存储广告无效时间
                        }

                        // A per-id video ad is stored now but not marked ready; readiness waits
                        // for the download.
                        if (!Utils.stringIsEmpty(task.u_appid)) {
                            adMap.put(task.u_appid, ad);
                            SDKLog.e(this.getClass().getName(), "u_appid" + task.u_appid + "  vurl-adMap:" + adMap.size());
                        }


                        // For each stored URL hash, the seconds since it was last played are
                        // compared with the new ad's vdeltm. For example, a play 7 200 000 ms ago
                        // gives 7200 s, and with vdeltm 3600 the file DL_PATH plus key is deleted.
                        String[] resultArray = null;

                        try {
                            resultArray = store.getVurlMd5Array();
                            SDKLog.e(this.getClass().getName(), "VurlMd5 resultArray" + Arrays.toString(resultArray));
                            if (resultArray != null) {
                                for (String key : resultArray) {
                                    long play_ime = store.getPlayVurlTime(key);

                                    // 距上次播放的秒数，未播放过记为0
                                    long interval_time = (System.currentTimeMillis() - play_ime) / 1000;
                                    // Without this, a never-played key would measure seconds since
                                    // the epoch and its file would always be deleted.
                                    if (play_ime == 0) {
                                        interval_time = play_ime;
                                    }
                                    SDKLog.debug(this.getClass().getName(), "VurlMd5 icurrentTimeMillis-play_ime-->" + System.currentTimeMillis() + " - " + play_ime + "=" + "interval_time:" + interval_time);

                                    SDKLog.e(this.getClass().getName(), "VurlMd5 ad.vdeltm" + ad.vdeltm);
                                    // The comparison is strict, so a file exactly vdeltm seconds
                                    // old is kept.
                                    if (interval_time > ad.vdeltm) {
                                        Utils.deleteFile(new File(DownloadService.DL_PATH + key));
                                    }
                                }
                            }
                            // Records this ad's URL hash so later results consider its file. Any
                            // error in this block is printed and swallowed so the download still
                            // starts.
                            store.saveVurlMd5(MD5.getMD5(ad.videoUrl));
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }


                        // Dispatches to the shared default download or a per-id task, depending on
                        // whether the task carries an app id.
                        loadVideo(ad, task.u_appid);
                        // 跟踪下载次数
                        AdManager.trackFetched();
                    }
                } else {
                    // The rule rejection is reported to the listener of the mode the request came
                    // from.
                    if (!Utils.stringIsEmpty(task.u_appid)) {
                        if (onVideoAdStateListener != null) {
                            onVideoAdStateListener.onVideoAdFailed(ErrorCode.PKG_RULE_LIMIT.getCode(), task.u_appid);
                        }
                    } else {
                        if (videoAdListener != null) {
                            videoAdListener.onVideoAdFailed(ErrorCode.PKG_RULE_LIMIT.getCode());
                        }
                    }

                    adViewState = Default_State;
                    if (store != null) {
                        store.setVideoFailCount(store.getVideoFailCount() + 1);
                        store.setVideoFailTime(Utils.formatCurrentTime("yyyy-M-d HH:mm:ss"));
                    }
                }
            } else {
                // A non-zero resCode reports the server's message when it has one, and
                // FOUND_AD_ERR otherwise.
                if (!Utils.stringIsEmpty(task.u_appid)) {
                    if (onVideoAdStateListener != null) {
                        if (ad.message != null && !ad.message.isEmpty()) {
                            onVideoAdStateListener.onVideoAdFailed(ad.message, task.u_appid);
                        } else {
                            onVideoAdStateListener.onVideoAdFailed(ErrorCode.FOUND_AD_ERR.getCode(), task.u_appid);
                        }
                    }
                } else {
                    if (videoAdListener != null) {
                        if (ad.message != null && !ad.message.isEmpty()) {
                            videoAdListener.onVideoAdFailed(ad.message);
                        } else {
                            videoAdListener.onVideoAdFailed(ErrorCode.FOUND_AD_ERR.getCode());
                        }
                    }
                }

                adViewState = Default_State;

                if (store != null) {
                    store.setVideoFailCount(store.getVideoFailCount() + 1);
                    store.setVideoFailTime(Utils.formatCurrentTime("yyyy-M-d HH:mm:ss"));
                }
            }
        }
    }

    /**
     * A new AdDownloadTask is built on each call, so the queue check skips the submit only when an
     * equal task is already waiting; a running task is no longer in the queue.
     */
    private void loadVideo(final AdEntity adEntity, final String u_Appid) {
        if (Utils.stringIsEmpty(u_Appid)) {
            // The default slot's ad is this.ad: its result comes back through mHandler.
            loadVideo();
            return;
        }
        // 将下载任务添加到任务队列中
        Runnable task = new AdDownloadTask(this, adEntity, u_Appid);
        if (!mThreadPool.getQueue().contains(task)) {
            mThreadPool.execute(task);
        }
    }

    /**
     * This runnable downloads the shared ad field, the default slot's ad. It expects ad to have been
     * set before it runs.
     */
    private Runnable loadVideo = new VideoDownloadTask(this);

    /**
     * 将下载任务添加到任务队列中
     */
    private void loadVideo() {
        // The same Runnable instance is submitted each time, so at most one default download waits
        // in the queue, though another may already be running.
        if (!mThreadPool.getQueue().contains(loadVideo)) {
            mThreadPool.execute(loadVideo);
        }
    }

    @Override
    public void onError(Object result) {
        // Anything thrown inside, for example by a null task.error, is printed and swallowed,
        // which also skips the state reset and the counters.
        try {
            TaskEntity task = (TaskEntity) result;
            if (task.requestCode == 259) {
                if (!Utils.stringIsEmpty(task.u_appid)) {
                    if (onVideoAdStateListener != null) {
                        onVideoAdStateListener.onVideoAdFailed(task.error.message,
                                task.u_appid);
                    }
                } else {
                    if (videoAdListener != null) {
                        videoAdListener.onVideoAdFailed(task.error.message);
                    }
                }

                adViewState = Default_State;

                if (store != null) {
                    store.setVideoFailCount(store.getVideoFailCount() + 1);
                    store.setVideoFailTime(Utils.formatCurrentTime("yyyy-M-d HH:mm:ss"));
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInterstitialAdClick(String uniplayAppid) {

    }

    /**
     * A shown per-id interstitial is reported as a completed video. There is no null check, so
     * onVideoAdStateListener must be set before a per-id HTML ad is played; the same holds for the
     * two per-id callbacks below.
     */
    @Override
    public void onInterstitialAdShow(String uniplayAppid) {
        onVideoAdStateListener.onVideoAdComplete(uniplayAppid);
    }

    @Override
    public void onInterstitialAdReady(String uniplayAppid) {
    }

    @Override
    public void onInterstitialAdFailed(String failedReason, String uniplayAppid) {
        onVideoAdStateListener.onVideoAdFailed(failedReason, uniplayAppid);
    }

    @Override
    public void onInterstitialAdClose(String uniplayAppid) {
        onVideoAdStateListener.onVideoAdClose(uniplayAppid);
    }

    @Override
    public void onWebClick() {

    }

    /**
     * These callbacks forward to videoAdListener without a null check, so it must be set before a
     * default-slot HTML ad is played.
     */
    @Override
    public void onAdShow() {
        videoAdListener.onVideoAdComplete();
    }

    @Override
    public void onAdReady() {

    }

    @Override
    public void onAdError(String failedReason) {
        videoAdListener.onVideoAdFailed(failedReason);

    }

    @Override
    public void onAdClose() {
        videoAdListener.onVideoAdClose();
    }

    /**
     * Listener for the per-app-id mode; it is set separately from init and is the only channel for
     * per-id results.
     */
    OnVideoAdStateListener onVideoAdStateListener;

    public void setOnVideoAdStateListener(OnVideoAdStateListener onVideoAdStateListener) {
        this.onVideoAdStateListener = onVideoAdStateListener;
    }


    public OnVideoAdStateListener getOnVideoAdStateListener() {
        return onVideoAdStateListener;
    }
}
