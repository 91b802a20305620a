/*
 * A WebView for showing ads that enables JavaScript, DOM storage and databases, exposes a
 * JavaScriptInterface to pages as "wzad", and records touch coordinates. On lift, the down and up
 * points fill placeholders in the ad's landing page and go to the bridge. When reportClick is
 * called, each filtered URL gets the same points and is sent over HTTP. Listener setters and setAd
 * forward to the bridge created in the constructor.
 */
package com.prilador.sdk;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;

import com.prilador.sdk.net.HttpUtil;
import com.prilador.sdk.utils.SDKLog;
import com.prilador.sdk.utils.Utils;

import java.util.ArrayList;

public class WZAdWebView extends BaseWebView implements
        DownloadListener, ClickReporter {

    public WZAdWebView(Context context) {
        super(context);
        setAnimationCacheEnabled(true);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setAnimationCacheEnabled(true);
        setDrawingCacheEnabled(true);
        this.setOverScrollMode(View.OVER_SCROLL_NEVER);
        this.setHorizontalScrollBarEnabled(false);// 水平不显示
        // Re-enables the vertical scrollbar that was disabled earlier in the constructor; this
        // later call is the one that stays.
        this.setVerticalScrollBarEnabled(true); // 垂直显示
        this.setVerticalScrollbarOverlay(true);
        CookieManager.getInstance().setAcceptCookie(true);
        WebSettings settings = this.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setGeolocationEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setSaveFormData(true);
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setLightTouchEnabled(true);// 触摸焦点
        settings.setLoadWithOverviewMode(true);// 全屏
        settings.setUseWideViewPort(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setBlockNetworkImage(false);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Before KitKat the database path must be set here; from API 19 the WebView manages it and
        // this setter has no effect.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            settings.setDatabasePath("/data/data/" + context.getPackageName()
                    + "/databases/"); // API 19
            // deprecation
        }

        // 1024 * 1024 * 80 = 83,886,080 bytes.
        settings.setAppCacheMaxSize(1024 * 1024 * 80);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            setScrollBarSize(2);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Replaces the HIGH priority set above, so LOW is what stays.
        getSettings().setRenderPriority(WebSettings.RenderPriority.LOW);
        // The bridge is created here so the setters that forward to it have a target, and this
        // view is registered with it as the show-URL listener.
        jsInterface = new JavaScriptInterface(context);
        addJavascriptInterface(jsInterface, "wzad");
        jsInterface.setShowUrlListener(this);
        this.setDownloadListener(this);
    }

    public AdEntity ad;
    float downX, downY, upX, upY;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();

                break;
            case MotionEvent.ACTION_UP:
                upX = event.getX();
                upY = event.getY();
                // Requires a non-null ad from setAd before the first lift. The landing page is
                // rewritten in place, so once its placeholders are filled, later taps leave it
                // unchanged.
                ad.landingPage = replaceClickCoords(ad.landingPage);
                jsInterface.setClickPoint(downX, downY, upX, upY);
                SDKLog.debug("WZAdWebView:", "replace-lpg坐标替换:" + ad.landingPage);
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 替换lpg中的坐标.
     *
     * @param landingPage
     */
    String replaceClickCoords(String landingPage) {
        SDKLog.debug(getClass().getName(), "replace-坐标" + downX + ":" + downY + ":"
                + upX + ";" + upY);
        // Each placeholder becomes the float's string form: downX 12.5 and upY 300 give 12.5 and
        // 300.0. These patterns hold no regex metacharacters, so replaceAll matches them
        // literally.
        return landingPage.replaceAll("IT_CLK_PNT_DOWN_X", downX + "")
                .replaceAll("IT_CLK_PNT_DOWN_Y", downY + "")
                .replaceAll("IT_CLK_PNT_UP_X", upX + "")
                .replaceAll("IT_CLK_PNT_UP_Y", upY + "");
    }

    JavaScriptInterface jsInterface;

    /**
     * Listener setters forward to the bridge and drop the listener if the bridge is null.
     */
    public void setBannerListener(AdClickListener listener) {
        if (jsInterface != null)
            jsInterface.setAdClickListener(listener);
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        if (jsInterface != null)
            jsInterface.setWebClickListener(listener);
    }

    public void setSplashListener(SplashListener listener) {
        if (jsInterface != null) {
            jsInterface.setSplashListener(listener);
        }
    }

    public void setAd(AdEntity ad) {
        if (jsInterface != null) {
            // The ad is stored both here, for substitution on touch, and in the bridge.
            this.ad = ad;
            jsInterface.setAd(ad);
        }
    }

    /**
     * Each URL returned by Utils.filterUrls for Constants.whiteList is reported with the latest
     * touch coordinates, after the optional web click listener is told. Before any touch, all four
     * coordinates are 0.0.
     */
    @Override
    public void reportClick(ArrayList<String> showUrlList) {
        ArrayList<String> filterShowUrlList = Utils.filterUrls(showUrlList,
                Constants.whiteList);
        if (webClickListener != null)
            webClickListener.onWebClick(this);
        SDKLog.debug("info", "WZAdWebView" + "--点击上报--:");
        for (String showUrl : filterShowUrlList) {
            reportClickUrl(replaceClickCoords(showUrl));
        }
    }

    /**
     * 上报点击url.
     *
     * @param showUrl
     */
    public void reportClickUrl(final String showUrl) {
        try {
            SDKLog.debug("info", "WZAdWebView" + "-url--点击上报--:" + showUrl);
            // Code 257 with a ClickParser and no callback, so the response is not delivered here;
            // exceptions are printed and swallowed.
            HttpUtil.sendRequest(showUrl,
                    257, new ClickParser(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype, long contentLength) {
        // Page downloads are only logged; nothing is downloaded.
        SDKLog.debug("onDownloadStart", url + " " + userAgent + " "
                + contentDisposition + " " + mimetype + " " + contentLength);
    }

    private WebViewListener webClickListener;

    public void setWebClick(WebViewListener webClickListener) {
        this.webClickListener = webClickListener;
    }
}
