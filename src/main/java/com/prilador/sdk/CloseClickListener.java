/*
 * Click handler that finishes the ad activity and then, only if a content wrapper is set, tells
 * the wrapper it is detached.
 */
package com.prilador.sdk;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
    private final VideoAdActivity activity;

    CloseClickListener(VideoAdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finishActivity();
        if (activity.adActivityContentWrapper != null) {
            activity.adActivityContentWrapper.onDetached();
        }
    }
}
