/*
 * Native ad callbacks: a failure code, or a message with the loaded ad data.
 */
package com.prilador.sdk;

/**
 * 原生广告回调
 */
public interface EventListener {

    void onAdFailed(String code);

    void onAdLoaded(String msg, NativeAdInfo info);
}
