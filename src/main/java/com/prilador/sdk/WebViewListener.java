/*
 * Page start, page finish and click events of an ad WebView; onClose has an empty default.
 */
package com.prilador.sdk;

import android.webkit.WebView;

/**
 * 广告页面的加载与点击事件
 */
public interface WebViewListener {

    default void onClose() {
    }

    void onPageStarted(WebView view);

    void onPageFinished(WebView view);

    void onWebClick(WebView view);
}
