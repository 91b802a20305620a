/*
 * Wraps VideoView so that playback events reach a list of PlaybackListener objects and the music
 * stream volume is managed around playback. The view registers itself as the player's completion
 * and error listener. A PLAYING/PAUSED/STOPPED state decides what start does: from STOPPED it
 * launches a VideoProgressThread that shares the listener list and reports progress, and from
 * PAUSED it sends onResume. Pause, stopPlayback, completion and error all run finishPlayback,
 * which restores the original volume and joins the progress thread. The source given at
 * construction is passed to every listener callback.
 */
package com.prilador.sdk.video;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>TrackingVideoView</code> is an extension of the Android
 * <code>VideoView</code> class that provides event listeners to allow for
 * tracking multiple types of events that can occur during video playback.
 */
public class TrackingVideoView extends VideoView
    implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private enum PlaybackState { STOPPED, PAUSED, PLAYING };

	/**
	 * originalVolume is the music stream level read at construction, and pause and finishPlayback
	 * return to it; currentVolume is the level resume reapplies, and mute sets it to 0.
	 */
	private int originalVolume = 0, currentVolume = 0;
	private VideoProgressThread progressThread;
	/**
	 * Handed to each VideoProgressThread, which iterates it to send onProgress and onStart; add
	 * and remove lock on it.
	 */
	private final List<PlaybackListener> listeners = new ArrayList<PlaybackListener>(1);
	private VideoPlaybackSource source;
	private PlaybackState state = PlaybackState.STOPPED;
	private AudioManager audioManager;

	public TrackingVideoView(final Context context) {
		super(context);
		this.initialize(null);
	}

	public TrackingVideoView(final Context context, final VideoPlaybackSource source) {
		super(context);
		this.initialize(source);
	}

	public void restoreVolume(){
		this.currentVolume = this.originalVolume;
		setAudio(this.originalVolume);
	}

	private void initialize(final VideoPlaybackSource source) {

		// Calls the superclass setter directly because this class's own setOnCompletionListener
		// override throws.
		super.setOnCompletionListener(this);
		super.setOnErrorListener(this);

		this.source = source;

		this.audioManager = (AudioManager)this.getContext().getSystemService(
				Context.AUDIO_SERVICE);

		// The level at construction becomes the baseline; writing it back with FLAG_PLAY_SOUND
		// leaves the level unchanged.
		this.originalVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		this.audioManager.setStreamVolume(
				AudioManager.STREAM_MUSIC, this.originalVolume, AudioManager.FLAG_PLAY_SOUND);

		this.currentVolume = this.originalVolume;
		setAudio(this.originalVolume);


		// Prepared events go to every listener with the source captured from initialize's
		// parameter.
		this.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(final MediaPlayer mediaPlayer) {
				for (final PlaybackListener pl : listeners)
					pl.onPrepared(source);
			}
		});
	}

	private void setAudio(int current){
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current, AudioManager.FLAG_PLAY_SOUND);
	}

	public void mute() {
		this.currentVolume = 0;
		setAudio(this.currentVolume);
	}

	@Override
	public void start() {
		super.start();
		// The previous state is read after super.start, and a PLAYING previous state matches no
		// case, so repeated start calls do not spawn another progress thread.
		final PlaybackState prevState = this.state;
		this.state = PlaybackState.PLAYING;

		switch (prevState) {
		case STOPPED:
			this.progressThread = new VideoProgressThread(this.source, this.listeners);
			this.progressThread.start();
			break;

		case PAUSED:
			for (final PlaybackListener pl : this.listeners)
				pl.onResume(this.source);

			break;
		}
	}

	@Override
	public void pause() {
		super.pause();
		this.state = PlaybackState.PAUSED;
		setAudio(this.originalVolume);

		for (final PlaybackListener pl : this.listeners)
			pl.onPause(this.source);
		// Pause ends with stopPlayback, which sets the state to STOPPED and joins the progress
		// thread, so the next start creates a new thread rather than sending onResume.
		this.stopPlayback();
	}

	@Override
	public void resume() {
		super.resume();
		// Reapplies the level left by mute or restoreVolume, so a muted view stays muted after
		// resuming.
		setAudio(this.currentVolume);
		for (final PlaybackListener pl : this.listeners)
			pl.onResume(this.source);
	}

	// Captures when the user stops the playback.
	@Override
	public void stopPlayback() {
		super.stopPlayback();
		this.finishPlayback(null);
	}

	/**
	 * Shuts down the progress thread and restores the player to its original state
	 * (looking at you volume).
	 *
	 * @param mediaPlayer
	 *            The {@link MediaPlayer} on which playback has completed or
	 *            <code>null</code>.
	 */
	private void finishPlayback(final MediaPlayer mediaPlayer) {
		// Volume is restored before the state check, so this happens even when playback was
		// already stopped.
		this.setAudio(this.originalVolume);

		if (this.state == PlaybackState.STOPPED)
			return;
		this.state = PlaybackState.STOPPED;

		if (this.progressThread != null) {
			this.progressThread.requestStop();
			// requestStop either queues a stop message at the front of the thread's loop or, if
			// the loop is not set up yet, makes run return early, so join waits only for that; an
			// interrupt is rethrown as RuntimeException.
			try { this.progressThread.join(); } catch (final InterruptedException e) { throw new RuntimeException(e); }
			this.progressThread = null;
		}
	}

	@Override
	public void onCompletion(final MediaPlayer mediaPlayer) {
		this.finishPlayback(mediaPlayer);
		setAudio(this.originalVolume);
		for (final PlaybackListener pl : this.listeners)
			pl.onCompletion(this.source);
	}

	@Override
	public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
		for (final PlaybackListener pl : this.listeners)
			pl.onError(this.source);
		this.finishPlayback(mediaPlayer);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	public void addListener(final PlaybackListener listener) {
		// A listener that is already present is ignored, so each one is notified once per event.
		if (this.listeners.contains(listener))
			return;

		synchronized (this.listeners) {
			this.listeners.add(listener);
		}
	}

	public void removeListener(final PlaybackListener listener) {
		synchronized (this.listeners) {
			this.listeners.remove(listener);
		}
	}

	// Disable an Android API we use internally.
	@Override
	public void setOnCompletionListener(final MediaPlayer.OnCompletionListener theVoid) { throw new UnsupportedOperationException(); }
}
