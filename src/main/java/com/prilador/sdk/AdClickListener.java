/*
 * Banner ad callbacks: a click, a failure code, or a ready view.
 */
package com.prilador.sdk;

/**
 * banner 广告回调
 */
public interface AdClickListener {

    void onAdClick();

    void onAdFailed(String code);

    void onAdReady(AdView adView);
}
