/*
 * Click handler that turns the video player's sound back on and hides the mute checkbox entirely.
 */
package com.prilador.sdk;

import android.view.View;

class SysMuteClickListener implements View.OnClickListener {
    private final VideoAdActivity activity;

    SysMuteClickListener(VideoAdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.videoPlayerView.unmute();
        activity.mCheckBox.setVisibility(View.GONE);
    }
}
