/*
 * Robolectric tests for the Mimo ad agent driven through ADManager, using AdGameActivity helpers.
 * start(boolean) launches a game whose ad loads succeed or fail, idle drains the looper, and
 * findText finds ad views by their text. The game records open results as position:success
 * strings, clicks by position, and status codes per position. Banner, interstitial (plaque) and
 * rewarded video are each opened and then clicked or closed, and the recorded sequences are
 * compared with the expected ones.
 */
package com.norneVio.ADAgents;

import static com.norneVio.ADParam.STATUS_CLICKED;
import static com.norneVio.ADParam.STATUS_CLOSED;
import static com.norneVio.ADParam.STATUS_LOAD_FAIL;
import static com.norneVio.ADParam.STATUS_LOAD_SUCCESS;
import static com.norneVio.ADParam.STATUS_OPENED;
import static com.norneVio.ADParam.STATUS_OPEN_FAIL;
import static com.norneVio.ADParam.STATUS_OPEN_SUCCESS;
import static com.norneVio.AdGameActivity.findText;
import static com.norneVio.AdGameActivity.idle;
import static com.norneVio.AdGameActivity.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.norneVio.ADManager;
import com.norneVio.AdGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MiAgentTest {

    @Test
    public void bannerOpensAndCloses() {
        // start(true) makes loads succeed.
        AdGameActivity game = start(true);
        ADManager.getInstance().openAd("banner");
        idle();
        // The ad view's text names its ad code, so finding that text proves the banner is attached
        // to the window.
        View ad = findText(game.getWindow().getDecorView(), "Mimo 广告 mimo_banner_code");
        assertNotNull(ad);
        assertEquals(List.of("banner:true"), game.results);

        ((View) ad.getParent()).performClick();
        // The click above goes to the text's parent container, which reports it as banner.
        assertEquals(List.of("banner"), game.clicks);
        ADManager.getInstance().closeAd("banner");
        // closeAd removes the view at once; no idling is needed before the check.
        assertNull(findText(game.getWindow().getDecorView(), "Mimo 广告 mimo_banner_code"));
        // Two load successes come before OPEN_SUCCESS, then CLICKED and CLOSED.
        assertEquals(List.of(STATUS_LOAD_SUCCESS, STATUS_LOAD_SUCCESS, STATUS_OPEN_SUCCESS, STATUS_CLICKED, STATUS_CLOSED),
                game.statuses("banner"));
    }

    @Test
    public void interstitialLoadsOpensAndLoadsAgainAfterItIsClosed() {
        AdGameActivity game = start(true);
        // The interstitial has already loaded once before any open.
        assertEquals(List.of(STATUS_LOAD_SUCCESS), game.statuses("plaque"));
        ADManager.getInstance().openAd("plaque");
        idle();
        View ad = findText(game.getWindow().getDecorView(), "Mimo 广告 mimo_plaque_code");
        assertNotNull(ad);
        assertEquals(List.of("plaque:true"), game.results);
        // The interstitial also reports OPENED once it is on screen.
        assertTrue(game.statuses("plaque").contains(STATUS_OPENED));

        // Clicking the 关闭 control removes the ad and records CLOSED.
        findText(game.getWindow().getDecorView(), "关闭").performClick();
        assertNull(findText(game.getWindow().getDecorView(), "Mimo 广告 mimo_plaque_code"));
        assertTrue(game.statuses("plaque").contains(STATUS_CLOSED));
        // Idling lets the follow-up work after closing finish, so the second open succeeds.
        idle();
        ADManager.getInstance().openAd("plaque");
        idle();
        assertEquals(List.of("plaque:true", "plaque:true"), game.results);
    }

    @Test
    public void interstitialIsLoadedAgainAsItOpens() {
        AdGameActivity game = start(true);
        // Opening twice without closing in between succeeds both times, so an ad is ready again by
        // the second open.
        ADManager.getInstance().openAd("plaque");
        idle();
        ADManager.getInstance().openAd("plaque");
        idle();
        assertEquals(List.of("plaque:true", "plaque:true"), game.results);
    }

    @Test
    public void rewardedVideoReportsTheRewardWhenItIsDismissed() {
        AdGameActivity game = start(true);
        // The rewarded video has already loaded once before it is opened.
        assertEquals(List.of(STATUS_LOAD_SUCCESS), game.statuses("video"));
        ADManager.getInstance().openAd("video");
        idle();
        assertNotNull(findText(game.getWindow().getDecorView(), "Mimo 广告 mimo_video_code"));
        // Opening alone reports nothing; the result waits until the video is dismissed.
        assertTrue(game.results.isEmpty());

        findText(game.getWindow().getDecorView(), "关闭").performClick();
        // Closing reports video:true, and the full status list is load success, open success and
        // close, with nothing after the close.
        assertEquals(List.of("video:true"), game.results);
        assertEquals(List.of(STATUS_LOAD_SUCCESS, STATUS_OPEN_SUCCESS, STATUS_CLOSED), game.statuses("video"));
    }

    @Test
    public void videoOpenedBeforeAnAdIsLoadedFails() {
        AdGameActivity game = start(false);
        // start(false) makes loads fail, so the video holds only LOAD_FAIL.
        assertEquals(List.of(STATUS_LOAD_FAIL), game.statuses("video"));
        ADManager.getInstance().openAd("video");
        // With nothing loaded, the open fails at once, without idling.
        assertEquals(List.of("video:false"), game.results);
        // The status right after the load failure is OPEN_FAIL.
        assertEquals(STATUS_OPEN_FAIL, (int) game.statuses("video").get(1));
    }
}
