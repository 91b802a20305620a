/*
 * Tests AdActivity in the two modes its intent extras select. With a url extra, it loads the page
 * in a WebView, refuses geolocation, turns an APK link into a DownloadService start backed by a
 * database record, reports the viewing time on stop and unbinds on destroy. With action "b", it
 * starts the download service directly, shows no page and sends its track report once. Both tests
 * run against StubServer and use Await to wait for the requests it receives.
 */
package com.prilador.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brilavan.host.StubServer;
import com.prilador.sdk.utils.DatabaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {

    @Test
    public void landingPageShowsThePageAndADownloadLinkStartsTheDownload() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        String page = StubServer.baseUrl() + "/creative/page.html?ad=l1";
        String apk = StubServer.baseUrl() + "/creative/app.apk";
        // dtimes is expected to pass through to the download service, and kt and the
        // download-success key carry report URLs that later show up in requests or in the record.
        Intent intent = new Intent(app, AdActivity.class)
                .putExtra("url", page)
                .putExtra("st", 3)
                .putExtra("dtimes", 2)
                .putExtra("kt", new ArrayList<>(List.of(StubServer.baseUrl() + "/track?e=kt&ad=l1")))
                .putExtra("downsucc ", new ArrayList<>(List.of(StubServer.baseUrl() + "/track?e=downsucc&ad=l1")));
        ActivityController<AdActivity> controller = Robolectric.buildActivity(AdActivity.class, intent).setup();
        AdActivity activity = controller.get();

        // The WebView is found by position: content's first child holds a group whose first child
        // is the WebView, so a different layout would break these casts.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());

        // the page asks for the location: nobody asked the user, so it is refused
        boolean[] granted = {true};
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(page, (origin, allow, retain) -> granted[0] = allow);
        assertFalse(granted[0]);

        // the page links to an APK: the host hands the link to the WebView's client
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, apk);
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        // The service gets action "b" and the dtimes value carried over from the activity's own
        // extras.
        assertEquals("b", download.getStringExtra("action"));
        assertEquals(2, download.getIntExtra("dtimes", 0));
        // The id extra names a database row, so the service finds the APK URL and the
        // download-success URLs there rather than in the intent.
        com.prilador.sdk.utils.Record record = DatabaseUtils.getRecord(app, download.getLongExtra("id", 0));
        assertEquals(apk, record.url);
        assertEquals(StubServer.baseUrl() + "/track?e=downsucc&ad=l1", record.downloadSuccUrls);
        // Handing the link to the download service also finishes the landing page.
        assertTrue(activity.isFinishing());

        // leaving the page reports the time it was viewed
        controller.pause().stop();
        // The report is sent asynchronously, so Await polls the server's request log until a kt
        // request with a time parameter appears.
        Await.until("the view time report", () -> StubServer.requests().stream()
                .anyMatch(r -> "kt".equals(r.query.get("e")) && r.query.containsKey("time")));
        // the screen gone, it holds the download service no longer
        controller.destroy();
        // An empty set of bound connections shows destroy released any binding the activity held.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void aDownloadActionStartsTheServiceReportsOnceAndShowsNoPage() throws Exception {
        StubServer.start();
        // The log is cleared so the count below sees only this test's requests.
        StubServer.clearRequests();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, AdActivity.class)
                .putExtra("action", "b")
                .putExtra("id", 7L)
                .putExtra("dtimes", 2)
                .putExtra("track", new ArrayList<>(List.of(StubServer.baseUrl() + "/track?e=track&ad=l2")));
        AdActivity activity = Robolectric.buildActivity(AdActivity.class, intent).setup().get();

        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(7L, download.getLongExtra("id", 0));
        assertEquals(2, download.getIntExtra("dtimes", 0));
        assertTrue(activity.isFinishing());
        // An empty content view shows that the action mode never inflated a page.
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        Await.until("the track report", () -> StubServer.requests().stream().anyMatch(r -> "track".equals(r.query.get("e"))));
        // Once the first track request has arrived, exactly one must be present, so a doubled
        // report fails the test.
        assertEquals(1, StubServer.requests().stream().filter(r -> "track".equals(r.query.get("e"))).count());
    }
}
