/*
 * Click handler that loads the activity's vlpg address into the ad web view again.
 */
package com.prilador.sdk;

import android.view.View;

class ReloadClickListener implements View.OnClickListener {
    private final VideoAdActivity activity;

    ReloadClickListener(VideoAdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.adWebView.loadUrl(activity.vlpg);
    }
}
