package com.prilador.sdk.video;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;

/**
 * <code>VideoProgressThread</code> is a support thread that polls the playback
 * position once per second and dispatches progress events to the listeners on
 * the thread that created it.
 * <p />
 * A progress message has a what value of MSG_PROGRESS, an arg1 value containing
 * the current video position in seconds and an arg2 value with the overall
 * duration in seconds.
 */
public class VideoProgressThread extends Thread {
	private static final int MSG_PROGRESS = 1;
	private static final int MSG_STOP = 2;

	private boolean playingNotified;
	private volatile boolean stopRequested;
	private volatile Handler looperHandler;
	private Handler callbackHandler;
	private VideoPlaybackSource source;
	private List<PlaybackListener> listeners;

	public VideoProgressThread(final VideoPlaybackSource player, final List<PlaybackListener> listeners) {
		this.source = player;
		this.listeners = listeners;
		this.setName("TVASTVideoProgressThread");

		this.callbackHandler = new Handler(new Handler.Callback() {
			@Override public boolean handleMessage(final Message msg) {
				return dispatchProgress(msg);
			}
		});
	}

	public void requestStop() {
		this.stopRequested = true;
		if (this.looperHandler != null) {
			this.looperHandler.sendMessageAtFrontOfQueue(Message.obtain(this.looperHandler, MSG_STOP));
		}
	}

	@Override
	public void run() {
		Looper.prepare();

		this.looperHandler = new Handler(new Handler.Callback() {
			@Override public boolean handleMessage(final Message msg) {
				return handleLoopMessage(msg);
			}
		});
		if (this.stopRequested) { return; }

		this.looperHandler.sendEmptyMessage(MSG_PROGRESS);

		Looper.loop();
	}

	protected boolean handleLoopMessage(final Message msg) {
		switch (msg.what) {
		case MSG_PROGRESS:
			reportProgress();
			this.looperHandler.sendEmptyMessageDelayed(MSG_PROGRESS, 1000);
			return true;
		case MSG_STOP:
			this.looperHandler.removeCallbacksAndMessages(null);
			Looper.myLooper().quit();
			return true;
		default:
			return false;
		}
	}

	private void reportProgress() {
		try {
			if ( !this.source.getVideoView().isPlaying()) { return; }

			this.callbackHandler.sendMessage(Message.obtain(this.callbackHandler, MSG_PROGRESS,
					this.source.getVideoView().getCurrentPosition() / 1000, this.source.getVideoView().getDuration() / 1000));

		} catch (final IllegalStateException ex) {
			// thrown when the player is not in a valid state; ignored
		}
	}
	protected boolean dispatchProgress(final Message msg) {
		if (msg.what != MSG_PROGRESS) { return false; }

		final int position = msg.arg1, duration = msg.arg2;

		for (final PlaybackListener pl : this.listeners)
			pl.onProgress(this.source, position, duration);

		if ( !this.playingNotified && position > 0) {
			this.playingNotified = true;
			for (final PlaybackListener pl : this.listeners)
				pl.onStart(this.source);
		}
		return true;
	}
}
