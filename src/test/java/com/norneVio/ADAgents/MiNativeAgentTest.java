/*
 * Robolectric tests for the Mimo native ads: a native banner drawn as a 50 dp strip and a native
 * interstitial shown in a NativeExpressDialog. Both start a game whose loads succeed, open ads
 * through ADManager and then inspect the view tree and the recorded statuses.
 */
package com.norneVio.ADAgents;

import static com.norneVio.ADParam.STATUS_CLOSED;
import static com.norneVio.ADParam.STATUS_LOAD_SUCCESS;
import static com.norneVio.ADParam.STATUS_OPENED;
import static com.norneVio.AdGameActivity.find;
import static com.norneVio.AdGameActivity.findText;
import static com.norneVio.AdGameActivity.idle;
import static com.norneVio.AdGameActivity.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

import com.norneVio.ADAgents.MiView.NativeExpressDialog;
import com.norneVio.ADManager;
import com.norneVio.AdGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MiNativeAgentTest {

    @Test
    public void nativeBannerShowsAtTheBottomAndCloses() {
        AdGameActivity game = start(true);
        // The native banner has already loaded once before it is opened.
        assertEquals(List.of(STATUS_LOAD_SUCCESS), game.statuses("native_banner"));
        ADManager.getInstance().openAd("native_banner");
        idle();
        // The container is the ad text's parent; its height and click handling are checked.
        View ad = (View) findText(game.getWindow().getDecorView(), "Mimo 广告 mimo_native_banner_code").getParent();
        // The expected height is 50 dp in pixels: density 1.0 gives 50 px and density 2.0 gives
        // 100.
        assertEquals(Math.round(50 * Resources.getSystem().getDisplayMetrics().density), ad.getLayoutParams().height);
        assertEquals(List.of("native_banner:true"), game.results);

        // Clicks on the container are recorded as native_banner.
        ad.performClick();
        assertEquals(List.of("native_banner"), game.clicks);
        ADManager.getInstance().closeAd("native_banner");
        assertNull(findText(game.getWindow().getDecorView(), "Mimo 广告 mimo_native_banner_code"));
        // Only the last status is checked, since other entries come before CLOSED.
        assertEquals(STATUS_CLOSED, (int) game.statuses("native_banner").get(game.statuses("native_banner").size() - 1));
    }

    @Test
    public void nativeInterstitialDialogClosesWithItsButton() {
        AdGameActivity game = start(true);
        assertEquals(List.of(STATUS_LOAD_SUCCESS), game.statuses("native_plaque"));
        ADManager.getInstance().openAd("native_plaque");
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The native interstitial appears as a dialog of its own class, so it is found through
        // ShadowDialog rather than the activity's views.
        assertTrue(dialog instanceof NativeExpressDialog);
        assertTrue(dialog.isShowing());
        assertNotNull(findText(dialog.getWindow().getDecorView(), "Mimo 广告 mimo_native_plaque_code"));
        assertEquals(List.of("native_plaque:true"), game.results);
        assertTrue(game.statuses("native_plaque").contains(STATUS_OPENED));

        // The dialog's close control is found as an ImageView inside it.
        find(dialog.getWindow().getDecorView(), v -> v instanceof ImageView).performClick();
        // Clicking it hides the dialog and records CLOSED.
        assertFalse(dialog.isShowing());
        assertTrue(game.statuses("native_plaque").contains(STATUS_CLOSED));
        idle();
        ADManager.getInstance().openAd("native_plaque");
        idle();
        // The original dialog object is showing again after the second open, so it is reused, not
        // recreated.
        assertTrue(dialog.isShowing());
        assertEquals(List.of("native_plaque:true", "native_plaque:true"), game.results);
    }
}
