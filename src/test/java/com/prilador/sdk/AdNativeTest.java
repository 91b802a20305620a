/*
 * Tests AdNative's load, impression and click flow against StubServer. A request carries the set
 * ad size, and the loaded info holds title, image, text, logo and landing URLs. An impression and
 * a click then start AdActivity and send reports that include the click id. A second test shows
 * that a load made with no listener returns requestState to 0, so a later request still gets its
 * ad.
 */
package com.prilador.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.brilavan.host.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdNativeTest {

    /**
     * Records the last loaded info or failure code, and whether the load callback ran on the main
     * looper, for the tests to poll and check.
     */
    static class Events implements EventListener {
        NativeAdInfo info;
        String failed;
        boolean onMainThread;

        @Override
        public void onAdFailed(String code) {
            failed = code;
        }

        @Override
        public void onAdLoaded(String msg, NativeAdInfo info) {
            this.info = info;
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }
    }

    /**
     * Matches against each request's string form, so the text can span the parts of a request as
     * its toString prints them.
     */
    static boolean served(String text) {
        return StubServer.requests().stream().anyMatch(r -> r.toString().contains(text));
    }

    @Test
    public void nativeAdLoadsItsInfoAndAClickOpensTheLandingPage() throws Exception {
        StubServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Events events = new Events();
        AdNative adNative = AdNative.getInstance();
        adNative.init(activity, "TestApp");
        // The size set here comes back in the image URL as w=600&h=300.
        adNative.setAdSize(600, 300);
        adNative.requestAd(events);

        // Waiting for either outcome ends the wait early on failure; info is then null and the
        // assertions that follow fail.
        Await.until("the native ad", () -> events.info != null || events.failed != null);
        NativeAdInfo info = events.info;
        // the answer reaches the app on the main thread
        assertTrue(events.onMainThread);
        assertEquals("Stand-in feed ad", info.getTitle());
        assertEquals(StubServer.baseUrl() + "/creative/image.png?w=600&h=300", info.getImageUrl());
        assertTrue(info.getText().startsWith("Stand-in ad feed-"));
        assertEquals(StubServer.baseUrl() + "/creative/image.png?w=40&h=16", info.getAdLogo());
        assertTrue(info.getLandingPage().startsWith(StubServer.baseUrl() + "/click?ad=feed-"));

        // Both calls use the index from the loaded info, which ties the impression and the click
        // to that ad.
        adNative.showImpression(info.getIndex());
        adNative.onClickAt(info.getIndex(), 10, 20, 11, 21);
        // peek leaves the intent queued, so the get on the next line still returns it.
        Await.until("the landing page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), landing.getComponent().getClassName());
        assertTrue(landing.getStringExtra("url").startsWith(StubServer.baseUrl() + "/creative/page.html"));
        // the click id from the click resolution reaches the click report
        Await.until("the reports", () -> served("e=imp, ad=feed-") && served("cid=CID"));
    }

    @Test
    public void anAdLoadedWithoutAListenerLeavesTheNextRequestFree() throws Exception {
        StubServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdNative adNative = AdNative.getInstance();
        adNative.init(activity, "TestApp");
        adNative.setListener(null);
        adNative.requestAdWithListener();
        // requestState back at 0 means the request finished even though no listener was set, and
        // the request below depends on that.
        Await.until("the answer", () -> adNative.requestState == 0);

        Events events = new Events();
        adNative.requestAd(events);
        Await.until("the next ad", () -> events.info != null);
    }
}
