package com.prilador.sdk.video;

import android.widget.VideoView;

/**
 * A video player that reports its events to {@link PlaybackListener}s.
 */
public interface VideoPlaybackSource {
	void play(String url);

	void stop();

	void addListener(PlaybackListener listener);

	void removeListener(PlaybackListener listener);

	VideoView getVideoView();
}
