/*
 * Stand-in for the Mimo ad SDK's rewarded video listener.
 */
package com.miui.zeus.mimo.sdk.listener;

public interface MimoRewardVideoListener extends MimoAdListener {
    void onVideoStart();

    void onVideoComplete();

    void onVideoPause();
}
