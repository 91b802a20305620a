/*
 * Builds an ad player: a full-size TrackingVideoView with a countdown label in the lower left and
 * a centred loading label on top. The view is both the video view's playback source and one of its
 * listeners. Progress callbacks rewrite the countdown, and prepared or error callbacks hide the
 * loading label or switch it to a failure message. Pause records the playback position and resume
 * seeks back to it before starting again; listener management and touch handling are forwarded to
 * the inner video view.
 */
package com.prilador.sdk.video;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.prilador.sdk.utils.SDKLog;

public class VideoPlayerView extends FrameLayout implements VideoPlaybackSource, PlaybackListener {
	private static final String AD_LABEL = "广告 ";

	/**
	 * Playback position in milliseconds saved by pause; -1 means no position is saved.
	 */
	private int savedPosition = -1;

	private TrackingVideoView videoView = null;
	private TextView countdownView = null;   // shows the remaining ad time
	private TextView loadingView = null;     // shows "loading" and "load failed"

	/**
	 * Constructor.
	 *
	 * @param context
	 *            The context in which the view should exist.
	 */
	public VideoPlayerView(final Context context) {
		super(context);
		this.initViews();
	}

	/**
	 * Called by inflater.
	 */
	public VideoPlayerView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.initViews();
	}

	public VideoPlayerView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.initViews();
	}

	private void initViews() {
		savedPosition = -1;

		// add the videoview, filling the parent
		this.videoView = new TrackingVideoView(this.getContext(), this);
		// Registered as a listener so the labels follow playback events.
		this.videoView.addListener(this);

		LayoutParams videoViewLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
		// Children are added video first, so the two labels are drawn over the video.
		this.addView(this.videoView, videoViewLayout);

		// add the "countdown" text view in the lower left
		this.countdownView = new TextView(this.getContext());
		final LayoutParams countdownLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
		this.countdownView.setTextColor(Color.WHITE);
		this.countdownView.setTag("countdowntextview");
		this.addView(this.countdownView, countdownLayout);

		// add the "loading..." text view in center
		this.loadingView = new TextView(this.getContext());
		final LayoutParams loadingLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		this.loadingView.setText("加载中... 请稍候!");
		this.loadingView.setTextColor(Color.WHITE);
		this.loadingView.setTextSize(14f);
		// The loading label starts visible and stays visible until onPrepared hides it.
		this.addView(this.loadingView, loadingLayout);

	}

	public void mute() {
		this.videoView.mute();
	}

	public void unmute() {
		this.videoView.restoreVolume();
	}

	@Override
	public void addListener(PlaybackListener listener) {
		this.videoView.addListener(listener);
	}

	@Override
	public void play(final String url) {
		// Any string starting with http, including https, is parsed as a URI; anything else is
		// treated as a file path. A null url throws NullPointerException here.
		if(url.startsWith("http")) {
			final Uri uri = Uri.parse(url);
			this.videoView.setVideoURI(uri);
		} else {
			this.videoView.setVideoPath(url);
		}

		this.videoView.requestFocus();
		// From the stopped state, TrackingVideoView.start launches the progress thread that drives
		// onProgress.
		this.videoView.start();
	}

	@Override
	public void removeListener(PlaybackListener listener) {
		this.videoView.removeListener(listener);
	}

	@Override
	public void stop() {
		this.videoView.stopPlayback();
	}

	public void pause() {
		// The position is read before pause because TrackingVideoView.pause ends with
		// stopPlayback, which releases the player.
		savedPosition = videoView.getCurrentPosition();
		this.videoView.pause();
	}

	public void resume() {
		SDKLog.debug("doll"," currentTime "+savedPosition);
		// The saved position is cleared once used, so a later resume without a pause does not seek
		// back again.
		if(-1 != savedPosition){
			this.videoView.seekTo(savedPosition);
			savedPosition = -1;
		}
		this.videoView.resume();
		this.videoView.start();
	}

	@Override
	public VideoView getVideoView() {
		return videoView;
	}

	// PlaybackListener callback.
	@Override
	public void onCompletion(final VideoPlaybackSource source) {
		// At completion the countdown shows zero time left instead of whatever value the last
		// progress tick left.
		this.countdownView.setText(AD_LABEL + "0:00");
	}

	// PlaybackListener callback.
	@Override
	public void onError(final VideoPlaybackSource source) {
		this.loadingView.setVisibility(View.VISIBLE);
		this.loadingView.setText("加载失败...");
	}

	// PlaybackListener callback.
	@Override
	public void onPrepared(final VideoPlaybackSource source) {
		this.loadingView.setVisibility(View.GONE);
	}

	// PlaybackListener callback.
	@Override
	public void onProgress(final VideoPlaybackSource source, final int currentSec, final int durationSec) {
		// Example: durationSec 95 and currentSec 20 give 75 remaining seconds, shown as the label
		// followed by 1:15. Seconds are zero-padded to two digits; minutes are not.
		final int remainingSec = durationSec - currentSec;
		final int minutes = remainingSec / 60;
		final String seconds = String.format("%02d", remainingSec % 60);
		// A capacity of the label length plus four fits one minute digit, the colon and two
		// seconds digits; longer text just grows the builder.
		final StringBuilder sb = new StringBuilder(AD_LABEL.length() + 4);
		sb.append(AD_LABEL);
		sb.append(minutes);
		sb.append(':');
		sb.append(seconds);
		this.countdownView.setText(sb.toString());
	}

	// PlaybackListener callback.
	@Override
	public void onVolumeChanged(final VideoPlaybackSource source, final int volumePercentage) {
		SDKLog.debug(this.getClass().getName(), "volume:" + volumePercentage);
	}

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        // Touch listeners are set on the inner video view, not on this layout, so touches over the
        // video reach them.
        this.videoView.setOnTouchListener(l);
    }

	public void ensurePlaying() {
		// Calls start only when the view is not playing; from the stopped state this also launches
		// a new progress thread.
		if(!this.videoView.isPlaying()) {
			this.videoView.start();
		}
	}

	// PlaybackListener callback.
	@Override public void onStart(final VideoPlaybackSource source) { }
	@Override public void onPause(final VideoPlaybackSource source) { }
	@Override public void onResume(final VideoPlaybackSource source) { }
}
