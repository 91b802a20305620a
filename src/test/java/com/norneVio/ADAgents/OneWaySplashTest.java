/*
 * Robolectric tests for the OneWay splash screen that AdGameActivity.start opens when the game
 * first launches. Each test sets whether the ad networks fill their loads and builds the splash
 * from the intent the game started. It then checks the results, clicks and EventBus statuses the
 * game recorded, and that the splash starts the game activity again and finishes. The @Before
 * method grants five runtime permissions to the application before every test.
 */
package com.norneVio.ADAgents;

import static com.norneVio.ADParam.STATUS_CLOSED;
import static com.norneVio.ADParam.STATUS_OPENED;
import static com.norneVio.ADParam.STATUS_OPEN_FAIL;
import static com.norneVio.ADParam.STATUS_OPEN_SUCCESS;
import static com.norneVio.AdGameActivity.findText;
import static com.norneVio.AdGameActivity.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.norneVio.AdGameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OneWaySplashTest {

    @Before
    public void grantThePermissionsTheSplashChecks() {
        // Granting through the shadow application makes permission checks in the Robolectric
        // process report these five as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
    }

    /** The splash that the game's start opened, launched as Android would. */
    private static ActivityController<OneWaySplashActivity> splash(AdGameActivity game) {
        // getNextStartedActivity removes the intent from the shadow's queue, so this helper can be
        // called only once for each splash the game starts.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(OneWaySplashActivity.class.getName(), intent.getComponent().getClassName());
        // The splash must be launched with the appid extra set to exactly this value.
        assertEquals("oneway_appid_placeholder", intent.getStringExtra("appid"));
        // Building from the captured intent replays the launch, and setup carries the activity
        // through create, start and resume.
        return Robolectric.buildActivity(OneWaySplashActivity.class, intent).setup();
    }

    private static void assertGameBroughtBack(OneWaySplashActivity splash) {
        // The intent the splash started must name the game activity, and the splash must be
        // finishing, so that the game comes back in its place.
        Intent back = shadowOf(splash).getNextStartedActivity();
        assertEquals(AdGameActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashShowsThenBringsTheGameBack() {
        AdGameActivity game = start(true);
        OneWaySplashActivity splash = splash(game).get();
        // The splash shows this text at once and the result is already recorded before any looper
        // time passes, yet the splash is not finishing.
        assertNotNull(findText(splash.getWindow().getDecorView(), "OneWay 开屏广告"));
        assertEquals(List.of("splash:true"), game.results);
        assertFalse(splash.isFinishing());

        // Running five seconds of main-looper time lets the splash's delayed work run, after which
        // the statuses read open success, opened, closed in that order.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(List.of(STATUS_OPEN_SUCCESS, STATUS_OPENED, STATUS_CLOSED), game.statuses("splash"));
        assertGameBroughtBack(splash);

        // only at the game's first start: a game activity created again opens no splash
        AdGameActivity again = Robolectric.buildActivity(AdGameActivity.class).setup().get();
        // A null here means the second game activity started nothing.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void clickedSplashBringsTheGameBackOnceWhenItResumes() {
        AdGameActivity game = start(true);
        ActivityController<OneWaySplashActivity> controller = splash(game);
        findText(controller.get().getWindow().getDecorView(), "OneWay 开屏广告").performClick();
        assertEquals(List.of("splash"), game.clicks);
        // Pausing, as when the click leaves the app, and then running five seconds of looper time
        // does not finish the splash, so a clicked splash waits for its resume.
        controller.pause();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(controller.get().isFinishing());

        controller.resume();
        assertGameBroughtBack(controller.get());
        // A second pause and resume starts nothing more, so the game is brought back only once.
        controller.pause().resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void splashErrorGoesStraightBack() {
        // With fill false, both ad SDKs fail their loads, so the splash reports false and only
        // STATUS_OPEN_FAIL, and it returns at once without any looper time.
        AdGameActivity game = start(false);
        OneWaySplashActivity splash = splash(game).get();
        assertEquals(List.of("splash:false"), game.results);
        assertEquals(List.of(STATUS_OPEN_FAIL), game.statuses("splash"));
        assertGameBroughtBack(splash);
    }
}
