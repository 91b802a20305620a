/*
 * Robolectric tests that drive Cocos2dxWbActivity through its lifecycle and call its bridge
 * methods. The first test checks that the manifest launches this activity, that GameManager logs
 * the resume, and that the back key is consumed only after the main looper has idled 600 ms
 * following a resume. The second uses IntegralActivity to capture the callback that
 * getIntegralData and openIntegralActivity post to the main looper, and changes the redeem
 * meta-data at runtime. The third sets the music stream volume and a shadow Wi-Fi connection and
 * reads both back through the activity.
 */
package com.brilavan.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;

import androidx.lifecycle.Lifecycle;

import com.brilavan.cocos2dxbridge.Cocos2dxWbActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.concurrent.TimeUnit;


@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    /** Captures what GameManager hands back to the game. */
    public static class IntegralActivity extends Cocos2dxWbActivity {
        /**
         * Set only by the overridden callback, so null means nothing has been handed back yet.
         */
        String userId;
        String data;

        @Override
        public void requestIntegralDataCallCreator(String userId, String integralData) {
            // Stores both arguments without calling super, so the test sees exactly what the game
            // would receive.
            this.userId = userId;
            this.data = integralData;
        }
    }

    @Test
    public void launcherStartsAndKeysFollowTheLifecycle() {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the MAIN/LAUNCHER entry from the manifest, so the next assertion fails if
        // another activity becomes the launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(Cocos2dxWbActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, leaving the activity
        // resumed.
        ActivityController<Cocos2dxWbActivity> controller = Robolectric.buildActivity(Cocos2dxWbActivity.class, launch).setup();
        Cocos2dxWbActivity activity = controller.get();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        // ShadowLog collects android.util.Log calls, so this proves GameManager logged the
        // ON_RESUME event under its tag.
        assertTrue(ShadowLog.getLogsForTag("GameManager").stream().anyMatch(l -> l.msg.equals("lifecycle ON_RESUME")));

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        controller.pause();
        // While paused, the back key is not consumed.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        controller.resume();
        // Right after resume the key is still refused; it is enabled only after a delay on the
        // main looper.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        // Moving the looper clock forward 600 ms runs the delayed enabling, so the same event is
        // now handled.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        // Going down through pause, stop and destroy checks that teardown finishes and the
        // lifecycle reaches DESTROYED.
        controller.pause().stop().destroy();
        assertEquals(Lifecycle.State.DESTROYED, activity.getLifecycle().getCurrentState());
    }

    @Test
    public void pointsAreCountedAndHandedBack() {
        // Builds the capturing subclass so the integral callback is recorded instead of passed on.
        IntegralActivity activity = Robolectric.buildActivity(IntegralActivity.class).setup().get();
        // Two reports under the same name add up, which gives the count of 2 checked below.
        activity.reportIntegral("coin");
        activity.reportIntegral("coin");
        activity.getIntegralData();
        // The callback is posted to the main looper, so data is only filled after idling.
        ShadowLooper.idleMainLooper();
        // Counts are keyed by the reported name: two coin reports serialise as {"coin":2}.
        assertEquals("{\"coin\":2}", activity.data);
        String userId = activity.userId;
        // Opening the integral screen answers through the same callback, and the user id must
        // match the one received earlier.
        activity.openIntegralActivity();
        ShadowLooper.idleMainLooper();
        assertEquals(userId, activity.userId);
        // With no redeem entry in the application meta-data, redeemEnable is false.
        assertFalse(activity.redeemEnable());
        // Changing the shadow package info at runtime and setting redeem to "1" turns redeemEnable
        // on without rebuilding the activity, so the value is read on each call.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("redeem", "1");
        assertTrue(activity.redeemEnable());
    }

    @Test
    public void musicVolumeAndWifiNameComeFromTheSystem() {
        Cocos2dxWbActivity activity = Robolectric.buildActivity(Cocos2dxWbActivity.class).setup().get();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Flag 0 shows no volume UI. getMusicVolume returns the raw stream index, 7 here.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        assertEquals(7, activity.getMusicVolume());
        // Before any connection info is set, the activity reports an empty SSID.
        assertEquals("", activity.getWifiSSID());
        WifiInfo info = ShadowWifiInfo.newInstance();
        // An SSID with an apostrophe and inner double quotes must come back exactly as set.
        shadowOf(info).setSSID("Bob's \"Net\"");
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals("Bob's \"Net\"", activity.getWifiSSID());
    }
}
