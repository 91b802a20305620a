/*
 * Test subclass of the game activity that records the ad framework's callbacks into public lists:
 * click keys, "name:success" results and AdLiveData events received through EventBus. Static
 * helpers start the game with the ad SDKs set to fill or not, run the main looper, and search a
 * view tree for a TextView by its exact text. The lists are per instance, so each created activity
 * starts with them empty.
 */
package com.norneVio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilavan.cocos2dxbridge.Cocos2dxWbActivity;
import com.brilavan.game.AdLiveData;
import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import mobi.oneway.sdk.OWSplashAd;

/** The game activity as a game subclasses it: keeps what the ad framework hands back. */
public class AdGameActivity extends Cocos2dxWbActivity {
    public final List<AdLiveData> events = new ArrayList<>();
    public final List<String> results = new ArrayList<>();
    public final List<String> clicks = new ArrayList<>();

    /** Starts the game with the ad networks filling their loads, or not. */
    public static AdGameActivity start(boolean fill) {
        // Both SDK fill switches are set before the activity is built, so any load made during
        // create already sees them.
        AdWorkerFactory.setFill(fill);
        OWSplashAd.setFill(fill);
        AdGameActivity game = Robolectric.buildActivity(AdGameActivity.class).setup().get();
        // Running the main looper's pending tasks here lets work posted during startup, such as
        // opening the splash, happen before the caller asserts.
        idle();
        return game;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void AdClickedCall(String adKey) {
        clicks.add(adKey);
    }

    @Override
    public void AdResultCall(boolean success, AdLiveData data) {
        // Each entry is the ad name and the flag joined by a colon, for example "splash:true".
        results.add(data.getAdName() + ":" + success);
    }

    /**
     * With ThreadMode.MAIN, EventBus delivers each AdLiveData on the main thread, and appending
     * keeps them in the order they arrived.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void adevent(AdLiveData event) {
        events.add(event);
    }

    /** The statuses posted on EventBus for one ad position, in order. */
    public List<Integer> statuses(String adName) {
        // Keeps only the events whose ad name matches, in arrival order; for example, events for
        // splash, banner, splash give the two splash statuses.
        List<Integer> statuses = new ArrayList<>();
        for (AdLiveData event : events) {
            if (event.getAdName().equals(adName)) {
                statuses.add(event.getStatus());
            }
        }
        return statuses;
    }

    /**
     * Depth-first, pre-order search: the root is tested before its children, the first match is
     * returned, and null means nothing in the tree matched.
     */
    public static View find(View root, Predicate<View> test) {
        if (test.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static View findText(View root, String text) {
        // Matches only TextViews whose whole text equals the given string, with no trimming or
        // case folding.
        return find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }
}
