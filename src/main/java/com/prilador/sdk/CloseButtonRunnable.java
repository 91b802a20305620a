/*
 * Puts the close button into the ad container and removes the countdown text view. If no close
 * image is available, a drawn close view with a CloseClickListener replaces the current button
 * first.
 */
package com.prilador.sdk;

import android.widget.FrameLayout;

import com.prilador.sdk.utils.Utils;

class CloseButtonRunnable implements Runnable {
    private final VideoAdActivity activity;
    private final FrameLayout.LayoutParams buttonParams;

    CloseButtonRunnable(VideoAdActivity activity, FrameLayout.LayoutParams buttonParams) {
        this.activity = activity;
        this.buttonParams = buttonParams;
    }

    @Override
    public void run() {
        // Any throwable from the drawable lookup or the replacement is swallowed, so whatever
        // closeButton already holds is still added below.
        try {
            if (PicUtils.getCloseDrawable(activity, activity.btnsz) == null) {
                activity.adContainer.removeView(activity.closeButton);
                activity.closeButton = Utils.getDrawCloseView(activity, activity.btnsz);
                activity.closeButton.setOnClickListener(new CloseClickListener(activity));
            }
        } catch (Throwable tr) {
        }
        activity.adContainer.addView(activity.closeButton, buttonParams);
        activity.adContainer.removeView(activity.tv_waitsec);
    }
}
