/*
 * Tests InterstitialAd from request to close against StubServer. Shared helpers load the ad,
 * finish its page, check the ready and show events and build InterstitialAdActivity from the
 * started intent. Other tests cover closing, a script click that reports both URLs and ends the
 * screen through one broadcast, and refusals when switched off, asked too soon or offline. They
 * also show that ads made while offline still serve once the network returns. Because
 * AdManager.lastRequestTime is static, setUp and some tests zero it so requests are not refused as
 * too frequent.
 */
package com.prilador.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import com.brilavan.host.StubServer;
import com.prilador.sdk.api.ErrorCode;
import com.prilador.sdk.utils.NetworkHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {
	private Activity host;
	/**
	 * Each test gets a new recorder, and requestAndShow compares its whole event list, so the list
	 * must be empty before the helper runs.
	 */
	private final Recorder listener = new Recorder();

	static class Recorder implements InterstitialAdListener {
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());

		@Override public void onAdReady() { events.add("ready"); }
		@Override public void onAdError(String reason) { events.add("error:" + reason); }
		@Override public void onAdShow() { events.add("show"); }
		@Override public void onAdClose() { events.add("close"); }
		@Override public void onWebClick() { events.add("click"); }
	}

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		StubServer.clearRequests();
		AdManager.lastRequestTime = 0;
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * True if any /track request carries the given e parameter.
	 */
	static boolean reported(String event) {
		for (StubServer.Request r : StubServer.requests()) {
			if (r.path.equals("/track") && event.equals(r.query.get("e"))) {
				return true;
			}
		}
		return false;
	}

	/** Sets the active network (NetworkHelper keeps the first context's ConnectivityManager); returns the one before. */
	private android.net.NetworkInfo setNetwork(android.net.NetworkInfo info) throws Exception {
		// NetworkHelper keeps the manager in a private field, so reflection reaches it; setting
		// null active network info makes the SDK see no network.
		Field cm = NetworkHelper.class.getDeclaredField("cm");
		cm.setAccessible(true);
		ConnectivityManager manager = (ConnectivityManager) cm.get(NetworkHelper.getInstance(host));
		android.net.NetworkInfo active = manager.getActiveNetworkInfo();
		shadowOf(manager).setActiveNetworkInfo(info);
		return active;
	}

	private InterstitialAdActivity requestAndShow(final InterstitialAd ad) throws Exception {
		ad.setListener(listener);
		ad.requestAd();
		// Nothing is reported to the listener while the page loads: ready comes only when
		// onPageFinished is called below.
		Await.until("the ad's page", () -> ad.webView != null);
		assertEquals(Collections.emptyList(), listener.events);

		// the host's WebView finishes the page
		shadowOf(ad.webView).getWebViewClient().onPageFinished(ad.webView, "about:blank");
		assertEquals(Collections.singletonList("ready"), listener.events);
		assertTrue(ad.isReady());

		// show only starts the activity; building it from the captured intent runs the screen,
		// which adds the show event.
		ad.show(host);
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals(InterstitialAdActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(InterstitialAdActivity.class, started).setup().get();
	}

	@Test
	public void requestShowAndClose() throws Exception {
		InterstitialAd ad = new InterstitialAd(host, "IAPP-1");
		InterstitialAdActivity screen = requestAndShow(ad);

		// a dimmed overlay holding the ad's page and, with no wait time, the close button at once
		View overlay = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		// Alpha 120 of 255 over black gives the partly transparent dim behind the page.
		assertEquals(Color.argb(120, 0, 0, 0), ((ColorDrawable) overlay.getBackground()).getColor());
		assertEquals(((ViewGroup) overlay).getChildAt(0), ad.webView.getParent());
		// The close button shares the WebView's parent, inside the overlay's first child.
		assertEquals(ad.webView.getParent(), screen.closeButton.getParent());
		assertEquals(2, listener.events.size());
		assertEquals("show", listener.events.get(1));
		Await.until("impression reported", () -> reported("imp"));

		screen.closeButton.performClick();
		assertTrue(screen.isFinishing());
		assertEquals("close", listener.events.get(2));
	}

	@Test
	public void aClickInTheAdClosesItsScreen() throws Exception {
		InterstitialAd ad = new InterstitialAd(host, "IAPP-3");
		InterstitialAdActivity screen = requestAndShow(ad);
		// the ad page's script reports the click, to two report URLs
		JavaScriptInterface page = (JavaScriptInterface) shadowOf(ad.webView).getJavascriptInterface("wzad");
		// The two report URLs are joined by "@@", and each must reach the server as its own
		// webclick report.
		page.adWebClick(StubServer.baseUrl() + "/track?e=webclick&ad=IAPP-3@@" + StubServer.baseUrl() + "/track?e=webclick2&ad=IAPP-3");
		assertTrue(listener.events.contains("click"));
		// the click is resolved (263), reported, and one close broadcast ends the screen
		Await.until("the screen closed", screen::isFinishing);
		Await.until("the click reported", () -> reported("webclick") && reported("webclick2"));
		// Exactly one broadcast with this action may be sent, so a second close does not go out.
		assertEquals(1, shadowOf(host.getApplication()).getBroadcastIntents().stream()
				.filter(intent -> "com.prilador.sdk.clocseInterstitialAdActivity".equals(intent.getAction())).count());
	}

	@Test
	public void refusedWhenSwitchedOffAskedTooSoonOrWithoutNetwork() throws Exception {
		InterstitialAd ad = new InterstitialAd(host, "IAPP-2");
		ad.setListener(listener);
		// the SDK's config switches the interstitial off
		Field config = ConfigureModule.class.getDeclaredField("config");
		config.setAccessible(true);
		JSONObject values = (JSONObject) config.get(null);
		values.put("interst/adswitch", false);
		try {
			ad.requestAd();
		} finally {
			values.put("interst/adswitch", true);
		}
		// Of the three requests, the switched-off one and the third report errors; the second
		// raises none here, and the third is refused as too soon after it.
		ad.requestAd();
		ad.requestAd();
		assertEquals(Arrays.asList("error:Adswitch Disable", "error:" + ErrorCode.APP_FREQUENCY_LIMIT.getCode()), listener.events);

		// the network goes away
		android.net.NetworkInfo active = setNetwork(null);
		try {
			// Zeroing the request time lets this request reach the network check instead of the
			// frequency limit.
			AdManager.lastRequestTime = 0;
			ad.requestAd();
			assertEquals("error:Network Error", listener.events.get(2));
			// Constructing with a listener while offline reports the network error right away,
			// without a request call.
			new InterstitialAd(host, listener);
			assertEquals("error:Network Error", listener.events.get(3));
		} finally {
			// The finally block puts back the network that was active, so later tests see it.
			setNetwork(active);
		}
	}

	@Test
	public void madeOfflineServesOnceTheNetworkIsBack() throws Exception {
		// both kinds are made while offline, then requested once the network is back
		android.net.NetworkInfo active = setNetwork(null);
		InterstitialAd byAppId = new InterstitialAd(host, "IAPP-4");
		InterstitialAd byListener = new InterstitialAd(host, new Recorder());
		// Both ads are made with no network and used only after the original network is set back.
		setNetwork(active);

		requestAndShow(byAppId);
		// The events are cleared and the request time zeroed because requestAndShow expects an
		// empty list and a request that is not refused as too soon.
		listener.events.clear();
		AdManager.lastRequestTime = 0;
		requestAndShow(byListener);
	}
}
