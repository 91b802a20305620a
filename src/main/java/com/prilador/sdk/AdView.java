/*
 * Shows a rotating banner ad in a FrameLayout that holds a ViewSwitcher of two ad WebViews.
 * requestAd posts a JSON request tagged 259, and onResult checks the reply and posts message 257,
 * whose handler loads the ad HTML into the front or back WebView. When that page finishes,
 * AdWebClient calls back into showNextAd, which brings the new view on screen, and the end of the
 * out-animation swaps the front and back references. Message 259 also runs a timed refresh loop
 * that is armed on attach, re-armed after each failed fetch and cancelled on detach.
 */
package com.prilador.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import com.prilador.sdk.animation.SwitchAnimeFactory;
import com.prilador.sdk.animation.SwitchAnimation;
import com.prilador.sdk.api.ErrorCode;
import com.prilador.sdk.api.UniplayAdAPI;
import com.prilador.sdk.basic.RuleManage;
import com.prilador.sdk.net.HttpUtil;
import com.prilador.sdk.net.TaskEntity;
import com.prilador.sdk.utils.SDKLog;
import com.prilador.sdk.utils.SettingsStore;
import com.prilador.sdk.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Receives HTTP results through TaskCallback; only replies tagged 259 are acted on, and other
 * request codes pass through onResult and onError untouched.
 */
public class AdView extends FrameLayout implements TaskEntity.TaskCallback {

    private String adLogo;

    /**
     * selfView must be set before init, because the handler and the page callback reach this view
     * through it. key must be non-null, since init calls replace on it.
     */
    public AdView(Context context, int num, String key) {
        super(context);
        this.context = context;
        appId = key;
        adSize = num;
        selfView = this;
        init(context);
    }

    /**
     * Both attributes are read from the app's own resource namespace. A missing adSize gives -1,
     * which init swaps for AdSize.getAutoType(). A missing uniplayAppid leaves appId null, and
     * init then throws a NullPointerException.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        adSize = -1;
        adSize = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/" + context.getPackageName(),
                "adSize", -1);
        appId = attrs.getAttributeValue(
                "http://schemas.android.com/apk/res/" + context.getPackageName(), "uniplayAppid");

        selfView = this;
        init(context);
    }

    /**
     * Passing -1 as the size makes init pick the automatic size code.
     */
    public AdView(Context context, String key) {
        super(context);
        this.context = context;
        appId = key;
        adSize = -1;
        selfView = this;
        init(context);
    }

    // 注册回调接口方法，供自定义组件调用
    public void setAdListener(AdClickListener adListener) {
        // The listener is kept here for the failure and ready callbacks, and is also handed to the
        // AdListenerHolder singleton so code outside this view reaches the same one.
        this.adListener = adListener;
        AdListenerHolder.getInstance().setAdClickListener(adListener);
    }

    public int getAnimeType() {
        return animeType;
    }

    public void setAnimeType(int animeType) {
        this.animeType = animeType;
    }

