/*
 * Splash ad callbacks: failure code, shown, dismissed and clicked.
 */
package com.prilador.sdk;

/**
 * 开屏广告回调
 */
public interface SplashListener {

    void onAdFailed(String code);

    void onAdPresent();

    void onAdDismiss();

    void onAdClick();
}
