/*
 * Tests AdView banners against StubServer. An inflated banner loads one ad, sends its size, shows
 * the WebView once the page finishes and reports one impression. After the configured interval it
 * refreshes, and a script tap reports the click and opens AdActivity. Other tests cover a no-fill
 * failure that raises the stored fail count, and a banner that keeps refreshing after another one
 * is removed. setUp starts the server, clears its log and builds a focused Activity before each
 * test.
 */
package com.prilador.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.brilavan.game.R;
import com.brilavan.host.StubServer;
import com.prilador.sdk.api.ErrorCode;
import com.prilador.sdk.utils.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

    /**
     * Logs callbacks in order, so the tests can check the sequence by position: ready, ready on
     * refresh, then click.
     */
    static class Events implements AdClickListener {
        final List<String> log = new ArrayList<>();

        @Override
        public void onAdClick() {
            log.add("click");
        }

        @Override
        public void onAdFailed(String code) {
            log.add("failed " + code);
        }

        @Override
        public void onAdReady(AdView adView) {
            log.add("ready");
        }
    }

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubServer.clearRequests();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // The activity window gets focus before any banner is attached to it.
        controller.windowFocusChanged(true);
        activity = controller.get();
    }

    /**
     * Counts the requests whose string form contains the given text.
     */
    static long served(String text) {
        return StubServer.requests().stream().filter(r -> r.toString().contains(text)).count();
    }

    @Test
    public void bannerLoadsRefreshesAndOpensTheLandingPageOnClick() throws Exception {
        // the banner as an app's layout declares it, with its app id and size (AdSize.TYPE_640X100)
        AdView adView = (AdView) LayoutInflater.from(activity).inflate(R.layout.banner_layout, null);
        Events events = new Events();
        adView.setAdListener(events);
        activity.setContentView(adView);

        Await.until("the first ad", () -> events.log.contains("ready"));
        // Exactly one ad request has been made when the first ready arrives.
        assertEquals(1, served("api.adhost.example/phone/get.php"));
        assertTrue(StubServer.requests().stream().anyMatch(r -> r.bodyText().contains("\"adw\":640,\"adh\":100")));
        // the host's WebView has loaded the ad page
        shadowOf(adView.webView).getWebViewClient().onPageFinished(adView.webView, "about:blank");
        assertSame(adView.webView, adView.viewSwitcher.getCurrentView());
        Await.until("the impression report", () -> served("e=imp") == 1);

        // after the refresh interval the banner asks for the next ad
        ShadowLooper.idleMainLooper((Integer) ConfigureModule.getConfigValue("banner", "intervaltime"), TimeUnit.SECONDS);
        Await.until("the second ad", () -> events.log.size() == 2);
        assertEquals(2, served("api.adhost.example/phone/get.php"));
        assertEquals("ready", events.log.get(1));

        // the user follows the ad's link and the landing page redirects once: the ad's clicks are reported once
        WebViewClient client = shadowOf(adView.webView).getWebViewClient();
        client.onPageStarted(adView.webView, StubServer.baseUrl() + "/creative/page.html?ad=r1", null);
        client.onPageStarted(adView.webView, StubServer.baseUrl() + "/creative/page.html?ad=r2", null);
        // Clearing the queued activities makes the next started one the landing page that the tap
        // opens.
        shadowOf(activity).clearNextStartedActivities();

        // the page's script reports a tap: the click is resolved (263) and the landing page opens
        adView.webView.jsInterface.adWebClick(StubServer.baseUrl() + "/track?e=webclick&ad=b");
        assertEquals("click", events.log.get(2));
        Await.until("the landing page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), landing.getComponent().getClassName());
        assertTrue(landing.getStringExtra("url"), landing.getStringExtra("url").startsWith(StubServer.baseUrl() + "/creative/page.html"));
        // Exactly one click-resolution request was made for the banner even though two page starts
        // were seen, and each click report also arrives only once.
        assertEquals(1, served("/click?{ad=banner"));
        Await.until("the click report", () -> served("e=webclick") == 1);
        assertEquals(1, served("e=click"));
    }

    @Test
    public void noFillFailsAndCountsTheBannerSlot() throws Exception {
        SettingsStore store = SettingsStore.getInstance(activity);
        // Resetting the counter to zero lets the single failure below show up as exactly 1.
        store.setBannerFailCount(0);
        // The test expects the server to return no ad for the "nofill" app id, so the listener
        // gets AD_NOT_FOUND's code.
        AdView adView = new AdView(activity, "nofill");
        Events events = new Events();
        adView.setAdListener(events);
        activity.setContentView(adView);

        Await.until("the failure", () -> !events.log.isEmpty());
        assertEquals("failed " + ErrorCode.AD_NOT_FOUND.getCode(), events.log.get(0));
        assertEquals(1, store.getBannerFailCount());
    }

    @Test
    public void aBannerKeepsRefreshingWhenAnotherIsRemoved() throws Exception {
        LinearLayout layout = new LinearLayout(activity);
        activity.setContentView(layout);
        AdView kept = new AdView(activity, "TestApp");
        AdView removed = new AdView(activity, "TestApp");
        Events events = new Events();
        kept.setAdListener(events);
        layout.addView(kept);
        layout.addView(removed);
        Await.until("the first ad", () -> events.log.contains("ready"));

        // After one banner is removed, the one kept must still refresh on its interval and report
        // a second ready.
        layout.removeView(removed);
        ShadowLooper.idleMainLooper((Integer) ConfigureModule.getConfigValue("banner", "intervaltime"), TimeUnit.SECONDS);
        Await.until("the next ad", () -> events.log.size() == 2);
        assertEquals("ready", events.log.get(1));
    }
}
