/*
 * Callbacks a video player uses to report start, pause, resume, prepare, completion and error,
 * plus periodic progress and volume changes, each passing the source that raised the event.
 */
package com.prilador.sdk.video;

/**
 * Playback events of a {@link VideoPlaybackSource}; progress is in seconds.
 */
public interface PlaybackListener {
	void onStart(VideoPlaybackSource source);

	void onPause(VideoPlaybackSource source);

	void onResume(VideoPlaybackSource source);

	void onCompletion(VideoPlaybackSource source);

	void onError(VideoPlaybackSource source);

	void onPrepared(VideoPlaybackSource source);

	void onProgress(VideoPlaybackSource source, int currentSec, int durationSec);

	void onVolumeChanged(VideoPlaybackSource source, int volumePercentage);
}
