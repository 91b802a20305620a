package com.prilador.sdk;

/**
 * 页面内 js 点击回调
 */
public interface WebClickListener {

    void onWebClick();
}
