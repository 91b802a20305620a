/*
 * Stand-in for the Mimo ad SDK's ad worker (banner, interstitial, newsfeed).
 */
package com.miui.zeus.mimo.sdk.ad;

import android.view.View;

public interface IAdWorker {
    boolean isReady();

    void load(String code);

    void show();

    void loadAndShow(String code);

    void recycle();

    View updateAdView(View view, int index);
}
