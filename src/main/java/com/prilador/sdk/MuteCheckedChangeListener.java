/*
 * Keeps the mute checkbox icon and the video player's sound in step with the checkbox's checked
 * state.
 */
package com.prilador.sdk;

import android.widget.CompoundButton;

class MuteCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    private final VideoAdActivity activity;

    MuteCheckedChangeListener(VideoAdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isOpend) {
        // Checked means muted: it shows the mute asset image and mutes the player. Unchecked shows
        // the sound image and unmutes.
        if (isOpend) {
            activity.mCheckBox.setBackground(PicUtils.loadAssetDrawable(activity.context, "uniplayad_mute.png"));
            activity.videoPlayerView.mute();
        } else {
            activity.mCheckBox.setBackground(PicUtils.loadAssetDrawable(activity.context, "uniplayad_sound.png"));
            activity.videoPlayerView.unmute();
        }
    }
}
