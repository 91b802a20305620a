/*
 * Click handler that only finishes the ad activity, with no wrapper detach step.
 */
package com.prilador.sdk;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
    private final VideoAdActivity activity;

    FinishClickListener(VideoAdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finishActivity();
    }
}
