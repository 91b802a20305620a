/*
 * Web chrome client that calls the page's getShowUrl JavaScript function once the page reports
 * full progress while isShowUrl is set.
 */
package com.prilador.sdk;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.prilador.sdk.utils.SDKLog;

class ProgressWebChromeClient extends WebChromeClient {
    private final VideoAdActivity activity;
    private final WebView webView;

    ProgressWebChromeClient(VideoAdActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        SDKLog.e(getClass().getName(), "xxxxx-onProgressChanged;"+newProgress);
        if (newProgress == 100 && activity.isShowUrl) { // 注入js函数监听
            webView.loadUrl("javascript:getShowUrl()");
            // Clearing the shared flag stops later 100% progress events, such as those from
            // reloads, from calling getShowUrl again unless the flag is set back to true.
            activity.isShowUrl = false;
            SDKLog.e(getClass().getName(), "xxxxx-javascript:getShowUrl()");
        }
    }

}
