/*
 * Drives the splash ad view on a Robolectric activity against the local stub server and records
 * each listener callback as a string, so that tests can assert the exact order of events. The
 * first test walks one ad through loading, the page finishing, the timed dismissal and a click
 * that opens a landing screen. The second test checks that visibility can still be set after a
 * failed load. Each test starts the stub server and sets AdManager.lastRequestTime to zero before
 * it builds the view.
 */
package com.prilador.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.brilavan.host.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashAdViewTest {

    /**
     * Appends one entry per callback to log, so assertions compare the whole ordered history
     * rather than separate flags.
     */
    static class Events implements SplashListener {
        final List<String> log = new ArrayList<>();

        @Override
        public void onAdFailed(String code) {
            log.add("failed " + code);
        }

        @Override
        public void onAdPresent() {
            log.add("present");
        }

        @Override
        public void onAdDismiss() {
            log.add("dismiss");
        }

        @Override
        public void onAdClick() {
            log.add("click");
        }
    }

    @Test
    public void splashPresentsDismissesAfterItsTimeAndTakesAClick() throws Exception {
        StubServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        AdManager.lastRequestTime = 0;
        Events events = new Events();

        SplashAdView splash = new SplashAdView(activity, container, "TestApp", events);
        // The web view is assigned asynchronously after construction, so the test polls for it
        // instead of reading it at once.
        Await.until("the splash ad", () -> splash.webView != null);
        // the host's WebView has loaded the ad page
        shadowOf(splash.webView).getWebViewClient().onPageFinished(splash.webView, "about:blank");
        // present is recorded only after the page finishes, and at that point the web view is
        // already the container's first child.
        assertEquals(List.of("present"), events.log);
        assertSame(splash.webView, container.getChildAt(0));

        // a splash ad (adt 4) is dismissed after five seconds
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // After four of the five seconds only the present entry exists, so the dismissal has not
        // fired early.
        assertEquals(1, events.log.size());
        // One more second reaches the five-second mark (4 + 1 = 5), and dismiss becomes the second
        // entry.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("dismiss", events.log.get(1));

        // Calls the script bridge directly, as the ad page would, with a tracking URL that points
        // at the stub server.
        splash.webView.jsInterface.adWebClick(StubServer.baseUrl() + "/track?e=webclick&ad=s");
        assertEquals("click", events.log.get(2));
        // The landing screen starts asynchronously after the click, so the test polls with peek
        // and only then consumes the intent with getNextStartedActivity.
        Await.until("the landing page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(AdActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void visibilityCanBeSetWhenNoAdHasLoaded() throws Exception {
        StubServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager.lastRequestTime = 0;
        Events events = new Events();

        // For the nofill app id the load ends in onAdFailed, and the test waits for that first
        // entry before going on.
        SplashAdView splash = new SplashAdView(activity, new FrameLayout(activity), "nofill", events);
        Await.until("the failure", () -> !events.log.isEmpty());
        // Runs after the failure, so setVisibility is called while no ad web view has been loaded.
        splash.setVisibility(View.GONE);
        assertEquals(View.GONE, splash.getVisibility());
    }
}