    /**
     * Must run once per instance, after appId and adSize are set. It registers the app id, builds
     * the shared web client and adds the ViewSwitcher as this layout's only child.
     */
    private void init(Context ctx) {
        try {
            // Interval is in seconds. If the config read throws, refreshInterval keeps its initial
            // 0, which onAttachedToWindow turns into -1, so no ad is ever requested.
            this.refreshInterval = (int) ConfigureModule.getConfigValue("banner", "intervaltime");
        } catch (Exception e) {
        }

        store = SettingsStore.getInstance(this.context);
        Utils.init(this.context);
        setAnimationCacheEnabled(true);
        attachedToWindow = false;
        setFocusable(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setClickable(true);
        animeType = 1;
        currentAnimeType = 1;
        // Strips every space and lowercases, so "AB C1" becomes "abc1". The normalised id is what
        // AdManager, signIn and the ad request all receive.
        appId = (appId.replace(" ", "")).toLowerCase();
        AdManager.getInstance().init(context, appId);
        UniplayAdAPI.getInstance().signIn(ctx, appId, slotId);
        webClient = new AdWebClient(ctx);
        // Page events from either WebView reach WebViewCallback through this one client.
        webClient.pageListener = new WebViewCallback();
        if (adSize == -1) {
            adSize = AdSize.getAutoType();
        }
        viewSwitcher = new ViewSwitcher(this.context);
        int adWidth = AdSize.getWidth(adSize);
        int adHeight = AdSize.getHeight(adSize);

        // The switcher starts at the size code's fixed dimensions. onResult may later replace
        // these params with padded ones.
        android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(adWidth,
                adHeight, 0x99);
        viewSwitcher.setLayoutParams(params);
        addView(viewSwitcher);

    }

    /**
     * 设置关闭时间
     */
    public void setCloseTiem(int closeTime) {
        this.closeTime = closeTime;
    }

    public void setAdLogo(String adLogo) {
        this.adLogo = adLogo;
    }

    /**
     * 设置banner 的广告样式
     */
    public void setBannerStyle() {
        // Writes a static field in Constants, so the value is shared by every instance rather than
        // set per view.
        Constants.CLOSE_BUTTON = 38;
    }

    /**
     * 设置诱屏的图片距广告位两边的间距
     */
    public void setPaddingDp(int paddingDp) {
        this.paddingDp = paddingDp;
    }

    /**
     * 请求数据
     */
    protected void requestAd() {
        // An ad is only requested while this view is attached and VISIBLE. Otherwise the listener
        // gets the "This AdView is invisible" failure.
        if (attachedToWindow && getVisibility() == View.VISIBLE) {
            try {
                // 检测banle开关
                if (!(boolean) ConfigureModule.getConfigValue("banner", "adswitch")) {
                    return;
                }
                // 本地频控 弹窗 banner
                if (store != null) {
                    // The local frequency check runs only when the settings store exists. Going
                    // over the limit reports NOT_SEND_REQUEST_ONEHOUS_LIMIT and skips the request.
                    if (!RuleManage.getInstance().checkFrequency(context, "banner")) {
                        if (adListener != null) {
                            adListener.onAdFailed(ErrorCode.NOT_SEND_REQUEST_ONEHOUS_LIMIT
                                    .getCode());
                        }
                        return;
                    }
                }

                SDKLog.debug("mHandler", "请求广告");
                JSONObject json = new JSONObject();

                json.put("appid", appId);
                json.put("slotid", slotId);
                json.put("vsdk", 50704);
                // Size codes 7, 8, 9 and 10 ask for ad type 1. Every other size asks for type 0.
                if (adSize == 8 || adSize == 7 || adSize == 10 || adSize == 9) {
                    json.put("adt", 1);// 全屏
                } else {
                    json.put("adt", 0);// 横幅
                }
                json.put("adw", AdSize.getWidth(adSize));
                json.put("adh", AdSize.getHeight(adSize));

                json.put("chn", ConfigureModule.getConfigValue("", "c").toString());
                // 1横屏屏幕,2竖屏屏幕
                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    json.put("dso", 1);
                } else {
                    json.put("dso", 2);
                }
                // 设备信息
                json.put("device", DeviceInfo.infoJson);
                // app信息
                json.put("app", AppInfo.infoJson);

                // 位置信息
                json.put("geo", GeoInfo.infoJson);
                SDKLog.debug("Request", json.toString());

                // The reply is parsed by AdParser and comes back to onResult or onError carrying
                // requestCode 259. trackRequest is counted only after the post call returns
                // without throwing.
                HttpUtil.post("https://api.adhost.example/phone/get.php",
                        new StringEntity(json.toString(), "utf-8"), 259,
                        new AdParser(), this);
                AdManager.trackRequest();
            } catch (Exception e) {
                e.printStackTrace();
                if (adListener != null) {
                    adListener.onAdFailed(ErrorCode.PARAMETER_ERR_LIMIT.getCode());
                }
            }
        } else {
            if (adListener != null) {
                adListener.onAdFailed("This AdView is invisible");
            }
        }

    }

    /**
     * Animations are installed only when the random type differs from currentAnimeType; otherwise
     * the ones installed earlier stay in place. The listener on the out-animation is what later
     * calls swapWebViews.
     */
    private void updateAnimation() {
        int type = SwitchAnimeFactory.randomAnimationType();
        if (currentAnimeType == type) {
            return;
        }

        currentAnimeType = type;
        SwitchAnimation sa = SwitchAnimeFactory.create(type);

        viewSwitcher.setInAnimation(sa.getInAnimation(adSize));
        Animation outAnimation = sa.getOutAnimation(adSize);
        outAnimation.setAnimationListener(new SwitchAnimationListener());
        viewSwitcher.setOutAnimation(outAnimation);
    }

