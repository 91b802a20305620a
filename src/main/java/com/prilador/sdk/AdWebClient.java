/*
 * Handles page events for the ad WebViews and turns navigations inside an ad into click reports,
 * downloads or an ad activity. setAd must be called with each new ad, because onPageStarted reads
 * its fields and sends the click URLs only once per ad. Every navigation other than about:blank is
 * passed to pageListener, and http or https URLs then go either to DownloadService, through a
 * saved database record, or to AdActivity with the ad's tracking lists. Finished loads are also
 * passed to pageListener, which shows the ad.
 */
package com.prilador.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prilador.sdk.net.HttpUtil;
import com.prilador.sdk.utils.DatabaseUtils;
import com.prilador.sdk.utils.Record;
import com.prilador.sdk.utils.SDKLog;
import com.prilador.sdk.utils.Utils;

import java.util.ArrayList;

public class AdWebClient extends WebViewClient {

    private Context context;
    private AdEntity ad;
    /**
     * Reset by setAd and set by the first onPageStarted, so click URLs are sent once per ad
     * however many navigations follow.
     */
    private boolean clickReported;
    public WebViewListener pageListener;

    public AdWebClient(Context context) {
        this.context = context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setAd(AdEntity ad) {
        this.ad = ad;
        this.clickReported = false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (pageListener != null) {
            pageListener.onPageFinished(view);
        }
    }

    @Override
    public void onLoadResource(WebView webView, String url) {
        super.onLoadResource(webView, url);
    }

    /**
     * Returning false lets the WebView load every URL itself, so each navigation reaches
     * onPageStarted, where it is acted on.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        SDKLog.debug("AdWebClient onPageStarted", " " + url);
        // about:blank loads are ignored entirely, with no listener call and no click report.
        if (url.equals("about:blank")) {
            return;
        }
        if (pageListener != null) {
            pageListener.onPageStarted(view);
        }
        try {
            if (!clickReported) {
                clickReported = true;
                reportClicks(ad.clickUrls);
            }
            Constants.whiteList = ad.clickUrls;
            Uri uri = Uri.parse(url);
            SDKLog.debug("AdWebClient onPageStarted " + uri.getPath(), uri.getScheme() + " " + url);
            // A URL without a scheme makes getScheme return null. The resulting exception is
            // caught below, after clicks have already been reported.
            String scheme = uri.getScheme().toLowerCase();

            if (scheme.equals("http") || scheme.equals("https")) {
                // A path ending in .apk, or any URL Utils.isDownloadUrl accepts, takes the
                // download branch. Other http and https URLs open AdActivity, and other schemes do
                // nothing more.
                if ((uri.getPath().toLowerCase().endsWith(".apk"))
                        || Utils.isDownloadUrl(url)) {

                    // The inserted record's id is passed as the "id" extra so the service can look
                    // up the download details.
                    long currentDownloadId = saveRecord(context, ad);
                    Intent nextIntent = new Intent(context.getApplicationContext(), DownloadService.class);
                    nextIntent.putExtra("action", "b");
                    nextIntent.putExtra("id", currentDownloadId);
                    nextIntent.putExtra("dtimes", ad.dTimes);
                    context.getApplicationContext().startService(nextIntent);
                    // Starting and binding go through the application context, so the service is
                    // not tied to the context this client was built with.
                    context.getApplicationContext().bindService(nextIntent,
                            serviceConnection, Context.BIND_AUTO_CREATE);
                    Utils.showToast(context, "正在下载中...请稍候!");
                } else {
                    Intent intent = new Intent(context, AdActivity.class);
                    // Tracking lists are added only when non-empty, so AdActivity must handle
                    // missing extras.
                    intent.putExtra("st", ad.showSeconds);
                    intent.putExtra("url", url);
                    if (!TextUtils.isEmpty(ad.deepLinkUrl)) {
                        intent.putExtra("dplink", ad.deepLinkUrl);
                    }
                    if (!ad.downloadSuccUrls.isEmpty()) {
                        intent.putExtra("downsucc ", ad.downloadSuccUrls);
                    }
                    if (!ad.installSuccUrls.isEmpty()) {
                        intent.putExtra("installsucc", ad.installSuccUrls);
                    }
                    if (!ad.appActiveUrls.isEmpty()) {
                        intent.putExtra("appactive", ad.appActiveUrls);
                    }

                    if (ad.trackUrls.size() > 0) {
                        intent.putExtra("kt", ad.trackUrls);
                    }

                    intent.putExtra("dtimes", ad.dTimes);
                    context.startActivity(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPageStarted(view, url, favicon);
    }

    /**
     * Copies the ad's download and tracking fields into a Record, with list fields flattened by
     * Utils.listToString, and returns the id that DatabaseUtils.insertRecord gives back.
     */
    public long saveRecord(Context context, AdEntity ad) {
        Record r = new Record();
        r.setUrl(ad.landingPage);
        r.setPackageName(ad.packageName);
        r.setCallbackNames(Utils.listToString(ad.callbackNames));
        r.setInstallAction(ad.installAction);
        r.setDownloadSuccUrls(Utils.listToString(ad.downloadSuccUrls));
        r.setInstallSuccUrls(Utils.listToString(ad.installSuccUrls));
        r.setAppActiveUrls(Utils.listToString(ad.appActiveUrls));
        r.setMd5(ad.md5);
        r.setSinFlag(ad.sinFlag);
        r.setReportType(ad.reportType);
        r.setAppName(ad.appName);
        r.setAppIcon(ad.appIcon);

        return DatabaseUtils.insertRecord(context, r);
    }

    private DownloadService.DownloadBinder downloadBinder;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is kept while the service is connected and set back to null on
            // disconnect.
            downloadBinder = (DownloadService.DownloadBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            downloadBinder = null;
        }
    };

    /**
     * Each URL is sent tagged 257 with no callback, so responses are not handled here. An
     * exception stops the remaining URLs.
     */
    public void reportClicks(ArrayList<String> clicksUrls) {
        SDKLog.debug("INFO", this.getClass().getName() + "onpagestart-click: " + '上' + '报');
        try {
            for (String url : clicksUrls) {
                HttpUtil.sendRequest(url,
                        257, new ClickParser(), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
