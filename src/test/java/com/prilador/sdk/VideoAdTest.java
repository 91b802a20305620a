/*
 * Exercises the video ad flow end to end under Robolectric. VideoAd loads an ad from the stub
 * server, caches its video, starts a full-screen activity on play, and reports each state to one
 * recording listener. Tests take the intent that the host started, build the screen from it, and
 * drive the shadow VideoView by hand through prepare, seek and completion while advancing the main
 * looper's clock. Tracking reports are checked against the stub server's requests through the
 * reported and served helpers of the other test classes.
 */
package com.prilador.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brilavan.host.StubServer;
import com.prilador.sdk.imp.OnVideoAdStateListener;
import com.prilador.sdk.utils.MD5;
import com.prilador.sdk.video.VideoPlayerView;
import com.prilador.sdk.video.flyview.NewsFlyView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {
	/**
	 * Activity that starts the ad screens; it is built again before every test.
	 */
	private Activity host;
	/**
	 * JUnit creates a new instance for each test method, so this event list starts empty in every
	 * test.
	 */
	private final Recorder listener = new Recorder();

	/** Both video listeners, one event list; per-app-id events carry "@appid". */
	static class Recorder implements VideoAdListener, OnVideoAdStateListener {
		/**
		 * Wrapped with Collections.synchronizedList, so each add and read is serialized whichever
		 * thread makes it; entries keep their arrival order.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());

		@Override public void onVideoAdReady() { events.add("ready"); }
		@Override public void onVideoAdFailed(String reason) { events.add("failed:" + reason); }
		@Override public void onVideoAdStart() { events.add("start"); }
		@Override public void onVideoAdProgress(int current, int total) { events.add("progress:" + current + "/" + total); }
		@Override public void onVideoAdComplete() { events.add("complete"); }
		@Override public void onVideoAdClose() { events.add("close"); }
		@Override public void onVideoAdReadySuccess(String appid) { events.add("ready@" + appid); }
		@Override public void onVideoAdFailed(String reason, String appid) { events.add("failed:" + reason + "@" + appid); }
		@Override public void onVideoAdStart(String appid) { events.add("start@" + appid); }
		@Override public void onVideoAdProgress(int current, int total, String appid) { events.add("progress:" + current + "/" + total + "@" + appid); }
		@Override public void onVideoAdComplete(String appid) { events.add("complete@" + appid); }
		@Override public void onVideoAdClose(String appid) { events.add("close@" + appid); }
	}

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// Clears recorded requests, so report checks see only this test's traffic.
		StubServer.clearRequests();
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Waits for the plain ready entry, which only onVideoAdReady adds, so per-app-id loads need
	 * their own wait on ready@appid.
	 */
	private VideoAd loadDefault(String appId) throws Exception {
		VideoAd videoAd = VideoAd.getInstance().init(host, appId, listener);
		videoAd.loadVideoAd();
		Await.until("the video ad", () -> listener.events.contains("ready"));
		return videoAd;
	}

	/**
	 * Consumes the intent that the host started last, checks that it targets VideoAdActivity, and
	 * builds that activity through setup so that its views exist.
	 */
	private VideoAdActivity startScreen() {
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals(VideoAdActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(VideoAdActivity.class, started).setup().get();
	}

	/** The host's player: prepared, then playing at the given second of a 15 s video. */
	private static ShadowVideoView playAt(VideoAdActivity screen, int second) {
		ShadowVideoView player = shadowOf(screen.videoPlayerView.getVideoView());
		// The shadow VideoView does not prepare itself, so the test fires the prepared listener
		// and then sets a 15000 ms duration.
		player.getOnPreparedListener().onPrepared(null);
		player.setDuration(15000);
		// seekTo sets the shadow's position, so second 3 reads as 3000 of 15000 ms and is later
		// reported as progress 3/15.
		screen.videoPlayerView.getVideoView().seekTo(second * 1000);
		// the progress thread polls the player once a second of the looper's clock
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return player;
	}

	@Test
	public void defaultSlotLoadsPlaysAndCloses() throws Exception {
		// The cache file is DL_PATH followed by the MD5 of the video URL; it exists by the time
		// ready has arrived.
		VideoAd videoAd = loadDefault("VAPP-1");
		File cached = new File(DownloadService.DL_PATH + MD5.getMD5(videoAd.ad.videoUrl));
		assertTrue(cached.isFile());
		assertTrue(videoAd.isVideoReady());

		videoAd.playVideoAd();
		VideoAdActivity screen = startScreen();
		ShadowVideoView player = playAt(screen, 3);
		assertEquals(cached.getPath(), player.getVideoPath());
		Await.until("start at 3 s", () -> listener.events.contains("start"));
		// The entry just before start must be progress 3/15, so on the first poll the progress is
		// recorded ahead of start.
		assertEquals("progress:3/15", listener.events.get(listener.events.indexOf("start") - 1));
		Await.until("the start reported", () -> InterstitialAdTest.reported("vs"));

		// the video ends: end card, then the close button
		player.getOnCompletionListener().onCompletion(null);
		// Runs the work posted on completion, so the end card and the close button are in place.
		ShadowLooper.idleMainLooper();
		View close = screen.contentView.findViewWithTag("closebutton");
		assertTrue(close.isShown());
		Await.until("completion and impression reported", () -> InterstitialAdTest.reported("vc") && InterstitialAdTest.reported("imp"));
		// complete is not recorded at video completion; it comes only with the close click.
		assertFalse(listener.events.contains("complete"));

		close.performClick();
		// Closing finishes the screen and adds complete, then close, as the last two events; n
		// marks where later events begin.
		assertTrue(screen.isFinishing());
		int n = listener.events.size();
		assertEquals(listOf("complete", "close"), listener.events.subList(n - 2, n));
		Await.until("landing close reported", () -> InterstitialAdTest.reported("lpgclose"));

		// the ad was used up
		videoAd.playVideoAd();
		// Playing the same ad again fails at once with the server's message at index n, and no new
		// screen is started.
		assertEquals("failed:请重新拉取素材.", listener.events.get(n));
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void closedEarlyReportsTheInterruption() throws Exception {
		loadDefault("VAPP-2").playVideoAd();
		// Kept as a controller, so that the lifecycle can be driven step by step below.
		ActivityController<VideoAdActivity> screen = Robolectric.buildActivity(VideoAdActivity.class,
				shadowOf(host).getNextStartedActivity()).setup();
		playAt(screen.get(), 0);
		// the system ends the screen before the video ends (the back key is kept from it)
		screen.pause().stop().destroy();
		// Destroying the screen mid-video still reports close, but without complete, and the
		// server receives the vi report.
		assertEquals("close", listener.events.get(listener.events.size() - 1));
		assertFalse(listener.events.contains("complete"));
		Await.until("interruption reported", () -> InterstitialAdTest.reported("vi"));
	}

	@Test
	public void perAppIdListenerHearsEachEventWithItsAppId() throws Exception {
		// The same Recorder is also registered as the per-app-id listener, so the events of both
		// paths land in one list.
		VideoAd videoAd = VideoAd.getInstance().init(host, "VAPP-3", listener);
		videoAd.setOnVideoAdStateListener(listener);
		// Playing a slot before it has been loaded fails at once, with the slot's app id appended
		// to the message, as entry 0.
		videoAd.playVideoAd("slot-a");
		assertEquals("failed:请先调用loadVideoAd(String u_Appid)方法,再调用此方法.@slot-a", listener.events.get(0));

		videoAd.loadVideoAd("slot-a");
		Await.until("the video ad", () -> listener.events.contains("ready@slot-a"));
		assertTrue(videoAd.isVideoReady("slot-a"));
		videoAd.playVideoAd("slot-a");
		VideoAdActivity screen = startScreen();
		ShadowVideoView player = playAt(screen, 2);
		Await.until("progress at 2 s", () -> listener.events.contains("progress:2/15@slot-a"));
		player.getOnCompletionListener().onCompletion(null);
		ShadowLooper.idleMainLooper();
		screen.contentView.findViewWithTag("closebutton").performClick();
		// In arrival order, ready@slot-a comes before start@slot-a.
		assertTrue(listener.events.indexOf("start@slot-a") > listener.events.indexOf("ready@slot-a"));
		assertEquals(listOf("complete@slot-a", "close@slot-a"), listener.events.subList(listener.events.size() - 2, listener.events.size()));
		// After close the slot is no longer ready and must be loaded again before another play.
		assertFalse(videoAd.isVideoReady("slot-a"));
	}

	@Test
	public void htmlAdCountsDownThenCloses() throws Exception {
		// For html-app, play opens InterstitialAdActivity instead of the video screen, and
		// complete is recorded before that screen is even built.
		loadDefault("html-app").playVideoAd();
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals(InterstitialAdActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(listOf("ready", "complete"), listener.events);
		InterstitialAdActivity screen = Robolectric.buildActivity(InterstitialAdActivity.class, started).setup().get();

		TextView countdown = screen.findViewById(android.R.id.content).findViewWithTag("tv_waitsec");
		// The countdown starts at 15 seconds, and the close button is not yet attached to any
		// parent.
		assertEquals("15秒", countdown.getText().toString());
		assertNull(screen.closeButton.getParent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// After 5 s of looper time the countdown shows 15 - 5 = 10.
		assertEquals("10秒", countdown.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// At 15 s the countdown view is removed, and the close button is attached and shown.
		assertNull(countdown.getParent());
		assertTrue(screen.closeButton.isShown());

		screen.closeButton.performClick();
		// The click adds only close; complete is not added a second time.
		assertEquals(listOf("ready", "complete", "close"), listener.events);
	}

	@Test
	public void endCardLinkToTheApkStartsItsDownload() throws Exception {
		// A one-element array, so the lambda can increment a count held outside it.
		final int[] lpgClicks = {0};
		VideoAd videoAd = loadDefault("apk-app");
		videoAd.setOnLPGClickListener(() -> lpgClicks[0]++);
		videoAd.playVideoAd();
		VideoAdActivity screen = startScreen();
		playAt(screen, 1).getOnCompletionListener().onCompletion(null);
		ShadowLooper.idleMainLooper();

		// the user taps the end card
		long now = android.os.SystemClock.uptimeMillis();
		// A down event and an up event at the same point (10, 20) make a single tap on the end
		// card's web view.
		screen.adWebView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
		screen.adWebView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 20, 0));
		assertEquals(1, lpgClicks[0]);
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
		// The tap starts DownloadService with the action extra b and finishes the screen, and the
		// listener counts one landing click.
		assertEquals("b", service.getStringExtra("action"));
		assertTrue(screen.isFinishing());
		// the ad's click report, sent with the landing click, carries the tap's points
		Await.until("landing click reported", () -> InterstitialAdTest.reported("lpgclick")
				&& AdViewTest.served("dx=10.0, dy=20.0, ux=10.0, uy=20.0") == 1);
	}

	@Test
	public void endCardButtonResolvesTheClickAndOpensTheLandingPage() throws Exception {
		loadDefault("btn-app").playVideoAd();
		VideoAdActivity screen = startScreen();
		playAt(screen, 1).getOnCompletionListener().onCompletion(null);
		ShadowLooper.idleMainLooper();

		// the end card page's button calls its script interface
		((VideoAdActivity) shadowOf(screen.adWebView).getJavascriptInterface("wzad")).downloadlpg();
		Await.until("the landing page", () -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent landing = shadowOf(screen).getNextStartedActivity();
		assertEquals(AdActivity.class.getName(), landing.getComponent().getClassName());
		// The landing intent carries a url extra that starts with the creative page on the stub
		// server.
		assertTrue(landing.getStringExtra("url").startsWith(StubServer.baseUrl() + "/creative/page.html"));
		assertTrue(screen.isFinishing());
		// the click id of the click resolution (263) reaches the click report
		Await.until("landing click reported", () -> InterstitialAdTest.reported("lpgclick") && AdViewTest.served("cid=CID") == 1);
	}

	@Test
	public void noFillReportsTheServersMessageAndLetsTheAppLoadAgain() throws Exception {
		VideoAd videoAd = VideoAd.getInstance().init(host, "nofill", listener);
		videoAd.loadVideoAd();
		Await.until("the failure", () -> !listener.events.isEmpty());
		// The failure reason is the server's message, and it is the only event recorded.
		assertEquals(listOf("failed:no ad"), listener.events);
		// A second load after a failure is accepted and gives a second failure, so a failed load
		// does not block later loads.
		videoAd.loadVideoAd();
		Await.until("the second failure", () -> listener.events.size() == 2);
	}

	@Test
	public void flyingWordsAreDrawnDuringPlayback() throws Exception {
		loadDefault("VAPP-4").playVideoAd();
		VideoAdActivity screen = startScreen();
		playAt(screen, 1);
		NewsFlyView words = null;
		// Scans the screen's direct children for the word overlay; if there are several, the last
		// one wins.
		for (int i = 0; i < screen.contentView.getChildCount(); i++) {
			if (screen.contentView.getChildAt(i) instanceof NewsFlyView) {
				words = (NewsFlyView) screen.contentView.getChildAt(i);
			}
		}
		assertTrue(words.isShown());
		final List<String> drawn = new ArrayList<String>();
		final NewsFlyView view = words;
		// A Canvas subclass that records each drawText string instead of drawing it.
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
			}
		};
		// Draws the overlay again on every poll until the expected text has been drawn at least
		// once.
		Await.until("a word drawn", () -> {
			view.draw(canvas);
			return drawn.contains("Stand-in ad");
		});
		screen.finishActivity();
	}

	/**
	 * The timeout turns a hang in stop into a test failure instead of a stuck run.
	 */
	@Test(timeout = 10000)
	public void playbackStoppedAsItStartsEndsItsProgressThread() throws Exception {
		VideoPlayerView player = new VideoPlayerView(host);
		// Five rounds repeat the race between stop and the start of the progress thread.
		for (int i = 0; i < 5; i++) {
			player.play(StubServer.baseUrl() + "/creative/video.mp4");
			// stopped at once, before the progress thread has its looper's handler: stop waits for it to end
			player.stop();
		}
	}

	@Test
	public void perAppIdFailuresNameTheAppIdRequested() throws Exception {
		VideoAd videoAd = VideoAd.getInstance().init(host, "VAPP-6", listener);
		videoAd.setOnVideoAdStateListener(listener);
		// the server answers an ad with neither video nor page
		videoAd.loadVideoAd("empty-b");
		Await.until("the failure", () -> !listener.events.isEmpty());
		assertEquals(listOf("failed:no video@empty-b"), listener.events);
		// the proxy setting points at a closed port: a network error
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// Setting the proxy port property points the next request at that closed port.
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			videoAd.loadVideoAd("slot-c");
			Await.until("the network error", () -> listener.events.size() == 2);
			// The reason text is not fixed here; only the @slot-c suffix is required, and the full
			// entry is the assertion message.
			assertTrue(listener.events.get(1), listener.events.get(1).endsWith("@slot-c"));
		} finally {
			// StubServer.start is called again whether or not the load failed as expected.
			StubServer.start();
		}
	}

	/**
	 * Builds a mutable list for equality checks; List.equals compares elements in order, so it
	 * matches sublists of the events.
	 */
	private static List<String> listOf(String... items) {
		List<String> list = new ArrayList<String>();
		Collections.addAll(list, items);
		return list;
	}
}