    /**
     * Routes AdWebClient page events. A finished load shows the new ad. A started navigation posts
     * 259 at once, which, unless refresh is off, requests a fresh ad and restarts the timer.
     */
    private class WebViewCallback implements WebViewListener {

        @Override
        public void onPageFinished(WebView view) {
            selfView.showNextAd();
        }

        @Override
        public void onPageStarted(WebView view) {
            handler.sendEmptyMessage(259);
        }

        @Override
        public void onWebClick(WebView view) {
        }

    }

    /**
     * The swap waits for the out-animation to end, so the outgoing view is off screen before its
     * reference is moved and cleared.
     */
    private class SwitchAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            swapWebViews();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

    }

    /**
     * The child count tells which stage the switcher is in. With 0 children the first ad's front
     * view is added. With 1, the back view is added and shown. With 2, the back view, just
     * reloaded by the 257 handler, is shown.
     */
    private void showNextAd() {
        updateAnimation();
        SDKLog.debug("doll", "viewSwitcher.getChildCount() " + viewSwitcher.getChildCount());

        try {
            switch (viewSwitcher.getChildCount()) {
                case 0:
                    viewSwitcher.addView(webView);
                    break;
                case 1:
                    // Detaching the shared client from the outgoing front view stops its later
                    // page events from reaching webClient, which now holds the new ad.
                    webView.setWebViewClient(null);
                    viewSwitcher.addView(backWebView);
                    viewSwitcher.setDisplayedChild(viewSwitcher.indexOfChild(backWebView));
                    break;
                default:
                    webView.setWebViewClient(null);
                    viewSwitcher.setDisplayedChild(viewSwitcher.indexOfChild(backWebView));
                    break;
            }
            // trackShow is counted only when the switch above did not throw; any exception is
            // swallowed.
            AdManager.trackShow();
        } catch (Exception e) {
        }

    }

    /**
     * After the swap, webView is the view on screen and backWebView is the old one, cleared so the
     * next 257 message can reload it. Before a second ad arrives backWebView is null and nothing
     * changes.
     */
    private void swapWebViews() {
        if (backWebView != null) {
            WZAdWebView temp = webView;
            webView = backWebView;
            backWebView = temp;
            backWebView.clearCache(true);
            backWebView.destroyDrawingCache();
            backWebView.clearView();

        }
    }

    /**
     * The list is also stored globally in Constants.impressionList. Each URL is sent tagged 260,
     * which onResult ignores. An exception stops the remaining URLs.
     */
    private void reportShow(ArrayList<String> showUrls) {
        Constants.impressionList = showUrls;
        SDKLog.debug("info", "AdView--显示上报--");
        try {
            for (String s : showUrls) {
                HttpUtil.sendRequest(s, 260, new ClickParser(), this);
                SDKLog.debug("info", "sendShowTrack--显示上报--:" + s);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SDKLog.debug("info", "AdView--显示上报出错--:" + e.getMessage());
        }

    }

    @Override
    @SuppressLint("WrongConstant")
    protected void onAttachedToWindow() {
        SDKLog.debug("onAttachedToWindow", "onAttachedToWindow " + getVisibility());
        // The flag is set before the calls below, because requestAd refuses to run while it is
        // false. With an interval of 30, a 259 message is queued for 30000 ms and one request goes
        // out now. With 0, the interval becomes -1 and nothing is requested.
        attachedToWindow = true;
        setRefreshInterval(refreshInterval);
        if (refreshInterval != -1) {
            requestAd();
        }
        super.onAttachedToWindow();
    }

    @Override
    public int getVisibility() {
        return super.getVisibility();
    }

    @Override
    @SuppressLint("WrongConstant")
    protected void onDetachedFromWindow() {
        SDKLog.debug("onDetachedFromWindow", "onDetachedFromWindow" + getVisibility());
        // setRefreshInterval(-1) removes any queued 259 message and stores -1 as the interval.
        attachedToWindow = false;
        setRefreshInterval(-1);
        super.onDetachedFromWindow();
    }

    /**
     * Both 0 and -1 turn refresh off. Any other value replaces the queued 259 message with one
     * delayed by value × 1000 ms, so repeated calls never stack timers.
     */
    public void setRefreshInterval(int refreshInterval) {
        SDKLog.debug("setRefreshInterval", refreshInterval + " setRefreshInterval");
        if ((refreshInterval == -1) || (refreshInterval == 0)) {
            this.refreshInterval = -1;
            handler.removeMessages(259);
        } else {
            this.refreshInterval = refreshInterval;
            handler.removeMessages(259);
            handler.sendEmptyMessageDelayed(259,
                    this.refreshInterval * 1000);
        }
    }

    @Override
    public void onResult(Object result) {
        TaskEntity entity = (TaskEntity) result;
        if (entity.requestCode == 259) {
            AdEntity ad = (AdEntity) entity.result;
            if (ad.resCode == 0) {
                // The ad is shown only if RuleManage accepts its deny-package, have-package and
                // rule-URL constraints.
                if (RuleManage.getInstance().isValid(context, ad.denyPackages, ad.havePackages,
                        ad.ruleUrls)) {
                    if (store != null) {
                        // A valid ad resets the failure counter and time, and stores the server's
                        // request limit and wait period under slotId.
                        store.setBannerFailCount(0);
                        store.setBannerFailTime("");
                        store.setRequestLimit(slotId, ad.noAdNum);
                        store.setRequestPeriod(slotId, ad.noAdWait);
                    }
                    try {
                        // 如果是banner广告 同时配置的 宽大于高 配置的图片也是宽大于高为标准
                        if (adSize == -1 && ad.adWidth > 0 && ad.adHeight > 0) {
                            if (ad.adWidth > ad.adHeight) {
                                // 宽>高

                                DecimalFormat decimalFormat = new DecimalFormat("0.00");
                                // 接收广告的 宽高比
                                double ratio = ad.adWidth * 1.0 / ad.adHeight;

                                SDKLog.debug(this.getClass().getName(), "宽高比:" + ratio);

                                int p = (int) TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP, paddingDp, this.context
                                                .getResources().getDisplayMetrics());

                                int adWidth = getWidth() - p * 2;

                                SDKLog.debug(this.getClass().getName(), "-----宽:" + getWidth());
                                int adHeight = (int) (adWidth / ratio);

                                adWidth = (int) (adHeight * ratio);
                                SDKLog.debug(this.getClass().getName(), "实际展示的高:" + adHeight

                                        + "宽:" + adWidth);

                                // New layout params, with side margins of p, are applied only when
                                // paddingDp is positive. Otherwise the switcher keeps its original
                                // size.
                                if (paddingDp > 0) {
                                    android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(
                                            adWidth, adHeight, 0x99);
                                    params.setMargins(p, 0, p, 0);
                                    viewSwitcher.setLayoutParams(params);
                                }
                            }
                        }

                    } catch (Exception e) {

                    }
                    // The ad is handed over as message 257, so WebView creation and loading run on
                    // the handler's thread, the looper of the thread that built this view.
                    handler.sendMessage(MessageFactory.obtain(257, ad));
                    AdManager.trackFetched();
                } else {
                    // Rejected by package rules: report PKG_RULE_LIMIT, count a failure with a
                    // timestamp, and re-arm the timer for a full interval.
                    if (adListener != null) {
                        adListener
                                .onAdFailed(ErrorCode.PKG_RULE_LIMIT
                                        .getCode());
                    }
                    if (store != null) {
                        store.setBannerFailCount(store.getBannerFailCount() + 1);
                        store.setBannerFailTime(Utils.formatCurrentTime("yyyy-M-d HH:mm:ss"));
                    }
                    setRefreshInterval(this.refreshInterval);
                }
            } else {

                if (adListener != null) {
                    // A nonzero result code with a non-empty message is reported as AD_NOT_FOUND.
                    // Without a message it is reported as FOUND_AD_ERR.
                    if ((ad.message != null) && (!ad.message.isEmpty())) {
                        adListener.onAdFailed(ErrorCode.AD_NOT_FOUND
                                .getCode());
                    } else {
                        adListener.onAdFailed(
                                ErrorCode.FOUND_AD_ERR.getCode());
                    }
                }
                if (store != null) {
                    store.setBannerFailCount(store.getBannerFailCount() + 1);
                    store.setBannerFailTime(Utils.formatCurrentTime("yyyy-M-d HH:mm:ss"));
                }
                setRefreshInterval(this.refreshInterval);
            }
        }

    }

    @Override
    public void onError(Object result) {
        try {
            TaskEntity entity = (TaskEntity) result;
            if (entity.requestCode == 259) {
                if (adListener != null) {
                    adListener.onAdFailed(entity.error.message);
                }
                setRefreshInterval(this.refreshInterval);
                if (store != null) {
                    store.setBannerFailCount(store.getBannerFailCount() + 1);
                    store.setBannerFailTime(Utils.formatCurrentTime("yyyy-M-d HH:mm:ss"));
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * True when the global visible rect is unavailable or smaller than the measured size in either
     * dimension. For example, a 720×100 view showing only 720×60 on screen returns true.
     */
    protected boolean isAdNotFullyVisible() {
        boolean isVisible;
        Rect currentRect = new Rect();
        isVisible = this.getGlobalVisibleRect(currentRect);
        if (!isVisible
                || currentRect.width() < getMeasuredWidth() || currentRect.height() < getMeasuredHeight()) {
            isVisible = false;
        } else {
            isVisible = true;
        }

        return !isVisible;
    }

    // 广告布局
    protected ViewSwitcher viewSwitcher;
    protected AdClickListener adListener;
    private AdWebClient webClient;
    /**
     * Front view, displayed after swaps. It is created by the first 257 message.
     */
    protected WZAdWebView webView;
    /**
     * Back view that loads the next ad while the front one is showing.
     */
    protected WZAdWebView backWebView;
    protected int adSize;
    protected Context context;
    private AdView selfView;
    private SettingsStore store;
    private String appId;
    /**
     * Also serves as the key under which the store keeps request limits and periods.
     */
    private String slotId = "banner";
    /**
     * Refresh period in seconds, where -1 means refresh is off. It starts at 0 until init reads
     * the config.
     */
    private int refreshInterval = 0;
    private volatile boolean attachedToWindow;
    private int animeType;
    /**
     * The animation type last installed on the switcher, compared against each new random pick.
     */
    private int currentAnimeType;
    private int paddingDp;
    /**
     * Default -1 is passed unchanged to replaceCloseTime when setCloseTiem is never called.
     */
    private int closeTime = -1;

    // 处理请求
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 259:
                    // With refresh off, the loop ends here without rescheduling.
                    if (refreshInterval == -1) {
                        return;
                    }
                    // A request is made only while the window has focus, but the message is
                    // re-queued either way, so the loop keeps running while unfocused.
                    if (selfView.hasWindowFocus()) {
                        requestAd();
                    }
                    handler.removeMessages(259);
                    handler.sendEmptyMessageDelayed(
                            259, refreshInterval * 1000);
                    break;
                case 257:
                    // 处理广告
                    AdEntity ad = (AdEntity) msg.obj;
                    String html = ad.html;

                    // closeTime and adLogo are written into the HTML by RuleManage before loading.
                    html = RuleManage.getInstance().replaceCloseTime(closeTime, html);
                    html = RuleManage.getInstance().replaceAdLogo(adLogo, html);
                    // The first ad goes into a new white front view. Later ads reuse one back
                    // view, created once with a transparent background.
                    if (webView == null) {
                        webView = new WZAdWebView(context);

                        webView.setAd(ad);
                        webView.getSettings().setSupportZoom(false);
                        webView.setBackgroundColor(Color.WHITE);
                        webView.setWebViewClient(webClient);
                        // setAd re-arms the client's one-time click report for the new ad.
                        webClient.setAd(ad);
                        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
                        if (adListener != null) {
                            webView.setBannerListener(adListener);
                            adListener.onAdReady(AdView.this);
                        }
                    } else {
                        if (backWebView == null) {
                            backWebView = new WZAdWebView(context);
                            backWebView.setBackgroundColor(Color.TRANSPARENT);
                            backWebView.getSettings().setSupportZoom(false);
                        }
                        backWebView.setWebViewClient(webClient);
                        webClient.setAd(ad);
                        backWebView.setAd(ad);
                        backWebView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");

                        if (adListener != null) {
                            backWebView.setBannerListener(adListener);
                            // onAdReady fires as soon as loading starts, before the page has
                            // finished.
                            adListener.onAdReady(AdView.this);
                        }
                    }
                    // Impressions are reported when loading begins, not when the view is shown.
                    reportShow(ad.impressionUrls);
                    break;
            }
        }
    };

}
